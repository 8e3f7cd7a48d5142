/*
 * Before each test it builds a lower tree with a.txt, dir/sub and dir/b.txt, an empty upper tree
 * and a config database. It then starts OverlayFS on the mount directory and waits until the
 * kernel lists the mount. Each test acts only through the mount and checks the outcome in upper,
 * lower, the merged view and the database. Upper names win over lower ones, and deleting a lower
 * name hides it without touching lower. Writes copy a lower file up, and release drops an upper
 * copy equal to lower while keeping a changed mode in the config.
 */
package net.torveno.ofs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.torveno.ofs.config.Config;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives the filesystem jobs through a real FUSE mount, built as Main builds it.
 */
class OverlayFSTest {

    @TempDir
    Path tmp;
    Path upper;
    Path lower;
    Path mount;
    Path db;
    OverlayFS fs;

    @BeforeEach
    void mount() throws Exception {
        upper = Files.createDirectory(tmp.resolve("upper"));
        lower = Files.createDirectory(tmp.resolve("lower"));
        mount = Files.createDirectory(tmp.resolve("mount"));
        db = tmp.resolve("config.db");
        Files.writeString(lower.resolve("a.txt"), "lower a");
        Files.createDirectories(lower.resolve("dir/sub"));
        Files.writeString(lower.resolve("dir/b.txt"), "lower b");
        fs = new OverlayFS(upper, lower, mount, new Config(db));
        fs.start();
        // The mount is polled for rather than assumed to exist once start returns.
        await(() -> isMounted(mount));
    }

    @AfterEach
    void unmount() {
        fs.close();
    }

    //region Helpers
    static boolean isMounted(Path mount) {
        try {
            // Each line of /proc/mounts begins with the source and the mount point. Requiring the
            // space after the path keeps a longer path with the same prefix from matching.
            return Files.readAllLines(Path.of("/proc/mounts")).stream().anyMatch(e -> e.startsWith("/dev/fuse " + mount + " "));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * FUSE sends release after close() has returned, so its effects are polled for.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // This makes up to 100 checks, 50 ms apart, about 5 seconds in all. The final assert
        // checks once more, so a condition that becomes true during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }

    private List<String> list(Path dir) throws IOException {
        try (var stream = Files.list(dir)) {
            // Sorting makes the result independent of the order in which readdir returns entries.
            return stream.map(e -> e.getFileName().toString()).sorted().toList();
        }
    }
    //endregion Helpers

    @Test
    void statAndRead() throws Exception {
        assertEquals("lower a", Files.readString(mount.resolve("a.txt")));
        // A new name, so no cached attributes of the lower file stand in the way.
        Files.writeString(lower.resolve("c.txt"), "lower c");
        // The upper file shadows the lower one of the same name. Size 8 is the length of "upper
        // c!", not the 7 bytes of the lower text.
        Files.writeString(upper.resolve("c.txt"), "upper c!");
        assertEquals("upper c!", Files.readString(mount.resolve("c.txt")));
        assertEquals(8, Files.size(mount.resolve("c.txt")));

        // Deleting a name that exists only in lower hides it in the merged view, while the lower
        // file itself remains.
        Files.delete(mount.resolve("dir/b.txt"));
        assertThrows(NoSuchFileException.class, () -> Files.readString(mount.resolve("dir/b.txt")));
        assertTrue(Files.exists(lower.resolve("dir/b.txt")));
    }

    @Test
    void listsEachNameOnce() throws Exception {
        Files.writeString(upper.resolve("a.txt"), "upper a");
        Files.writeString(upper.resolve("u.txt"), "upper only");
        Files.writeString(lower.resolve("gone.txt"), "hidden");
        Files.delete(mount.resolve("gone.txt"));
        // a.txt exists in both layers yet is listed once, gone.txt is hidden, and dir comes from
        // lower only. The listing therefore merges both layers, drops duplicates and leaves out
        // hidden names.
        assertEquals(List.of("a.txt", "dir", "u.txt"), list(mount));
    }

    @Test
    void createClonesLowerParent() throws Exception {
        Path own = Files.createDirectory(lower.resolve("own"));
        Files.setPosixFilePermissions(own, PosixFilePermissions.fromString("rwxr-x---"));
        // Giving a file to another uid and gid needs privilege, so this test expects to run with
        // it.
        Files.setAttribute(own, "unix:uid", 1234);
        Files.setAttribute(own, "unix:gid", 5678);

        // The new file's parent exists only in lower, so the parent is first made in upper with
        // the lower directory's mode and owner, as the next asserts check.
        Files.writeString(mount.resolve("own/x"), "new");
        assertEquals("new", Files.readString(upper.resolve("own/x")));
        assertFalse(Files.exists(lower.resolve("own/x")));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(upper.resolve("own"))));
        assertEquals(1234, Files.getAttribute(upper.resolve("own"), "unix:uid"));
        assertEquals(5678, Files.getAttribute(upper.resolve("own"), "unix:gid"));

        // When the parent is missing from both layers, the create fails with ENOENT.
        assertThrows(NoSuchFileException.class, () -> Files.writeString(mount.resolve("nowhere/x"), "new"));
    }

    @Test
    void appendAndTruncateCopyUp() throws Exception {
        // Appending copies the whole lower file up and then appends: "lower a" plus " more" gives
        // "lower a more" in upper, and lower is unchanged.
        Files.writeString(mount.resolve("a.txt"), " more", StandardOpenOption.APPEND);
        assertEquals("lower a more", Files.readString(upper.resolve("a.txt")));
        assertEquals("lower a", Files.readString(lower.resolve("a.txt")));

        // A truncating write to a file in a lower-only directory also creates dir in upper before
        // writing the file there.
        Files.writeString(mount.resolve("dir/b.txt"), "new");
        assertEquals("new", Files.readString(upper.resolve("dir/b.txt")));
        assertEquals("lower b", Files.readString(lower.resolve("dir/b.txt")));

        // An upper name that no file can take gives an error, not a crash.
        Files.createSymbolicLink(upper.resolve("link"), tmp.resolve("none"));
        Files.writeString(lower.resolve("link"), "lower link");
        // The dangling upper link cannot be opened for writing, so the write fails. Reads still
        // reach the lower file, so the upper name does not hide it.
        assertThrows(IOException.class, () -> Files.writeString(mount.resolve("link"), "new"));
        assertEquals("lower link", Files.readString(mount.resolve("link")));
    }

    @Test
    void writeOnlyOpenCopiesUp() throws Exception {
        // WRITE without TRUNCATE_EXISTING overwrites in place. "NEW" replaces the first three
        // bytes of "lower a", giving "NEWer a", which shows the lower content was copied up before
        // the write.
        try (var ch = FileChannel.open(mount.resolve("a.txt"), StandardOpenOption.WRITE)) {
            ch.write(ByteBuffer.wrap("NEW".getBytes(UTF_8)));
        }
        assertEquals("lower a", Files.readString(lower.resolve("a.txt")));
        assertEquals("NEWer a", Files.readString(upper.resolve("a.txt")));
        assertEquals("NEWer a", Files.readString(mount.resolve("a.txt")));
    }

    @Test
    void deleteHidesLowerAndRemovesUpper() throws Exception {
        Files.writeString(upper.resolve("a.txt"), "upper a");
        // With the name in both layers, the delete removes the upper file and also hides the lower
        // one.
        Files.delete(mount.resolve("a.txt"));
        assertFalse(Files.exists(upper.resolve("a.txt")));
        assertTrue(Files.exists(lower.resolve("a.txt")));
        assertFalse(Files.exists(mount.resolve("a.txt")));
    }

    @Test
    void mkdir() throws Exception {
        Files.createDirectory(mount.resolve("new"));
        assertTrue(Files.isDirectory(upper.resolve("new")));

        Files.delete(mount.resolve("dir/b.txt"));
        Files.delete(mount.resolve("dir/sub"));
        Files.delete(mount.resolve("dir"));
        assertFalse(Files.exists(mount.resolve("dir")));
        Files.createDirectory(mount.resolve("dir"));
        // The recreated dir must not show lower's dir/b.txt or dir/sub, which still exist, so a
        // directory made on a hidden name starts empty.
        assertEquals(List.of(), list(mount.resolve("dir")));

        // A directory that already shows in the merged view gives EEXIST.
        assertThrows(FileAlreadyExistsException.class, () -> Files.createDirectory(mount.resolve("dir")));

        // The name of a deleted lower file.
        Files.delete(mount.resolve("a.txt"));
        Files.createDirectory(mount.resolve("a.txt"));
        assertTrue(Files.isDirectory(upper.resolve("a.txt")));
        assertEquals(List.of(), list(mount.resolve("a.txt")));
    }

    @Test
    void rmdir() throws Exception {
        Files.createDirectory(upper.resolve("up"));
        Files.delete(mount.resolve("up"));
        assertFalse(Files.exists(upper.resolve("up")));

        // dir still holds a visible lower child, so the removal gives ENOTEMPTY.
        assertThrows(DirectoryNotEmptyException.class, () -> Files.delete(mount.resolve("dir")));
        Files.delete(mount.resolve("dir/b.txt"));
        // dir/sub and dir now stand in both layers.
        Files.writeString(mount.resolve("dir/sub/n"), "n");
        Files.delete(mount.resolve("dir/sub/n"));
        Files.delete(mount.resolve("dir/sub"));
        Files.delete(mount.resolve("dir"));
        assertFalse(Files.exists(mount.resolve("dir")));
        assertTrue(Files.exists(lower.resolve("dir/b.txt")));
    }

    @Test
    void rename() throws Exception {
        Files.writeString(upper.resolve("u.txt"), "upper");
        Files.move(mount.resolve("u.txt"), mount.resolve("v.txt"));
        assertEquals("upper", Files.readString(upper.resolve("v.txt")));

        // Renaming a name found only in lower is refused with ENOSYS, and the exception text
        // carries that error's message.
        var ex = assertThrows(FileSystemException.class, () -> Files.move(mount.resolve("a.txt"), mount.resolve("b.txt")));
        assertTrue(ex.getMessage().contains("Function not implemented"), ex.getMessage());

        // An upper copy of a lower file leaves no lower file under the old name.
        Files.writeString(mount.resolve("a.txt"), " more", StandardOpenOption.APPEND);
        // After the append, a.txt exists in both layers. Moving it must also hide the lower a.txt,
        // or that file would show up again under the old name.
        Files.move(mount.resolve("a.txt"), mount.resolve("w.txt"));
        assertEquals("lower a more", Files.readString(mount.resolve("w.txt")));
        assertFalse(Files.exists(mount.resolve("a.txt")));
    }

    @Test
    void releaseDropsEqualUpperCopy() throws Exception {
        // Opening for writing and closing with no change leaves an upper copy equal to lower,
        // which release deletes. release arrives after close returns, hence the poll.
        Files.newByteChannel(mount.resolve("a.txt"), StandardOpenOption.READ, StandardOpenOption.WRITE).close();
        await(() -> !Files.exists(upper.resolve("a.txt")));

        Files.delete(mount.resolve("dir/b.txt"));
        var mode = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
        // The new file has lower's bytes, "lower b", but mode rw-------. Release drops the upper
        // copy because the content matches, and keeps the differing mode in the config.
        try (var ch = Files.newByteChannel(mount.resolve("dir/b.txt"), Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), mode)) {
            ch.write(ByteBuffer.wrap("lower b".getBytes(UTF_8)));
        }
        await(() -> !Files.exists(upper.resolve("dir/b.txt")));
        try (var config = new Config(db)) {
            // 0100600 is the regular-file type bits 0100000 plus permissions 0600.
            assertEquals(0100600, config.getMode(new FusePath("/dir/b.txt")));
        }
        // The merged view takes the mode from the config, while lower keeps its rw-r--r--.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(mount.resolve("dir/b.txt"))));
        assertEquals("lower b", Files.readString(mount.resolve("dir/b.txt")));
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(lower.resolve("dir/b.txt"))));

        // The same for a lower file with no row yet: a truncating write makes a new upper file.
        Files.writeString(lower.resolve("x.sh"), "lower x");
        Files.setPosixFilePermissions(lower.resolve("x.sh"), PosixFilePermissions.fromString("rwxr-xr-x"));
        // writeString truncates, so the content ends equal to lower's and the upper copy is
        // dropped, yet a row holding a mode is left for the name.
        Files.writeString(mount.resolve("x.sh"), "lower x");
        await(() -> !Files.exists(upper.resolve("x.sh")));
        try (var config = new Config(db)) {
            assertNotNull(config.getMode(new FusePath("/x.sh")));
        }
    }
}
