/*
 * Checks the service's file logging. Creating KeepAliveService must write to a file named for
 * today's date under AppLog/<package>.service on external storage and delete log files past the
 * kept age. An uncaught exception must be written there and still reach the handler that was
 * installed before. The directory and today's file name are built here the way the test expects
 * the service to build them.
 */
package com.pelrevex.plugin.speaker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.text.format.DateFormat;

import com.pelrevex.plugin.speaker.service.KeepAliveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final File dir = new File(new File(Environment.getExternalStorageDirectory(), "AppLog"), RuntimeEnvironment.getApplication().getPackageName() + ".service");
    private final File today = new File(dir, DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()) + ".log");

    @Test
    public void serviceLogsToTodaysFileAndPurgesExpiredOnes() throws Exception {
        // 101 days back must be deleted and 99 kept, so the limit lies between them. The L keeps
        // the product in long, since 101 × 86,400,000 overflows an int.
        File expired = new File(dir, DateFormat.format("yyyy-MM-dd", System.currentTimeMillis() - 101 * 24 * 3600 * 1000L) + ".log");
        File kept = new File(dir, DateFormat.format("yyyy-MM-dd", System.currentTimeMillis() - 99 * 24 * 3600 * 1000L) + ".log");
        // All three must be newly created, so the check runs against a fresh directory.
        assertTrue(dir.mkdirs() && expired.createNewFile() && kept.createNewFile());

        Robolectric.buildService(KeepAliveService.class).create();

        assertTrue(read().contains("KeepAliveService onCreate:"));
        assertFalse(expired.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void uncaughtExceptionIsLoggedThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        // Stands in for the handler the service should pass exceptions on to; creating the service
        // installs its own handler, which the next lines read back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        try {
            Robolectric.buildService(KeepAliveService.class).create();
            RuntimeException crash = new RuntimeException("崩溃了");
            // Calls the handler now installed, the service's, directly on this thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, passedOn[0]);
            assertTrue(read().contains("java.lang.RuntimeException: 崩溃了"));
        } finally {
            // The default handler is process-wide, so it is restored for the tests that follow.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
    }
}
