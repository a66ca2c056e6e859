package com.dalviria.redant.rautils.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default handler of uncaught exceptions: it lets the app save its state and record the crash,
 * then hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public interface InfoPreserver
    {
        void saveUserInformation();
        void handleCrashInfo(String deviceInfo, String crashInfo);
    }
    public InfoPreserver preserver;

    private static final CrashHandler sharedInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {}

    public static CrashHandler getSharedInstance() {
        return sharedInstance;
    }

    public void init(Context context) {
        mContext = context;
        // A second init keeps the handler found by the first, or a crash would be handed to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (preserver != null) {
            preserver.saveUserInformation();
            preserver.handleCrashInfo(deviceInfo(), stackTrace(ex));
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private String deviceInfo() {
        String info = "manufacturer: " + Build.MANUFACTURER + "\nmodel: " + Build.MODEL
                + "\nandroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\npackage: " + mContext.getPackageName();
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            info += "\nversion: " + pi.versionName + " (" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    private static String stackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
