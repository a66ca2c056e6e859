package com.dalviria.redant.rautils.Upload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bodies are added as UTF-8 text from server threads, so the list is synchronized; assertions
     * search it for the file name, the content and the form fields.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Intent> completes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the server's handler only while gated is true, keeping an upload in flight until the
     * test counts the latch down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private volatile boolean gated = false;
    /**
     * Volatile because server threads read it; a test sets it before adding the task whose reply
     * it should be.
     */
    private volatile String answer = "{\"result\":2}";
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; task reads it back for each url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                if (gated) gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // A thread pool, so a request held at the gate does not stop other requests from being
        // handled.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completes.add(intent);
            }
        }, new IntentFilter("REDANT.RAImage.UPLOAD_COMPLETE"));
    }

    @After
    public void stopServer() {
        // Releases any handler still held at the gate before the server stops.
        gate.countDown();
        server.stop(0);
    }

    /**
     * The setting is committed synchronously before the service is created, so the manager built
     * in create sees it; retryWaiting is zeroed on every service the tests build.
     */
    private UploadService service(String setting, Object value) {
        SharedPreferences.Editor settings = app.getSharedPreferences("UploadManager", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) settings.putBoolean(setting, (Boolean) value);
        if (value instanceof Integer) settings.putInt(setting, (Integer) value);
        settings.commit();
        UploadService service = Robolectric.buildService(UploadService.class).create().bind().get();
        service.uploadManager.retryWaiting = 0;
        return service;
    }

    /**
     * The file holds "content of " plus its name, which is 16 bytes for a.jpg. This lets each
     * request body be matched to its task, and the last progress is 1600.0 / 16 = 100.0.
     */
    private Bundle task(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
        }
        Bundle params = new Bundle();
        params.putString("user", "ann");
        Bundle task = new Bundle();
        task.putString("path", file.getPath());
        task.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        task.putBundle("params", params);
        return task;
    }

    /**
     * Polls for up to 10 seconds; idling the main looper each round runs the broadcasts that
     * Robolectric otherwise leaves queued.
     */
    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns the first completion broadcast after this task is added; callers then read the same
     * task Bundle, which the manager updates in place.
     */
    private Intent upload(RAUploadManager manager, Bundle task) throws Exception {
        int before = completes.size();
        manager.addTask(task);
        await(() -> completes.size() > before);
        return completes.get(before);
    }

    @Test
    public void addTaskBroadcastUploadsEachFileAndCompletes() throws Exception {
        UploadService service = service("max_thread", 3);
        List<Double> progress = Collections.synchronizedList(new ArrayList<>());
        service.uploadManager.uiUpdateListener = new RAUploadManager.UIUpdateListener() {
            public void updateCell(long row, Bundle task) { progress.add(task.getDouble("progress")); }
            public void updateList(ArrayList<Bundle> tasks) {}
        };
        // The ADD_TASK receiver must be registered as not exported.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.intentFilter.hasAction("REDANT.RAImage.ADD_TASK") && receiver.flags == Context.RECEIVER_NOT_EXPORTED));
        ArrayList<Bundle> tasks = new ArrayList<>();
        tasks.add(task("a.jpg"));
        tasks.add(task("b.jpg"));
        app.sendBroadcast(new Intent("REDANT.RAImage.ADD_TASK").putParcelableArrayListExtra("tasks", tasks));
        // Only one completion broadcast is awaited, yet both files must have reached the server by
        // then.
        await(() -> !completes.isEmpty());

        assertEquals("finish", completes.get(0).getStringExtra("result"));
        assertEquals(2, received.size());
        for (Bundle task : service.uploadManager.get_arr_queue()) {
            String path = task.getString("path");
            String name = new File(path).getName();
            assertEquals(RAUploadManager.TaskStatus.TaskStatusFinish.ordinal(), task.getInt("status"));
            assertEquals("upload successful", task.getString("msg"));
            assertTrue(received.stream().anyMatch(body -> body.contains("filename=\"" + name + "\"")
                    && body.contains("content of " + name) && body.contains("name=\"user\"\r\n\r\nann")));
            // A finished upload deletes its file and has its path rescanned so the gallery drops
            // it.
            assertFalse(new File(path).exists());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        }
        assertTrue(progress.contains(100.0));
    }

    @Test
    public void uploadOutcomes() throws Exception {
        // retry_count 1 means a refused upload is sent twice, as the count of 2 below checks.
        RAUploadManager manager = service("retry_count", 1).uploadManager;

        answer = "{\"result\":-50,\"msg\":\"bad barcode\"}";
        Bundle warned = task("warned.jpg");
        // A negative result such as -50 still finishes the task, prefixes the server's msg with
        // "warning: " and leaves the file in place.
        assertEquals("finish", upload(manager, warned).getStringExtra("result"));
        assertEquals(RAUploadManager.TaskStatus.TaskStatusFinish.ordinal(), warned.getInt("status"));
        assertEquals("warning: bad barcode", warned.getString("msg"));
        assertTrue(new File(warned.getString("path")).exists());

        answer = "{\"result\":0,\"msg\":\"disk full\"}";
        received.clear();
        Bundle refused = task("refused.jpg");
        // Result 0 is an error once the retry is spent, and the task keeps the server's msg.
        assertEquals("error", upload(manager, refused).getStringExtra("result"));
        assertEquals(2, received.size());
        assertEquals(RAUploadManager.TaskStatus.TaskStatusError.ordinal(), refused.getInt("status"));
        assertEquals("disk full", refused.getString("msg"));

        // A reply that is not JSON reaches the manager as an empty object, and the task gets the
        // fixed message.
        answer = "<html>Internal error</html>";
        Bundle garbled = task("garbled.jpg");
        upload(manager, garbled);
        assertEquals(RAUploadManager.TaskStatus.TaskStatusError.ordinal(), garbled.getInt("status"));
        assertEquals("can not upload, please contact administrator.", garbled.getString("msg"));

        Bundle unreachable = task("unreachable.jpg");
        // Port 1 is expected to refuse the connection, so Network's failure message becomes the
        // task's msg.
        unreachable.putString("url", "http://127.0.0.1:1/upload");
        upload(manager, unreachable);
        assertTrue(unreachable.getString("msg").startsWith("upload failed: java.net.ConnectException"));
    }

    @Test
    public void savedTasksComeBackInANewManager() throws Exception {
        // newtask_status Stop keeps the added task from starting, so only its saved state is
        // compared.
        UploadService service = service("newtask_status", RAUploadManager.TaskStatus.TaskStatusStop.ordinal());
        Bundle task = task("kept.jpg");
        task.putInt("status", RAUploadManager.TaskStatus.TaskStatusFinish.ordinal());
        task.putDouble("progress", 100.0);
        task.putBoolean("iscancel", true);
        task.putString("msg", "upload successful");
        service.uploadManager.addTask(task);

        // A second manager on the same app loads the saved list, restoring every field set above
        // and the nested params Bundle.
        Bundle loaded = new RAUploadManager(app).get_arr_queue().get(0);
        assertEquals(task.getString("path"), loaded.getString("path"));
        assertEquals(RAUploadManager.TaskStatus.TaskStatusFinish.ordinal(), loaded.getInt("status"));
        assertEquals(100.0, loaded.getDouble("progress"), 0);
        assertTrue(loaded.getBoolean("iscancel"));
        assertEquals("upload successful", loaded.getString("msg"));
        assertEquals("ann", loaded.getBundle("params").getString("user"));
    }

    /**
     * Returns once the server has the whole body and is held at the gate, so the upload keeps
     * running until the gate opens.
     */
    private Bundle startBlockedTask(UploadService service) throws Exception {
        gated = true;
        Bundle task = task("slow.jpg");
        service.uploadManager.addTask(task);
        await(() -> received.size() == 1);
        return task;
    }

    @Test
    public void saveTaskBroadcastCancelsARunningTask() throws Exception {
        UploadService service = service("max_thread", 3);
        Bundle task = startBlockedTask(service);
        // After SAVE_TASK the running task is marked cancelled; the gate is then opened so its
        // worker ends before the server stops.
        app.sendBroadcast(new Intent("REDANT.RAImage.SAVE_TASK"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.getBoolean("iscancel"));
        gate.countDown();
        await(() -> !completes.isEmpty());
    }

    @Test
    public void anErrorInOneWorkerIsReportedWhenAnotherEndsLast() throws Exception {
        UploadService service = service("retry_count", 0);
        // retry_count 0 makes the refused task fail at once while the held one runs. The
        // completion must report that error even though the held task ends last with result 2.
        startBlockedTask(service);
        gated = false;
        answer = "{\"result\":0,\"msg\":\"disk full\"}";
        Bundle refused = task("refused.jpg");
        service.uploadManager.addTask(refused);
        await(() -> refused.getInt("status") == RAUploadManager.TaskStatus.TaskStatusError.ordinal());
        answer = "{\"result\":2}";
        gate.countDown();
        await(() -> !completes.isEmpty());
        assertEquals("error", completes.get(0).getStringExtra("result"));
    }

    @Test
    public void aFinishedUploadIsSavedOnlyOnceAChangeToTheListIsDone() throws Exception {
        UploadService service = service("max_thread", 3);
        startBlockedTask(service);
        SharedPreferences saved = app.getSharedPreferences("RA Image", Context.MODE_PRIVATE);
        String before = saved.getString("task_list", "");
        // Holding the manager's monitor while the held upload ends keeps task_list unchanged for
        // 500 ms, which shows that the finished state is saved under that lock.
        synchronized (service.uploadManager) {
            gate.countDown();
            Thread.sleep(500);
            assertEquals(before, saved.getString("task_list", ""));
        }
        await(() -> !completes.isEmpty());
        assertNotEquals(before, saved.getString("task_list", ""));
    }

    @Test
    public void wifiOnlyStopsTasksOnAMobileNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts on wifi so that the wifi_only task is allowed to begin.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UploadService service = service("wifi_only", true);
        Bundle running = startBlockedTask(service);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A change to a mobile network must cancel the running task.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(running.getBoolean("iscancel"));

        List<Bundle> updated = new ArrayList<>();
        service.uploadManager.uiUpdateListener = new RAUploadManager.UIUpdateListener() {
            public void updateCell(long row, Bundle task) { updated.add(task); }
            public void updateList(ArrayList<Bundle> tasks) {}
        };
        Bundle next = task("next.jpg");
        // While on mobile, startTask puts a new task straight into Stop and updates its cell once.
        service.uploadManager.startTask(next);
        assertEquals(RAUploadManager.TaskStatus.TaskStatusStop.ordinal(), next.getInt("status"));
        assertEquals(List.of(next), updated);
        gate.countDown();
        await(() -> !completes.isEmpty());
    }

    @Test
    public void maxThreadBoundsTheQueue() throws Exception {
        // With max_thread 1 the second task must wait, so only one body arrives within 300 ms, and
        // both are sent before completion.
        UploadService service = service("max_thread", 1);
        startBlockedTask(service);
        service.uploadManager.addTask(task("second.jpg"));
        Thread.sleep(300);
        assertEquals(1, received.size());
        gate.countDown();
        await(() -> !completes.isEmpty());
        assertEquals(2, received.size());
    }

    @Test
    public void uncaughtExceptionSavesTasksAndLogsTheCrash() throws Exception {
        // Storage permissions are granted so that the crash log can be written to external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before the service is built, so it is the handler that the crash handler
        // passes the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            UploadService service = service("newtask_status", RAUploadManager.TaskStatus.TaskStatusStop.ordinal());
            service.uploadManager.addTask(task("pending.jpg"));
            SharedPreferences saved = app.getSharedPreferences("RA Image", Context.MODE_PRIVATE);
            // Clearing the saved list first means a non-empty task_list afterwards was written by
            // the crash path.
            saved.edit().clear().commit();

            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            // The uncaught exception is handled on the dying thread before it ends, so join
            // returns only after the handler has run.
            crashing.join();

            assertTrue(saved.getString("task_list", "").length() > 0);
            // The log sits under external storage in redant/pop and is named by today's date.
            File log = new File(Environment.getExternalStorageDirectory(),
                    "redant/pop/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains("DEVICE") && text.contains(Build.MODEL) && text.contains(app.getPackageName()));
            assertTrue(text.contains("java.lang.IllegalStateException: boom"));
            assertEquals(1, passedOn.size());
        } finally {
            // Resets the default handler so that later tests do not inherit it.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
