/*
 * Checks dbgUtil.fileLog against the redant/pop folder on external storage. With storage
 * permissions it appends to a log named by today's date and removes logs over a month old; without
 * them it creates nothing.
 */
package com.dalviria.redant.rautils.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class dbgUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(Environment.getExternalStorageDirectory(), "redant/pop");

    @Test
    public void fileLogAppendsToTodaysLogAndDropsLogsOverAMonthOld() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        dir.mkdirs();
        // One log long past the limit and one from yesterday, inside it, so only the first must be
        // deleted.
        File old = new File(dir, "2000-01-01.log");
        File yesterday = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)) + ".log");
        assertTrue(old.createNewFile() && yesterday.createNewFile());

        dbgUtil.fileLog(app, "first");
        dbgUtil.fileLog(app, "second");

        assertFalse(old.exists());
        assertTrue(yesterday.exists());
        File today = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        String text = new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
        // Each entry is a timestamp, three spaces, the message and a newline, followed by one more
        // line break.
        assertTrue(text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d   first\n\\R.*   second\n\\R"));
    }

    @Test
    public void fileLogWritesNothingWithoutStoragePermissions() {
        // Without granted permissions not even the folder may be created.
        dbgUtil.fileLog(app, "dropped");
        assertFalse(dir.exists());
    }
}
