/*
 * Keeps a persistent list of upload tasks, each a Bundle, and hands runnable ones to an
 * RAOperationQueue whose workers call back into operate and then operateFinish. The constructor
 * reads settings, wires that callback and calls loadTask, which restores the saved list and
 * requeues every task not yet finished or failed. A task's whole state lives in its Bundle keys
 * ("status" as a TaskStatus ordinal, "retry", "retry_waiting", "progress", "msg", "iscancel",
 * "path", "url", "params"). Changes to the shared list and calls to uiUpdateListener are made
 * under this object's lock, and saveTasks writes the list back to SharedPreferences after each
 * change.
 */
package com.dalviria.redant.rautils.Upload;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.dalviria.redant.rautils.Utils.ImageUtil;
import com.dalviria.redant.rautils.Utils.Network;
import com.dalviria.redant.rautils.Utils.RAUtil;
import com.dalviria.redant.rautils.Utils.dbgUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RAUploadManager {
    //configuration
    public int maxThread = 3;
    public int activeThread;
    public int maxRetry = 5;
    /**
     * Added to a task's wait after each attempt, and the wait is capped at 1200 seconds; see
     * operate for the trace.
     */
    public int retryWaiting = 300; //seconds
    /**
     * When true, startTask only queues a task while the active network is Wi-Fi or Ethernet.
     */
    public Boolean wifiOnly = false;

    public QueueStatus queue_status;

    /**
     * A result code that still counts as finished, but with a "warning: " message, so
     * operateFinish keeps the local file.
     */
    public static final int RESULT_BARCODE_ERROR = -50;

    public enum QueueStatus {
        QueueStatusDefault,
        QueueStatusAdd,
        QueueStatusError,
        QueueStatusFinishWithError,
        QueueStatusFinish
    }

    /**
     * Stored in Bundles and preferences as ordinals, so reordering these constants would misread
     * saved tasks; a missing "status" reads as 0, which is TaskStatusStop.
     */
    public enum TaskStatus {
        TaskStatusStop,
        TaskStatusStart,
        TaskStatusError,
        TaskStatusWait,
        TaskStatusFinish
    }
    /**
     * With TaskStatusWait, addTask and addTasks start new tasks at once; with any other value they
     * only join the list.
     */
    public TaskStatus newtaskStatus = TaskStatus.TaskStatusWait;

    /**
     * The row passed to updateCell comes from arr_queue.indexOf, so it is -1 for a task no longer
     * in the list.
     */
    public interface UIUpdateListener {
        void updateCell(long row, Bundle task);
        void updateList(ArrayList<Bundle> tasks);
    }
    public UIUpdateListener uiUpdateListener;

    /**
     * Added to and removed from under this object's lock, except for the fill in loadTask during
     * construction.
     */
    private ArrayList<Bundle> arr_queue;
    public ArrayList<Bundle> get_arr_queue() { return arr_queue; }

    private RAOperationQueue operation_queue;

    private Application mApp;
    public RAUploadManager(Application application) {
        setApplication(application);
        queue_status = QueueStatus.QueueStatusDefault;

        // Saved settings override the field defaults; newtask_status is stored as an ordinal.
        SharedPreferences UMSetting = mApp.getSharedPreferences("UploadManager", Context.MODE_PRIVATE);
        if (UMSetting != null) {
            maxRetry = UMSetting.getInt("retry_count", 5);
            int itaskstatus = UMSetting.getInt("newtask_status", TaskStatus.TaskStatusWait.ordinal());
            newtaskStatus = TaskStatus.values()[itaskstatus];
            maxThread = UMSetting.getInt("max_thread", 3);
            wifiOnly = UMSetting.getBoolean("wifi_only", false);
        }

        operation_queue = new RAOperationQueue();
        // Set before loadTask can start any task, so the worker limit applies from the first
        // operation.
        operation_queue.MaxThread = maxThread;
        operation_queue.setApplication(mApp);
        operation_queue.setCallback(new RAOperationQueue.OperationCallback() {

            @Override
            public Boolean operate(final Bundle taskinfo) {
                // The return value tells the queue whether to offer the task again (true) or
                // finish it (false).
                boolean ret = false;

                String path = taskinfo.getString("path");
                taskinfo.putInt("status", TaskStatus.TaskStatusStart.ordinal());

                //--------------------------------
                String url = taskinfo.getString("url");

                // Backoff: the task sleeps its stored wait, then stores a longer one; with
                // retryWaiting 300 the sleeps are 0, 300, 600, 900, 1200, 1200 seconds, because a
                // wait of 1200 no longer passes the below-20-minutes check and larger sums are
                // clamped to 1200.
                int waiting = taskinfo.getInt("retry_waiting", 0);
                int newwaiting = waiting;
                if (newwaiting / 60.0 < 20)
                    newwaiting += retryWaiting;
                if (newwaiting > 60 * 20)
                    newwaiting = 60 * 20;
                taskinfo.putInt("retry_waiting", newwaiting);

                try {
                    // The wait is in seconds, so it is scaled to milliseconds; startTask resets it
                    // to 0, so the first attempt does not sleep.
                    Thread.sleep(waiting * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The listener carries the task's progress back to the UI and lets the upload read
                // the cancel flag.
                JSONObject result = Network.uploadFileJSON(path, url, taskinfo.getBundle("params"), new Network.FileUploadListener() {
                    @Override
                    public void onProgress(long processsize, double percentage) {

                        // Locks the manager because indexOf reads the shared list while other
                        // threads may change it.
                        synchronized (RAUploadManager.this) {
                            Log.d("_synchronized", "UploadImage onProgress: " + percentage);

                            long start = System.currentTimeMillis();
                            taskinfo.putDouble("progress", percentage);

                            if (uiUpdateListener != null) {
                                // Bundle does not override equals, so indexOf finds this exact
                                // Bundle object.
                                int row = arr_queue.indexOf(taskinfo);
                                uiUpdateListener.updateCell(row, taskinfo);
                            }
                            long finish = System.currentTimeMillis();
                            Log.d("_synchronized", "UploadImage onProgress: end" + (finish - start));
                        }
                    }

                    @Override
                    public double percent_step() {
                        return 3.0;  //each 3 updated
                    }

                    @Override
                    public boolean interupt() {
                        // Reports the "iscancel" flag that stopTask sets, so a running upload can
                        // see a stop request.
                        return taskinfo.getBoolean("iscancel", false);
                    }

                    @Override
                    public void onFinish(int responseCode, String response) {
                        Log.d("", "onFinish: ");
                    }
                });

                int r = 0;
                try {
                    r = result.getInt("result");

                    // Result 2 is plain success; RESULT_BARCODE_ERROR is finished with a warning;
                    // any other code is a failure.
                    if (r == 2 || r == RESULT_BARCODE_ERROR) {
                        taskinfo.putInt("status", TaskStatus.TaskStatusFinish.ordinal());
                        if (r == 2) {
                            taskinfo.putString("msg", "upload successful");
                        } else {
                            String rmsg = result.getString("msg");
                            taskinfo.putString("msg", "warning: " + rmsg);
                        }
                    } else {
                        // Retries count up from 0, so with maxRetry 5 the task fails five times as
                        // Wait and is marked Error on the sixth failure.
                        int currentretry = taskinfo.getInt("retry", 0);
                        if (currentretry >= maxRetry) {
                            taskinfo.putInt("status", TaskStatus.TaskStatusError.ordinal());
                            taskinfo.putDouble("progress", 0);
                            String rmsg = result.getString("msg");
                            taskinfo.putString("msg", rmsg);
                        } else {
                            taskinfo.putInt("retry", taskinfo.getInt("retry", 0) + 1);

                            taskinfo.putInt("status", TaskStatus.TaskStatusWait.ordinal());
                            taskinfo.putDouble("progress", 0);
                            taskinfo.putString("msg", "connection lost, retry...");

                            // Causes the queue to offer the task again, and the next call sleeps
                            // the longer wait stored above.
                            ret = true;
                        }
                    } //else
                } catch (JSONException e) {
                    // Reached when the result lacks "result", or lacks "msg" on the warning and
                    // error paths; the task ends as Error without a retry.
                    taskinfo.putInt("status", TaskStatus.TaskStatusError.ordinal());
                    taskinfo.putDouble("progress", 0);
                    taskinfo.putString("msg", "can not upload, please contact administrator.");

                    e.printStackTrace();
                } finally {
                    // Runs on every path, so the UI sees the final status and message of this
                    // attempt.
                    synchronized (RAUploadManager.this) {
                        Log.d("_synchronized", "UploadImage finally ");

                        long start = System.currentTimeMillis();
                        if (uiUpdateListener != null) {
                            int row = arr_queue.indexOf(taskinfo);
                            uiUpdateListener.updateCell(row, taskinfo);
                        }
                        long finish = System.currentTimeMillis();
                        Log.d("_synchronized", "UploadImage finally finish" + (finish - start));
                    }
                }
                //--------------------------------
                return ret;
            }

            @Override
            public void operateFinish(Bundle taskinfo) {
                // Deletes the local file only for a plain success: status Finish and a message
                // without "warning:".
                String path = filePath(taskinfo);
                File file = new File(path);
                if (file.exists()) {
                    if (taskinfo.getInt("status") == TaskStatus.TaskStatusFinish.ordinal()) {
                        if (taskinfo.getString("msg").indexOf("warning:") < 0) {
                            String filepath = file.getAbsolutePath();
                            file.delete();

                            //删除相册中的文件
                            ImageUtil.updateGallery(mApp.getApplicationContext(), filepath);
                        }
                    }
                }

                boolean removefromlist = false;
                synchronized (RAUploadManager.this) {
                    Log.d("_synchronized", "OperationCallback operateFinish: ");

                    long start = System.currentTimeMillis();

                    if (removefromlist == true) {
                        removeTask(taskinfo);
                    } else {
                        saveTasks();
                    }
                    long finish = System.currentTimeMillis();
                    Log.d("_synchronized", "OperationCallback operateFinish: end" + (finish - start));
                }
            }
        });

        loadTask();
    }

    /**
     * Restores the list saved by saveTasks: Base64 text, decoded to a Java-serialized ArrayList of
     * JSON strings, each converted to a Bundle.
     */
    private void loadTask() {
        // During construction arr_queue is still null, so this returns at once.
        stopAllTasks();

        arr_queue = new ArrayList<>();

        Log.d("_RAIMAGE", "saveTasks: RAUploadManager");
        SharedPreferences pref = mApp.getSharedPreferences("RA Image", Context.MODE_PRIVATE);

        try {
            // An empty or missing entry leaves an empty list; a decode or parse error keeps the
            // tasks read before it.
            String tasksBase64 = pref.getString("task_list", "");
            if (tasksBase64.length() > 0) {
                byte [] tasksSerialized = Base64.decode(tasksBase64, Base64.DEFAULT);

                ByteArrayInputStream bais = new ByteArrayInputStream(tasksSerialized);
                ObjectInputStream ois = new ObjectInputStream(bais);

                ArrayList<String> arr_load = (ArrayList<String>)ois.readObject();
                for(String s : arr_load)
                {
                    Log.d("_RAIMAGE", "loadTask: " + s);
                    JSONObject jsobj = new JSONObject(s);

                    Bundle b = RAUtil.Json2Bundle(jsobj);
                    arr_queue.add(b);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tasks saved as Stop, Wait or Start (an upload cut off mid-way) are queued again; Finish
        // and Error stay in the list as they are.
        for(Bundle b : arr_queue) {
            int itask_status = b.getInt("status", 0);
            TaskStatus task_status = TaskStatus.values()[itask_status];
            if (task_status != TaskStatus.TaskStatusFinish && task_status != TaskStatus.TaskStatusError) {
                startTask(b);
            }
        }
    }

    public void setApplication(Application application) {
        mApp = application;
    }

    /**
     * The task is stored and saved first, so it survives a restart even if starting it is skipped.
     */
    public void addTask(final Bundle task)
    {
        synchronized (this) {
            Log.d("_synchronized", "addTask: ");

            long start = System.currentTimeMillis();

            arr_queue.add(task);
            saveTasks();

            long finish = System.currentTimeMillis();
            Log.d("_synchronized", "addTask: end" + (finish - start));
        }

        if (newtaskStatus == TaskStatus.TaskStatusWait)
            startTask(task);
    }

    /**
     * Like addTask for several tasks, with one save for the whole batch.
     */
    public void addTasks(final ArrayList<Bundle> tasks)
    {
        synchronized (this) {
            Log.d("_synchronized", "addTasks: ");

            long start = System.currentTimeMillis();

            arr_queue.addAll(tasks);
            saveTasks();

            long finish = System.currentTimeMillis();
            Log.d("_synchronized", "addTasks: end" + (finish - start));
        }

        if (newtaskStatus == TaskStatus.TaskStatusWait) {
            for(Bundle b : tasks) {
                startTask(b);
            }
        }
    }

    /**
     * Queues the task when the network allows it; otherwise marks it Stop and refreshes its row,
     * leaving it in the list.
     */
    public void startTask(final Bundle task) {

        // Clears any earlier stop request so the upload is not cancelled at once.
        task.putBoolean("iscancel", false);

        boolean canstart = true;

        ConnectivityManager connManager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // No active network, or a network that is not CONNECTED, blocks the start.
        if (networkInfo == null){
            dbgUtil.Logd("Current Network info", "can not get Active NetworkInfo!" );
            canstart = false;
        } else {
            NetworkInfo.State netState = networkInfo.getState();
            if (netState != NetworkInfo.State.CONNECTED) {
                dbgUtil.Logd("Current Network info", "not Connected!" + "State=" + netState);
                canstart = false;
            }
            int iconntype = networkInfo.getType();
            //if wifiOnly is true, then must be wifi or ethernet to upload
            if (wifiOnly == true) {
                // Under wifiOnly, a connected mobile network also blocks the start.
                if (iconntype != ConnectivityManager.TYPE_WIFI && iconntype != ConnectivityManager.TYPE_ETHERNET) {
                    canstart = false;
                }
            }
        }

        if (canstart == true) {
            // The stored wait is reset so the first attempt in operate does not sleep; "retry" is
            // kept, so earlier failures still count.
            task.putInt("retry_waiting", 0);
            task.putInt("status", TaskStatus.TaskStatusWait.ordinal());
            operation_queue.addOperation(task);
        } else {
            task.putInt("status", TaskStatus.TaskStatusStop.ordinal());

            if (uiUpdateListener != null) {
                int row = arr_queue.indexOf(task);
                uiUpdateListener.updateCell(row, task);
            }
        }
    }

    /**
     * Collects first and removes afterwards, so arr_queue is not changed while it is being
     * iterated.
     */
    public void clearTask() {
        ArrayList<Bundle> remove = new ArrayList<>();
        for (Bundle b : arr_queue) {
            int itask_status = b.getInt("status", 0);
            TaskStatus task_status = TaskStatus.values()[itask_status];
            if (task_status == TaskStatus.TaskStatusFinish || task_status == TaskStatus.TaskStatusError) {
                remove.add(b);
            }
        }

        //remove the complete task
        removeTasks(remove);
    }

    /**
     * The file is deleted for any Finish status, including a finish with a warning, unlike
     * operateFinish.
     */
    public void removeTask(Bundle task)
    {
        synchronized (this) {
            Log.d("_synchronized", "removeTask");

            long start = System.currentTimeMillis();

            arr_queue.remove(task);
            saveTasks();

            //--------------

            String path = filePath(task);

            File file = new File(path);

            if (file.exists()) {
                // Files of tasks with other statuses stay on disk.
                if (task.getInt("status") == TaskStatus.TaskStatusFinish.ordinal()) {
                    String filepath = file.getAbsolutePath();
                    file.delete();

                    //删除相册中的文件
                    ImageUtil.updateGallery(mApp.getApplicationContext(), filepath);
                }
            }
            //--------------

            if (uiUpdateListener != null) {
                // The whole list is refreshed, since every row after the removed one has moved.
                uiUpdateListener.updateList(arr_queue);
            }

            long finish = System.currentTimeMillis();
            Log.d("_synchronized", "removeTask: end" + (finish - start));
        }
    }

    /**
     * removeAll matches by identity, as Bundle does not override equals.
     */
    public void removeTasks(List<Bundle> tasks)
    {
        synchronized (this) {
            Log.d("_synchronized", "removeTasks: ");

            long start = System.currentTimeMillis();

            arr_queue.removeAll(tasks);
            saveTasks();

            //-----------------------

            for (Bundle task : tasks) {
                String path = filePath(task);

                File file = new File(path);


                if (file.exists()) {
                    if (task.getInt("status") == TaskStatus.TaskStatusFinish.ordinal()) {
                        String filepath = file.getAbsolutePath();
                        file.delete();

                        //删除相册中的文件
                        ImageUtil.updateGallery(mApp.getApplicationContext(), filepath);
                    }
                }
            }
            //-----------------------

            if (uiUpdateListener != null) {
                uiUpdateListener.updateList(arr_queue);
            }

            long finish = System.currentTimeMillis();
            Log.d("_synchronized", "removeTasks: end" + (finish - start));
        }
    }

    /**
     * Guards the first call from loadTask, made before arr_queue exists.
     */
    public void stopAllTasks() {
        if (arr_queue == null)
            return;

        for (Bundle b : arr_queue) {
            stopTask(b);
        }
    }

    /**
     * Only sets a flag; the upload sees it through interupt() and the status is not changed here.
     */
    public void stopTask(Bundle task) {

        // Tasks that are Stop, Error or Finish, or that have no "status", are left as they are.
        if (task.getInt("status") != TaskStatus.TaskStatusStart.ordinal()
                && task.getInt("status") != TaskStatus.TaskStatusWait.ordinal())
            return;
        task.putBoolean("iscancel", true);
    }

    /**
     * Writes the format loadTask reads, replacing the whole saved list each time.
     */
    public void saveTasks() {

        Log.d("_RAIMAGE", "saveTasks: RAUploadManager");
        SharedPreferences pref = mApp.getSharedPreferences("RA Image", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        try {
            ArrayList<String> wrap_arr = new ArrayList<>();
            for(Bundle b : arr_queue)
            {
                JSONObject jsbundle = RAUtil.Bundle2Json(b);
                String sjson = jsbundle.toString();
                Log.d("_RAIMAGE", "saveTasks: " + sjson);
                wrap_arr.add(sjson);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(wrap_arr);
            String tasksBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            editor.putString("task_list", tasksBase64);
            // commit writes synchronously, so the list is stored before this method returns.
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the task has no "path" key.
     */
    private String filePath(Bundle task)
    {
        return task.getString("path", "");
    }
}
