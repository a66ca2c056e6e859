/*
 * Registers a receiver for the completion broadcast before any task is sent. It then builds one
 * task per path in the files property, each with the url property and a source form field, and
 * sends them all in one ADD_TASK broadcast. Finally it polls for up to a minute and prints each
 * queued task's status and msg, then the completion result.
 */
package com.dalviria.redant.rautils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.dalviria.redant.rautils.Upload.RAUploadManager;
import com.dalviria.redant.rautils.Upload.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * An example that plays the app's part, under Robolectric, which stands in for Android: it binds
 * UploadService, asks it to upload each file to the url, waits for the upload to complete and
 * prints each task. Not part of the test run:
 * mvn -q test -Dtest=UploadExample -Durl=URL -Dfiles=FILE,FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, because the anonymous receiver can only assign through a final
        // reference.
        final Intent[] complete = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] = intent;
            }
        }, new IntentFilter("REDANT.RAImage.UPLOAD_COMPLETE"));

        UploadService created = Robolectric.buildService(UploadService.class).create().get();
        // onBind is called directly, and the binder's getService supplies the instance whose
        // uploadManager is read at the end.
        UploadService service = ((UploadService.MyBinder) created.onBind(new Intent(app, UploadService.class))).getService();

        ArrayList<Bundle> tasks = new ArrayList<>();
        // Both properties must be given; files is split on commas with no trimming, so the paths
        // must not be padded.
        for (String path : System.getProperty("files").split(",")) {
            Bundle params = new Bundle();
            params.putString("source", "UploadExample");
            Bundle task = new Bundle();
            task.putString("path", path);
            task.putString("url", System.getProperty("url"));
            task.putBundle("params", params);
            tasks.add(task);
        }
        app.sendBroadcast(new Intent("REDANT.RAImage.ADD_TASK").putParcelableArrayListExtra("tasks", tasks));

        long end = System.currentTimeMillis() + 60000;
        // Idling the main looper delivers the completion broadcast; after 60 seconds the loop
        // gives up and the last line says none arrived.
        while (complete[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (Bundle task : service.uploadManager.get_arr_queue()) {
            // status holds a TaskStatus ordinal, which is mapped back to its name.
            System.out.println(task.getString("path") + ": "
                    + RAUploadManager.TaskStatus.values()[task.getInt("status")] + ", " + task.getString("msg"));
        }
        System.out.println("REDANT.RAImage.UPLOAD_COMPLETE result: "
                + (complete[0] == null ? "none within a minute" : complete[0].getStringExtra("result")));
    }
}
