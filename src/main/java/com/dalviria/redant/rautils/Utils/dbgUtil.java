/*
 * Writes debug output in two ways: as timestamped lines appended to one log file per day under the
 * external storage directory, and as Android debug log messages that end with the calling code's
 * position. Before each file write, fileLog deletes log files older than one month from the same
 * folder. Writes from threads of this process are serialized by a shared fair read-write lock.
 * Logd and dbgCursorInfo use getTracePos to name the code that called them.
 */
package com.dalviria.redant.rautils.Utils;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class dbgUtil {

    /**
     * Fair write lock shared by all fileLog calls, so appends from different threads do not
     * interleave.
     */
    static private ReadWriteLock loglock = new ReentrantReadWriteLock(true);

    public static void fileLog(Context appContext, String content)
    {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        boolean result = RAUtil.checkPermissions_23(appContext, permissions);
        // Without both storage permissions, nothing is pruned or written.
        if(!result) return;

        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/redant/pop");
        if(!dir.exists())
        {
            dir.mkdirs();
        }

        // Remove log files dated more than one month ago
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        // The cutoff is the date one month back, in the same pattern as the log file names.
        String newtime = (new SimpleDateFormat("yyyy-MM-dd")).format(c.getTimeInMillis());
        File[] f = dir.listFiles();
        if(f == null)
            return;
        for (int i = 0; i < f.length; i+=1)
        {
            if(!f[i].isFile())
            {
                continue;
            }

            String n = f[i].getName();
            if(n == null || n.length() <= 0)
            {
                continue;
            }

            int dot = n.lastIndexOf('.');
            if ((dot >-1) && (dot < (n.length()))) {
                // Strips the extension so that a name like the day's ".log" file compares as its
                // bare date.
                n = n.substring(0, dot);
            }
            // The yyyy-MM-dd format sorts the same as text and as time, so any base name that
            // sorts before the cutoff is deleted, including names that are not dates.
            if(newtime.compareTo(n) > 0)
            {
                f[i].delete();
            }
        }

        String file = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
        String timeStamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());

        File logfile = new File(Environment.getExternalStorageDirectory().getPath() + "/redant/pop/" + file + ".log");
        if (!logfile.exists()) {
            try {
                logfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String logtextString = timeStamp + "   " + content;
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            loglock.writeLock().lock();
            fw = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/redant/pop/" + file + ".log"
                    ,true);
            bw = new BufferedWriter(fw);
            // Each entry is followed by "\n" and then newLine, so entries are separated by a blank
            // line.
            bw.write (logtextString + "\n");
            bw.newLine();
            bw.flush();
            bw.close();
            fw.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            try {
                if (bw != null) bw.close();
                if (fw != null) fw.close();
            } catch (IOException e) {
            }
        }finally {
            loglock.writeLock().unlock();
        }
    }

    public static void Logd(String tag, String msg)
    {
        String pos = getTracePos();
        Log.d(tag, msg + pos);
    }

    private static String getTracePos()
    {
        // The fixed index only reaches the caller of the public method when getTracePos is called
        // directly from Logd or dbgCursorInfo. Adding another call layer changes which frame is
        // reported.
        StackTraceElement element = Thread.currentThread().getStackTrace()[4];
        return " at " + element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":"
                + element.getLineNumber() + ")";
    }

    public static void dbgCursorInfo(Cursor cursor, Context context) {
        // Logs the row count and column count, then one line per column with its index and name.
        Log.d("sql_dbg@dbgCursorInfo", getTracePos() + "Cursor size:\t" + cursor.getCount() + ";\tcolumns count:\t" + cursor.getColumnCount() + ";");
        for(int i = 0; i < cursor.getColumnCount(); i++)
        {
            Log.d("sql_dbg@dbgCursorInfo", "column idx:\t" + i
                    + ";\t\tcolumn name:\t" + cursor.getColumnName(i) + ";");
        }
    }
}
