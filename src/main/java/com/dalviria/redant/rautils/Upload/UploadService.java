/*
 * A bound Android Service that creates and holds the app's RAUploadManager and drives it from
 * broadcasts. onCreate builds the manager, which restores and requeues saved tasks, installs a
 * crash hook that saves the task list and writes crash details to a log file, and then registers
 * the receiver. The receiver adds the tasks carried by an ADD_TASK broadcast, asks every running
 * or waiting task to stop on SAVE_TASK, and also stops them all when connectivity changes to a
 * network other than Wi-Fi or Ethernet while the wifi_only setting is on. onDestroy unregisters
 * the receiver and saves the list.
 */
package com.dalviria.redant.rautils.Upload;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalviria.redant.rautils.Utils.CrashHandler;
import com.dalviria.redant.rautils.Utils.dbgUtil;

import java.util.ArrayList;

public class UploadService extends Service {
    private boolean queue_changed = false;

    public RAUploadManager uploadManager;

    public UploadService() {}
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("", "onBind: bind service");
        // Bound clients call getService() on this binder and then use uploadManager directly.
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public UploadService getService(){
            return UploadService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.d("_SERVICE", "create upload Service!!!");
        // Built before the crash hook, so the hook can save the list from the moment it is
        // installed.
        uploadManager = new RAUploadManager(getApplication());

        CrashHandler.getSharedInstance().init(getApplicationContext());
        // On a crash, the task list is saved first and the device and crash details are then
        // appended to the file log.
        CrashHandler.getSharedInstance().preserver = new CrashHandler.InfoPreserver() {
            @Override
            public void saveUserInformation() {
                if (uploadManager != null){
                    uploadManager.saveTasks();
                }
            }
            @Override
            public void handleCrashInfo(String deviceInfo, String crashInfo) {
                dbgUtil.fileLog(getApplicationContext(), "============================ app crash ============================");
                dbgUtil.fileLog(getApplicationContext(), "DEVICE");
                dbgUtil.fileLog(getApplicationContext(), deviceInfo);
                dbgUtil.fileLog(getApplicationContext(), "EXCEPTION");
                dbgUtil.fileLog(getApplicationContext(), crashInfo);
                dbgUtil.fileLog(getApplicationContext(), "=============================== end ===============================");

                Log.d("_SERVICE", "Device Info: " + deviceInfo);
                Log.d("_SERVICE", "Crash Info: " + crashInfo);
            }
        };

        IntentFilter msgFilter = new IntentFilter();
        msgFilter.addAction("REDANT.POP.MODIFY_QUEUE");
        msgFilter.addAction("REDANT.POP.RESET_LOCATION");
        msgFilter.addAction("REDANT.POP.QUERY_UPLOAD_STATE");
        msgFilter.addAction("REDANT.RAImage.ADD_TASK");
        msgFilter.addAction("REDANT.RAImage.SAVE_TASK");
        msgFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        msgFilter.addAction("REDANT.POP.RETRY_UPLOAD");
        // From Android 13 the receiver is registered as not exported, so it receives this app's
        // own broadcasts and system ones such as connectivity changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uploadReceiver, msgFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uploadReceiver, msgFilter);
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e("_SERVICE", "onDestroy: " );
        unregisterReceiver(uploadReceiver);
        // Saves the list once more so statuses changed since the last save are kept.
        uploadManager.saveTasks();
    }

    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("REDANT.RAImage.ADD_TASK".equals(action)) {

                // The tasks arrive as a Parcelable list of Bundles in the "tasks" extra.
                ArrayList<Bundle> tasks = intent.getParcelableArrayListExtra("tasks");

                uploadManager.addTasks(tasks);

            } else if ("REDANT.RAImage.SAVE_TASK".equals(action)) {
                // Only flags running and waiting tasks to cancel; the list and the saved copy stay
                // as they are.
                uploadManager.stopAllTasks();
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo == null){
                    dbgUtil.Logd("Current Network info", "can not get Active NetworkInfo!" );
                    return;
                } else {
                    NetworkInfo.State netState = networkInfo.getState();
                    if (netState != NetworkInfo.State.CONNECTED) {
                        dbgUtil.Logd("Current Network info", "not Connected!" + "State=" + netState);
                        return;
                    }
                    int iconntype = networkInfo.getType();

                    SharedPreferences pref = getApplication().getSharedPreferences("UploadManager", Context.MODE_PRIVATE);
                    // Reads the same preference the manager loads in its constructor.
                    Boolean wifi_only = pref.getBoolean("wifi_only", false);

                    //if wifiOnly is true, then must be wifi or ethernet to upload
                    if (wifi_only == true) {
                        if (iconntype != ConnectivityManager.TYPE_WIFI && iconntype != ConnectivityManager.TYPE_ETHERNET) {
                            //cancel all task
                            uploadManager.stopAllTasks();
                        }
                        // A connectivity change does nothing more here; tasks stopped earlier are
                        // not started again.
                        return;
                    }
                }
            }
        }
    };

}
