/*
 * Runs Config against a fresh database file in a temp directory, with one lower file f.txt holding
 * "lower" at mode rw-r--r--. The tests show that a row lives only while it hides a lower file or
 * holds a mode. Showing a file that has no mode deletes its row, and setting a mode where no row
 * exists stores nothing.
 */
package net.torveno.ofs.config;

import java.lang.foreign.Arena;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import net.torveno.ofs.FusePath;
import net.torveno.ofs.libc.Stat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {

    private static final FusePath PATH = new FusePath("/f.txt");

    @TempDir
    Path tmp;
    Path lowerFile;
    Config config;

    @BeforeEach
    void open() throws Exception {
        lowerFile = Files.writeString(tmp.resolve("f.txt"), "lower");
        // Fixing the mode makes the comparisons below independent of the umask.
        Files.setPosixFilePermissions(lowerFile, PosixFilePermissions.fromString("rw-r--r--"));
        config = new Config(tmp.resolve("c.db"));
    }

    @AfterEach
    void close() {
        config.close();
    }

    @Test
    void hideAndShow() {
        assertTrue(config.isLowerVisible(PATH));
        config.setLowerVisible(PATH, lowerFile, false);
        assertFalse(config.isLowerVisible(PATH));
        var entry = config.getAllEntries().getFirst();
        // The row records the lower file's size, the 5 bytes of "lower", and its hash.
        assertEquals(5, entry.length());
        assertNotNull(entry.hash());

        config.setLowerVisible(PATH, lowerFile, true);
        assertTrue(config.isLowerVisible(PATH));
        assertEquals(0, config.getAllEntries().size());
    }

    @Test
    void setModeWithoutRowStoresNothing() {
        config.setMode(PATH, 0100600);
        assertNull(config.getMode(PATH));
        assertEquals(0, config.getAllEntries().size());
    }

    @Test
    void copyFromStatKeepsOnlyADifferentMode() {
        config.setLowerVisible(PATH, lowerFile, false);
        try (var arena = Arena.ofConfined()) {
            var stat = new Stat(arena);
            // 0100600 is a regular file with rw-------, which differs from the lower 0100644, so
            // it is stored.
            stat.st_mode(0100600);
            config.copyFromStat(PATH, lowerFile, stat);
            assertEquals(0100600, config.getMode(PATH));

            // A shown entry is kept while it holds a mode.
            config.setLowerVisible(PATH, lowerFile, true);
            var restored = new Stat(arena);
            // restoreToStat writes the stored mode back into a Stat.
            config.restoreToStat(PATH, restored);
            assertEquals(0100600, restored.st_mode());

            // 0100644 equals the lower file's mode, so the mode is dropped. With the file also
            // shown, nothing keeps the row, and it is deleted.
            stat.st_mode(0100644);
            config.copyFromStat(PATH, lowerFile, stat);
            assertNull(config.getMode(PATH));
            assertEquals(0, config.getAllEntries().size());
        }
    }

    @Test
    void rowsSurviveReopening() {
        config.setLowerVisible(PATH, lowerFile, false);
        // Closing and reopening the same file shows that rows persist.
        config.close();
        config = new Config(tmp.resolve("c.db"));
        assertFalse(config.isLowerVisible(PATH));
    }
}
