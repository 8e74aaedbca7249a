/*
 * Checks what Logger writes to files/logs under the app's files directory. It covers how a message
 * is formatted depending on its arguments and that a full main.log rolls over into main.1.log.
 */
package ca.dalvenia.teleporte;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ca.dalvenia.teleporte.service.utils.Logger;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest extends AppTestSupport {

    private static String read(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/" + name);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void formatsOnlyWithArgumentsAndNeverThrows() throws IOException {
        // With no arguments the message is written as is, so the lone percent sign is not parsed
        // as a format.
        Logger.info(this, "100% done");
        // One argument for two placeholders is logged as the raw text rather than throwing.
        Logger.warn("Tag", "%d locks and %s", 3);
        // An anonymous class is tagged by its binary name, and the long argument shows in brackets
        // before the formatted text.
        Logger.debug(new Object() { }, 4660L, "opened %s", "gate");

        String log = read("main.log");
        assertTrue(log.contains("I/LoggerTest: 100% done"));
        assertTrue(log.contains("W/Tag: %d locks and %s"));
        assertTrue(log.contains("D/ca.dalvenia.teleporte.LoggerTest$1: [4660] opened gate"));
    }

    @Test
    public void rollsOverIntoTheSecondFile() throws IOException {
        String line = "x".repeat(1000);
        // About 600,000 characters, which the test expects to be more than main.log holds, so
        // these lines end up in main.1.log and later ones in a new main.log.
        for (int i = 0; i < 600; i++)
            Logger.verbose(this, line);
        Logger.verbose(this, "after rollover");

        assertTrue(read("main.1.log").contains(line));
        assertTrue(read("main.log").contains("after rollover"));
    }
}
