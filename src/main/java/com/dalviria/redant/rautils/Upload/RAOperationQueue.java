package com.dalviria.redant.rautils.Upload;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
    // workers started and not ended yet, and whether a task of this run ended in error; both are
    // kept under this object's lock, as getActiveCount() counts a worker only once it has begun
    private int running = 0;
    private boolean wrong = false;

    private ExecutorService es = Executors.newCachedThreadPool();

    public synchronized void addOperation(final Bundle taskinfo) {
        queue.offer(taskinfo);

        for (; running < MaxThread; running++) {
            es.submit(new Runnable() {
                @Override
                public void run() {
                    Bundle task;
                    //1. poll item from queue
                    while ((task = nextTask()) != null) {
                        //2. execute callback
                        //3. callback returns need retry or not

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
                }
            });
        }
    }

    /**
     * The next task for a worker, or null when the queue is empty and the worker ends; the last
     * worker to end sends REDANT.RAImage.UPLOAD_COMPLETE.
     */
    private synchronized Bundle nextTask() {
        Bundle task = queue.poll();
        if (task == null && --running == 0) {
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
            wrong = false;
        }
        return task;
    }

    public void stopQueue() {
        queue.clear();
        es.shutdown();
    }
}
