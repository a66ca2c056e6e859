package com.dalviria.redant.rautils.Upload;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RAOperationQueue {
    private Application mApp;

    public void setApplication(Application app) {
        mApp = app;
    }

    public interface OperationCallback
    {
        Boolean operate(Bundle info); //false:finished , true:retry
        void operateFinish(Bundle info);
    }
    OperationCallback execCallback;
    public void setCallback(OperationCallback callback) {
        execCallback = callback;
    }

    private ConcurrentLinkedQueue<Bundle> queue = new ConcurrentLinkedQueue<Bundle>();
    public int MaxThread = 3;

    private ExecutorService es = Executors.newCachedThreadPool();

    public void addOperation(final Bundle taskinfo) {
        queue.offer(taskinfo);

        while (((ThreadPoolExecutor)es).getActiveCount() < MaxThread) {
            es.submit(new Runnable() {
                boolean wrong = false;
                @Override
                public void run() {
                    while (!queue.isEmpty()) {
                        //1. poll item from queue
                        //2. execute callback
                        //3. callback returns need retry or not
                        Bundle task = queue.poll();

                        System.out.println("running  tid=" + Thread.currentThread().getId());

                        task.putLong("tid", Thread.currentThread().getId());
                        boolean retry = execCallback.operate(task);
                        if (retry == true) {
                            queue.offer(task);
                        } else {
                            task.remove("tid");
                            execCallback.operateFinish(task);
                            int itask_status = task.getInt("status", 0);
                            RAUploadManager.TaskStatus task_status = RAUploadManager.TaskStatus.values()[itask_status];
                            if (task_status == RAUploadManager.TaskStatus.TaskStatusError)
                                wrong = true;
                        }

                        System.out.println("     finish  tid="  + Thread.currentThread().getId());

                    }//while

                    //run last thread
                    synchronized(this) {
                        if (((ThreadPoolExecutor) es).getActiveCount() == 1) {
                            //this is last thread
                            Intent intent = new Intent("REDANT.RAImage.UPLOAD_COMPLETE");
                            if (wrong == true) {
                                intent.putExtra("result", "error");
                            }
                            else {
                                intent.putExtra("result", "finish");
                            }
                            mApp.getApplicationContext().sendBroadcast(intent);
                            Log.e("Finish_msg", "run: -----------task finish" );

                        }
                    }
                }
            });
        }
    }

    public void stopQueue() {
        queue.clear();
        es.shutdown();
    }
}
