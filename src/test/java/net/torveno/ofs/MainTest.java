/*
 * Starts the program in a child JVM over temp upper, lower and mount directories, with lower
 * holding a.txt and b.txt, and captures its output in a log. The tests check the exit codes: 1 for
 * help, 2 for any missing directory, and 0 after an outside unmount. They also check that SIGTERM
 * unmounts the filesystem, and that a run killed outright leaves a stale mount which the next run
 * clears. Every run that gets as far as mounting shares the config file c.db, so a deletion made
 * in one run is still in force in the next.
 */
package net.torveno.ofs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static net.torveno.ofs.OverlayFSTest.await;
import static net.torveno.ofs.OverlayFSTest.isMounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the program as a user does, in a child java process, since main calls System.exit.
 */
class MainTest {

    @TempDir
    Path tmp;
    Path upper;
    Path lower;
    Path mount;
    Path log;
    Process proc;

    @BeforeEach
    void dirs() throws IOException {
        upper = Files.createDirectory(tmp.resolve("upper"));
        lower = Files.createDirectory(tmp.resolve("lower"));
        mount = Files.createDirectory(tmp.resolve("mount"));
        log = tmp.resolve("out.log");
        Files.writeString(lower.resolve("a.txt"), "a");
        Files.writeString(lower.resolve("b.txt"), "b");
    }

    @AfterEach
    void cleanup() throws Exception {
        // The child is killed and reaped first so nothing is still serving the mount. A forced
        // kill leaves the FUSE mount in place, so it is unmounted here to keep one test's mount
        // from outliving it.
        if (proc != null) proc.destroyForcibly().waitFor();
        if (isMounted(mount)) new ProcessBuilder("umount", mount.toString()).start().waitFor();
    }

    private Process run(String... args) throws IOException {
        // Using the test's own java binary and class path makes the child run the same build, and
        // the flag grants the native access that the foreign-memory calls need.
        var cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(List.of(args));
        // Output and errors both go to the log, which helpExitsOne reads. The process is kept in
        // proc so cleanup can kill it.
        return proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    private Process mount() throws Exception {
        run("--upper", upper.toString(), "--lower", lower.toString(), "--mount", mount.toString(), "--config", tmp.resolve("c.db").toString());
        // The mount counts as ready once lower's b.txt shows through it. await polls for up to
        // about 5 seconds.
        await(() -> Files.exists(mount.resolve("b.txt")));
        return proc;
    }

    private int exitCode(Process proc) throws InterruptedException {
        // The 20-second limit turns a hung child into a failure instead of a stalled build.
        assertTrue(proc.waitFor(20, TimeUnit.SECONDS), "still running");
        return proc.exitValue();
    }

    @Test
    void helpExitsOne() throws Exception {
        assertEquals(1, exitCode(run("--help")));
        assertTrue(Files.readString(log).contains("--upper"));
    }

    @Test
    void missingDirectoryExitsTwo() throws Exception {
        var missing = tmp.resolve("missing").toString();
        var db = tmp.resolve("c.db").toString();
        // Each run leaves exactly one of the three directories missing, and every case must exit
        // 2.
        assertEquals(2, exitCode(run("--upper", missing, "--lower", lower.toString(), "--mount", mount.toString(), "--config", db)));
        assertEquals(2, exitCode(run("--upper", upper.toString(), "--lower", missing, "--mount", mount.toString(), "--config", db)));
        assertEquals(2, exitCode(run("--upper", upper.toString(), "--lower", lower.toString(), "--mount", missing, "--config", db)));
    }

    @Test
    void mountsAndStopsOnSigterm() throws Exception {
        var proc = mount();
        try (var stream = Files.list(mount)) {
            assertEquals(List.of("a.txt", "b.txt"), stream.map(e -> e.getFileName().toString()).sorted().toList());
        }
        // destroy sends SIGTERM, so the program has a chance to unmount before it exits.
        proc.destroy();
        exitCode(proc);
        assertFalse(isMounted(mount));
    }

    @Test
    void killedRunIsClearedAndDeletionKept() throws Exception {
        var proc = mount();
        Files.delete(mount.resolve("a.txt"));
        // A forced kill is SIGKILL and allows no cleanup, so the mount is still listed afterwards.
        proc.destroyForcibly().waitFor();
        assertTrue(isMounted(mount));

        // This second run must first clear the stale mount. a.txt stays hidden because the
        // deletion was recorded in c.db, while lower's copy was never touched.
        mount();
        assertFalse(Files.exists(mount.resolve("a.txt")));
        assertTrue(Files.exists(lower.resolve("a.txt")));
    }

    @Test
    void outsideUnmountExitsZero() throws Exception {
        var proc = mount();
        // The program must notice the unmount and exit normally on its own.
        assertEquals(0, new ProcessBuilder("umount", mount.toString()).start().waitFor());
        assertEquals(0, exitCode(proc));
    }
}
