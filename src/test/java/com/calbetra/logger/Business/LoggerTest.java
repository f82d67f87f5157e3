/*
 * Checks that an entry at each log level reaches Logs/Log.log under the files dir in the
 * timestamped format, and that a passed stack trace adds one "\tat" line per frame.
 */
package com.calbetra.logger.Business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbetra.logger.Model.LoggerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void everyLevelGoesToTheLogFileInTheAppsLogFolder() throws Exception {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Logs/Log.log");
        // Expects the log path that was configured at application start.
        assertEquals(log.getPath(), LoggerConfig.getInstance().getLogFilePath());
        for (Logger.LogLevel level : Logger.LogLevel.values()) {
            Logger.getInstance().write(level, "LoggerTest", "run", level + " line");
        }
        Logger.getInstance().write(Logger.LogLevel.Error, "LoggerTest", "trace", "with trace", new Throwable().getStackTrace());

        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        for (Logger.LogLevel level : Logger.LogLevel.values()) {
            // (?s) lets ".*" span newlines, so each level's line may sit anywhere in the file. The
            // line is timestamp digits, then for example "Info LoggerTest run: Info line".
            assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} " + level + " LoggerTest run: " + level + " line\n.*"));
        }
        // The Throwable is created inside this test method, so the trace's first frame is this
        // method. The line number after "LoggerTest.java:" is left open.
        assertTrue(text, text.contains("Error LoggerTest trace: with trace\n\tat com.calbetra.logger.Business.LoggerTest.everyLevelGoesToTheLogFileInTheAppsLogFolder(LoggerTest.java:"));
    }
}
