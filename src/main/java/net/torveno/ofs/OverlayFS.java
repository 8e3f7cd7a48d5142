package net.torveno.ofs;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandles;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import net.torveno.ofs.config.Config;
import net.torveno.ofs.fuse.FuseArgs;
import net.torveno.ofs.fuse.FuseFileInfo;
import net.torveno.ofs.fuse.FuseFillDir;
import net.torveno.ofs.fuse.FuseOperations;
import net.torveno.ofs.fuse.LibFuse;
import net.torveno.ofs.libc.NativeFiles;
import net.torveno.ofs.libc.Stat;
import net.torveno.quack.collection.FastStream;
import net.torveno.quack.io.ConsumingOutputStream;
import net.torveno.quack.util.HashUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.google.common.hash.Hashing.sha256;
import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.nio.file.StandardCopyOption.COPY_ATTRIBUTES;
import static net.torveno.ofs.libc.Errno.ERRNO;
import static net.torveno.ofs.libc.Errno.strerror;
import static net.torveno.ofs.libc.NativeFiles.O_APPEND;
import static net.torveno.ofs.libc.NativeFiles.O_CREAT;
import static net.torveno.ofs.libc.NativeFiles.O_RDONLY;
import static net.torveno.ofs.libc.NativeFiles.O_RDWR;
import static net.torveno.ofs.libc.NativeFiles.O_TRUNC;
import static net.torveno.ofs.libc.NativeFiles.O_WRONLY;
import static net.torveno.ofs.util.FunctionDescriptorParser.parse;

/**
 * Simple overlay filesystem backed by FUSE.
 */
public class OverlayFS extends Thread implements AutoCloseable {
    //region Statics
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The file handle handed to FUSE packs two descriptors. The upper descriptor sits in the high
     * 32 bits and the lower one in the low 32 bits, so an upper fd of 5 is stored as 0x5_00000000
     * and a lower fd of 7 is stored as 0x7.
     */
    private static final long LOWER_MASK = 0x00000000_FFFFFFFFL;
    private static final long UPPER_MASK = 0xFFFFFFFF_00000000L;
    //endregion Statics
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();
    protected static final Linker LINKER = Linker.nativeLinker();

    /**
     * A shared arena is needed because upcalls run on the FUSE thread, not the one that built this
     * object. The arena owns the upcall stubs and fuse args, so it must stay open until the loop
     * has stopped.
     */
    protected final Arena ARENA = Arena.ofShared();

    /**
     * Makes shutdown() run only once, however many times it is called.
     */
    private boolean shutdown = false;

    protected final Path upperDir;
    protected final Path lowerDir;
    protected final Path mountDir;
    protected final Config config;
    private final MemorySegment fuse;

    /**
     * Builds the FUSE handle but does not mount it. Mounting happens in run(), on this thread.
     */
    public OverlayFS(Path upperDir, Path lowerDir, Path mountDir, Config config) {
        setName("FUSE");
        setDaemon(false);
        this.upperDir = upperDir;
        this.lowerDir = lowerDir;
        this.mountDir = mountDir;
        this.config = config;
        FuseArgs fuseArgs = new FuseArgs(ARENA);
        MemorySegment argv = ARENA.allocate(ADDRESS, 4);
        argv.setAtIndex(ADDRESS, 0, ARENA.allocateFrom("fuse_overlayfs_java")); // argv[0]
        argv.setAtIndex(ADDRESS, 1, ARENA.allocateFrom("-f")); // argv[1]
        argv.setAtIndex(ADDRESS, 2, ARENA.allocateFrom("-s")); // argv[2]
        // The argv array is NULL-terminated, as C argv arrays are expected to be.
        argv.setAtIndex(ADDRESS, 3, MemorySegment.NULL);
        fuseArgs.argc(1);
        fuseArgs.argv(argv);
        fuseArgs.allocated(0);

        FuseOperations ops = new FuseOperations(ARENA);
        try {
            initFuseOps(ops);
        } catch (IllegalAccessException | NoSuchMethodException e) {
            throw new RuntimeException("Failed to reflect.", e);
        }

        // fuse_new returns NULL on failure. The ops struct size is passed so libfuse knows how
        // many callback slots the struct holds.
        fuse = LibFuse.fuse_new(fuseArgs.address(), ops.address(), FuseOperations.FUSE_OPERATIONS.byteSize(), MemorySegment.NULL);
        if (fuse.equals(MemorySegment.NULL)) {
            throw new RuntimeException("Failed to initialize FUSE.");
        }
    }

    public Path toLower(FusePath path) {
        return toLower(path.path());
    }

    public Path toLower(String path) {
        return file(lowerDir, path);
    }

    public Path toUpper(FusePath path) {
        return toUpper(path.path());
    }

    public Path toUpper(String path) {
        return file(upperDir, path);
    }

    public Path toMount(FusePath path) {
        return toMount(path.path());
    }

    public Path toMount(String path) {
        return file(mountDir, path);
    }

    /**
     * The leading "/" is stripped because resolving an absolute string would replace dir entirely.
     * For example, "/a/b" against upperDir gives upperDir/a/b.
     */
    public Path file(Path dir, String path) {
        // FUSE paths are always absolute from the mount root.
        assert path.startsWith("/");
        return dir.resolve(path.substring(1));
    }

    @Override
    public void run() {
        LOGGER.info("Starting OverlayFS.");
        // A mount failure throws on this thread and ends it before the loop starts.
        if (LibFuse.fuse_mount(fuse, mountDir.toAbsolutePath().toString()) != 0) {
            throw new RuntimeException("Failed to mount fuse fs.");
        }
        // Blocks until fuse_exit is called or the filesystem is unmounted.
        LibFuse.fuse_loop(fuse);
        LOGGER.info("Exiting loop.");
        LOGGER.info("Cleaning up..");
        LibFuse.fuse_unmount(fuse);
        LibFuse.fuse_destroy(fuse);
        LOGGER.info("Bye.");
    }

    public void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutdown event received.");
            shutdown();
            LogManager.shutdown(); // Ensure log messages are flushed before the JVM exits.
        }));
    }

    /**
     * Must not be called from the FUSE thread itself, because join() waits for that thread to
     * finish.
     */
    public void shutdown() {
        // Once run() has ended, the fuse handle is destroyed and the mount is gone.
        if (shutdown || !isAlive()) {
            return;
        }
        shutdown = true;
        LOGGER.info("Shutting down.");
        LibFuse.fuse_exit(fuse);
        // Run the unmount command, then wait.
        try {
            LOGGER.info("Unmounting.");
            new ProcessBuilder("umount", mountDir.toAbsolutePath().toString())
                    .start()
                    .waitFor();
        } catch (IOException | InterruptedException ex) {
            LOGGER.warn("Failed to start and wait for unmount.", ex);
        }
        try {
            // Waits for run() to finish unmounting and destroying the fuse handle.
            join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected void initFuseOps(FuseOperations ops) throws NoSuchMethodException, IllegalAccessException {
        var clazz = OverlayFS.class;
        ops.getattr(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("getattr", MemorySegment.class, MemorySegment.class, MemorySegment.class))
                        .bindTo(this),
                parse("(PPP)I"),
                ARENA
        ));
        ops.mkdir(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("mkdir", MemorySegment.class, int.class))
                        .bindTo(this),
                parse("(PI)I"),
                ARENA
        ));
        ops.rmdir(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("rmdir", MemorySegment.class))
                        .bindTo(this),
                parse("(P)I"),
                ARENA
        ));
        ops.rename(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("rename", MemorySegment.class, MemorySegment.class, int.class))
                        .bindTo(this),
                parse("(PPI)I"),
                ARENA
        ));
        ops.unlink(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("unlink", MemorySegment.class))
                        .bindTo(this),
                parse("(P)I"),
                ARENA
        ));
        ops.open(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("open", MemorySegment.class, MemorySegment.class))
                        .bindTo(this),
                parse("(PP)I"),
                ARENA
        ));
        ops.read(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("read", MemorySegment.class, MemorySegment.class, long.class, long.class, MemorySegment.class))
                        .bindTo(this),
                parse("(PPJJP)I"),
                ARENA
        ));
        ops.write(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("write", MemorySegment.class, MemorySegment.class, long.class, long.class, MemorySegment.class))
                        .bindTo(this),
                parse("(PPJJP)I"),
                ARENA
        ));
        ops.release(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("release", MemorySegment.class, MemorySegment.class))
                        .bindTo(this),
                parse("(PP)I"),
                ARENA
        ));
        ops.readdir(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("readdir", MemorySegment.class, MemorySegment.class, MemorySegment.class, long.class, MemorySegment.class, int.class))
                        .bindTo(this),
                parse("(PPPJPI)I"),
                ARENA
        ));
        ops.create(LINKER.upcallStub(
                LOOKUP.unreflect(clazz.getDeclaredMethod("create", MemorySegment.class, int.class, MemorySegment.class))
                        .bindTo(this),
                parse("(PIP)I"),
                ARENA
        ));
    }

    //region Fuse Calls

    private int getattr(MemorySegment path_, MemorySegment statp, MemorySegment fi) {
        // FUSE callbacks return 0 or a byte count on success and a negated errno on failure.
        FusePath path = new FusePath(path_);
        LOGGER.trace("getattr: {}", path);
        var stat = new Stat(statp);

        // A file in upper shadows lower completely, including any hidden state for that path.
        Path upper = toUpper(path);
        if (NativeFiles.stat(upper, statp) == 0) { // If we exist in the upper directory, load from there.
            return 0;
        }

        // Upper is missing here, so a hidden lower entry means the path does not exist.
        if (!config.isLowerVisible(path)) {
            return -2; // ENOENT, the file has been deleted.
        }
        Path lower = toLower(path);
        int ret = NativeFiles.stat(lower, statp);
        // Only lower results pass through config.restoreToStat. Upper results return before this
        // point.
        config.restoreToStat(path, stat);

        return ret != 0 ? -ERRNO.get() : 0;
    }

    private int mkdir(MemorySegment path_, int mode) {
        FusePath path = new FusePath(path_);
        LOGGER.debug("mkdir: {}", path);
        Path lower = toLower(path);
        Path upper = toUpper(path);

        // Upper is checked first, so an upper directory always wins over lower state.
        if (Files.exists(upper)) {
            return -17;// EEXIST
        }

        if (Files.isDirectory(lower)) {//If upper doesn't exist but lower does, we are attempting to mkdir a deleted lower directory.
            if (config.isLowerVisible(path)) {
                return -17;// EEXIST
            }
            // Children are re-hidden before the parent becomes visible. Otherwise, recreating a
            // deleted lower directory would bring its deleted contents back.
            try (var stream = Files.list(lower)) {
                for (Path file : FastStream.of(stream)) {
                    if (config.isLowerVisible(path.resolve(file.getFileName()))) {
                        LOGGER.fatal("Invariant violation: Children were not deleted in config prior to deleting parent.");
                        config.setLowerVisible(path.resolve(file.getFileName()), file, false);
                    }
                }
            } catch (IOException ex) {
                LOGGER.fatal("Failed to iterate lower.", ex);
                return -12; // ENOMEM
            }
            //Set the visibility of the lower dir.
            config.setLowerVisible(path, lower, true);
            return 0;
        }

        // When no lower parent exists either, the native mkdir below fails and its errno is
        // returned.
        if (!Files.exists(upper.getParent())) {
            //upperDir parent doesn't exist, try to copy in the lower parent.
            if (Files.exists(lower.getParent())) {//Only possible when there is a lower template for the parent.
                int ret = makeUpperDir(upper.getParent(), lower.getParent());
                if (ret != 0) {
                    return ret;
                }
            }
        }

        int ret = NativeFiles.mkdir(upper, mode);
        return ret == -1 ? -ERRNO.get() : 0;
    }

    private int unlink(MemorySegment path_) {
        FusePath path = new FusePath(path_);
        LOGGER.debug("Delete file: {}", path);

        // The lower copy is hidden before the upper one is removed, so the path never falls back
        // to the lower file. The call returns 0 even when neither copy exists.
        Path lower = toLower(path);
        if (Files.exists(lower)) {
            config.setLowerVisible(path, lower, false);
        }
        Path upper = toUpper(path);
        if (Files.exists(upper)) {
            int ret = NativeFiles.unlink(upper);
            if (ret == -1) return -ERRNO.get();
        }
        return 0;
    }

    private int rmdir(MemorySegment path_) {
        FusePath path = new FusePath(path_);
        LOGGER.debug("rmdir: {}", path);
        Path upper = toUpper(path);
        Path lower = toLower(path);
        // An upper directory is removed natively, so it must already be empty. A lower directory
        // under it is then hidden as well.
        if (Files.exists(upper)) {//Just delete if it exists.
            int ret = NativeFiles.rmdir(upper);
            if (ret == -1)
                return -ERRNO.get();
            if (!Files.isDirectory(lower)) return 0;
        }
        // We need to check that all the items in the lower directory are hidden.
        if (Files.exists(lower)) {
            // A lower directory counts as empty only when every child is hidden in the config.
            try (Stream<Path> files = Files.list(lower)) {
                if (FastStream.of(files).anyMatch(e -> config.isLowerVisible(path.resolve(e.getFileName())))) {
                    return -39; // ENOTEMPTY
                }
                config.setLowerVisible(path, lower, false);
                return 0;
            } catch (IOException ex) {
                LOGGER.error("Failed to set visibility of lower directory.", ex);
                return -12; // ENOMEM
            }
        }
        return -2; // ENOENT
    }

    private int rename(MemorySegment from_, MemorySegment to_, int flags) {
        FusePath from = new FusePath(from_);
        FusePath to = new FusePath(to_);
        LOGGER.debug("Rename {} to {}", from, to);

        // Only a plain rename with flags 0 is supported. Any rename2 flag gets ENOSYS.
        if (flags != 0) {
            LOGGER.warn(" Rename with flags 0x{} currently not implemented.", Integer.toHexString(flags));
            return -38; // ENOSYS
        }
        // The rename is carried out entirely inside upper, so the target's parent must already
        // exist in upper.
        if (Files.exists(toUpper(from))) {
            int ret = NativeFiles.rename(toUpper(from), toUpper(to));
            if (ret == -1) return -ERRNO.get();
            // The lower copy would show again under the old name.
            if (Files.exists(toLower(from))) config.setLowerVisible(from, toLower(from), false);
            return 0;
        }
        LOGGER.warn(" Rename of lower file not implemented.");
        return -38; // ENOSYS
    }

    /**
     * Called on file open operations.
     * <p>
     * Files opened for writing are copied into the upper directory first.
     *
     * @param path_ the path of the file.
     * @param fi_   The fuse_file_info.
     * @return the result.
     */
    private int open(MemorySegment path_, MemorySegment fi_) {
        FusePath path = new FusePath(path_);
        FuseFileInfo fi = new FuseFileInfo(fi_);
        LOGGER.debug("open: {}", path);
        Path upper = toUpper(path);
        Path lower = toLower(path);
        boolean upperExists = Files.exists(upper);
        boolean lowerExists = Files.exists(lower);

        boolean rw = (fi.flags() & (O_WRONLY | O_RDWR)) != 0;
        boolean append = (fi.flags() & O_APPEND) != 0;
        boolean truncate = (fi.flags() & O_TRUNC) != 0;

        // This copy-up happens before any descriptor is opened, so write-capable opens always land
        // on the upper file.
        if (!upperExists && (rw || append || truncate)) {//If the file doesn't exist in upper and we want to write, we need to put the file in upper.
            // The flag is set so the descriptor logic below treats the new copy as existing.
            upperExists = true;
            makeUpperDir(upper.getParent(), lower.getParent());
            if (truncate) {//O_TRUNC requested, don't copy lower file. Create empty upperDir file.
                try {
                    Files.createFile(upper);
                } catch (IOException ex) {
                    LOGGER.error("Failed to create upper file.", ex);
                    return -12; // ENOMEM
                }
            } else {
                int ret = copyToUpper(upper, lower);
                if (ret != 0) {
                    return ret;
                }
            }
        }

        long fd;// Upper descriptors are stored in the high 32 bits, lower descriptors in the low 32 bits.
        // Whenever an upper file exists, the lower file is never opened, and the low 32 bits stay
        // zero.
        if (upperExists) {// We want to throw away the lower file descriptor in this case.
            fd = NativeFiles.open(upper, fi.flags());
            if (fd == -1) {
                return -ERRNO.get();
            }
            fd <<= 32;// Make room for the lower descriptor.
        } else if (lowerExists) {
            fd = NativeFiles.open(lower, fi.flags() | O_RDONLY);
            if (fd == -1) {
                return -ERRNO.get();
            }
        } else {
            return -2;// ENOENT, file does not exist.
        }
        LOGGER.debug("Opened: {} 0x{}", path, Long.toHexString(fd));
        // read, write and release recover the descriptor from this packed value.
        fi.fh(fd);
        return 0;
    }

    private int read(MemorySegment path, MemorySegment buf, long size, long offset, MemorySegment fi_) {
        FuseFileInfo fi = new FuseFileInfo(fi_);

        LOGGER.trace("read: {} 0x{}", () -> new FusePath(path), () -> Long.toHexString(fi.fh()));
        // pread returns a byte count or -1. The count is narrowed to int because FUSE returns the
        // size read as an int.
        int ret = (int) NativeFiles.pread(getActiveFH(fi.fh()), buf, size, offset);
        if (ret == -1) return -ERRNO.get();
        return ret;
    }

    private int write(MemorySegment path, MemorySegment buf, long size, long offset, MemorySegment fi_) {
        FuseFileInfo fi = new FuseFileInfo(fi_);
        LOGGER.trace("write: {} 0x{}", () -> new FusePath(path), () -> Long.toHexString(fi.fh()));

        // Writes go to whichever descriptor open() selected. A file opened for writing already
        // lives in upper.
        int ret = (int) NativeFiles.pwrite(getActiveFH(fi.fh()), buf, size, offset);
        if (ret == -1) return -ERRNO.get();
        return ret;
    }

    /**
     * Called when the last file descriptor for path is closed.
     * If an upper file is identical to its lower file, the upper copy is removed.
     *
     * @param path_ path the path of the file.
     * @param fi_   the fuse_file_info
     * @return the result.
     */
    private int release(MemorySegment path_, MemorySegment fi_) {
        FusePath path = new FusePath(path_);
        LOGGER.debug("release: {}", path);

        FuseFileInfo fi = new FuseFileInfo(fi_);
        // Only the active descriptor is closed, since open() and create() store just one.
        int ret = NativeFiles.close(getActiveFH(fi.fh()));
        if (ret == -1) return -ERRNO.get();
        // We can do change checking, only in the event of an upper file existing AND a lower file existing.
        if ((fi.fh() & UPPER_MASK) != 0 && Files.exists(toLower(path))) {
            LOGGER.debug(" checking for changes.");
            Path lower = toLower(path);
            Path upper = toUpper(path);
            if (areFilesEqual(lower, upper)) {
                LOGGER.debug(" Files are equal. Restoring lower file.");
                // File sizes (bytes) and hashes are equal. Unlink the upper file and make the lower file visible again.
                try (var arena = Arena.ofConfined()) {
                    // The upper file's attributes are saved into the config before it is unlinked,
                    // because they are lost afterwards.
                    var stat = new Stat(arena);
                    ret = NativeFiles.stat(upper, stat.address());
                    if (ret == -1) {
                        LOGGER.error(" Failed to stat upper file. {}", strerror(ERRNO.get()));
                    } else {
                        config.copyFromStat(path, lower, stat);
                    }
                }
                // Lower is made visible before upper is removed, so the path stays resolvable the
                // whole time.
                config.setLowerVisible(path, lower, true);
                ret = NativeFiles.unlink(upper);
                if (ret == -1) {
                    LOGGER.error(" Failed to delete upper {}", strerror(ERRNO.get()));
                }
            }
        }
        // Failures in change checking are only logged. The close itself has already succeeded.
        return 0;
    }

    private int readdir(MemorySegment path_, MemorySegment buf, MemorySegment filler_, long offset, MemorySegment fi, int flags) {
        FusePath path = new FusePath(path_);
        LOGGER.trace("readdir: {}", path);
        FuseFillDir filler = FuseFillDir.of(filler_);

        // Push the . and .. directories to the buffer.
        if (filler.fill(buf, ".", MemorySegment.NULL, offset, 0) != 0) return -12; // ENOMEM
        if (filler.fill(buf, "..", MemorySegment.NULL, offset, 0) != 0) return -12; // ENOMEM

        // The fill calls pass a NULL stat and reuse the incoming offset for every entry, so the
        // whole listing is pushed in one call.
        Path upper = toUpper(path);
        Path lower = toLower(path);

        DirectoryStream<Path> upperStream = null;
        DirectoryStream<Path> lowerStream = null;
        try {
            FastStream<Path> itr = FastStream.of();
            int i = 0;
            //If upper exists and is a directory we want to include it.
            if (Files.exists(upper) && Files.isDirectory(upper)) {
                itr = itr.concat(upperStream = Files.newDirectoryStream(upper));
                i++;
            }
            //If lower exists and is a directory we want to include it. Only if we can see the file.
            if (Files.exists(lower) && Files.isDirectory(lower)) {
                itr = itr.concat(FastStream.of(lowerStream = Files.newDirectoryStream(lower))
                        .filter(e -> config.isLowerVisible(new FusePath("/" + lowerDir.relativize(e)))));
                i++;
            }
            FastStream<String> names = itr.map(e -> e.getFileName().toString());
            // Names that appear in both layers are listed once. Sorting happens only in this case.
            if (i == 2) {//Both directories were listed, remove duplicate names.
                names = names.distinct().sorted();
            }
            for (String name : names.toArray(new String[0])) {
                if (filler.fill(buf, name, MemorySegment.NULL, offset, 0) != 0) {
                    return -12;// ENOMEM
                }
            }
        } catch (Throwable ex) {
            LOGGER.error("Error iterating directories {}", path, ex);
            return -12; // ENOMEM
        } finally {
            // Both streams are closed here because they were opened outside try-with-resources
            // inside the concat chain.
            Utils.closeQuietly(upperStream);
            Utils.closeQuietly(lowerStream);
        }
        return 0;
    }

    private int create(MemorySegment path_, int mode_t, MemorySegment fi_) {
        FusePath path = new FusePath(path_);
        FuseFileInfo fi = new FuseFileInfo(fi_);
        LOGGER.debug("create: {}", path);

        Path upper = toUpper(path);
        // A new file always goes to upper. The parent is cloned from lower first so the directory
        // keeps its attributes.
        if (!Files.exists(upper.getParent())) {//The parent directory doesn't exist in upperDir, check lowerDir. and Clone the lower parent into the upper.
            Path lower = toLower(path);
            if (Files.notExists(lower.getParent())) {//If lower doesn't exist, then we can't clone it to the upperDir.
                return -2; // ENOENT
            }
            makeUpperDir(upper.getParent(), lower.getParent());
        }
        long fd = NativeFiles.open(upper, O_CREAT | O_RDWR | O_TRUNC, mode_t);
        if (fd == -1) {
            return -ERRNO.get();
        }

        // A lower descriptor of 0 leaves the low bits empty, so getActiveFH picks the upper
        // descriptor.
        fi.fh(fd << 32);//Keep the bottom of the descriptor empty for the lowerDir descriptor.
        return 0;
    }

    //endregion Fuse Calls

    //region Utils

    /**
     * Returns the file descriptor for the active channel, either lower, or upper.
     *
     * @param fh the fuse_file_info fh.
     * @return the active file descriptor.
     */
    private static int getActiveFH(long fh) {
        // Any high bit set means an upper descriptor is present, and it takes precedence.
        if ((fh & UPPER_MASK) != 0) {
            return (int) ((fh & UPPER_MASK) >>> 32);
        } else {
            return (int) (fh & LOWER_MASK);
        }
    }

    /**
     * Creates a directory in the upper directory with the lower attributes from the file that already exists in the lower directory.
     *
     * @param upper The directory to create in the upperDir.
     * @param lower the directory in the lowerDir that serves as the template for the upperDir directory.
     * @return Return code.
     */
    private int makeUpperDir(Path upper, Path lower) {
        LOGGER.debug("Creating upper directory {} from lower template {}", upper, lower);
        // Returns 0 when the directory already exists, without changing its attributes.
        if (Files.exists(upper)) return 0;
        if (Files.notExists(upper.getParent())) {//Make the parent dir.
            int ret = makeUpperDir(upper.getParent(), lower.getParent());
            if (ret != 0) return ret;
        }

        return copyAttributes(lower, upper, stat -> {
            int ret = NativeFiles.mkdir(upper, stat.st_mode());
            if (ret != 0) {
                LOGGER.debug(" Failed to make upper dir. {}", strerror(ERRNO.get()));
                return -ERRNO.get();
            }
            return 0;
        });
    }

    /**
     * Stats lower, lets make create the upper entry with lower's mode, and then aligns owner, mode
     * and timestamps. Returns 0 or a negated errno. The upper entry is left in place if a later
     * step fails.
     */
    private int copyAttributes(Path lower, Path upper, ToIntFunction<Stat> make) {
        int ret;
        try (var arena = Arena.ofConfined()) {
            var lStat = new Stat(arena);
            ret = NativeFiles.stat(lower, lStat.address());
            if (ret != 0) {
                LOGGER.debug(" Failed to stat lower. {}", strerror(ERRNO.get()));
                return -ERRNO.get();
            }
            // Create the upper file.
            ret = make.applyAsInt(lStat);
            if (ret != 0) return ret;

            var uStat = new Stat(arena);
            ret = NativeFiles.stat(upper, uStat.address());
            if (ret != 0) {
                LOGGER.debug(" Failed to stat upper. {}", strerror(ERRNO.get()));
                return -ERRNO.get();
            }
            //Update all permissions on upperDir dir.
            int fd = NativeFiles.open(upper, O_RDONLY);
            if (fd == -1) return -ERRNO.get();
            try {
                // Owner and mode are changed only when they differ, which avoids unneeded calls
                // that may need privileges.
                if (uStat.st_uid() != lStat.st_uid() || uStat.st_gid() != lStat.st_gid()) {
                    ret = NativeFiles.fchown(fd, lStat.st_uid(), lStat.st_gid());
                    if (ret != 0) {
                        LOGGER.debug(" Failed to chown upper. {}", strerror(ERRNO.get()));
                        debugListDirectory(upper);
                        return -ERRNO.get();
                    }
                }
                if (uStat.st_mode() != lStat.st_mode()) {
                    ret = NativeFiles.fchmod(fd, lStat.st_mode());
                    if (ret != 0) {
                        LOGGER.debug(" Failed to chmod upper. {}", strerror(ERRNO.get()));
                        debugListDirectory(upper);
                        return -ERRNO.get();
                    }
                }
                //Update the timestamps the same as the source timestamps.
                ret = NativeFiles.futimens(fd, lStat.st_atim(), lStat.st_mtim());
                if (ret != 0) {
                    LOGGER.debug(" Failed to futimens upper. {}", strerror(ERRNO.get()));
                    debugListDirectory(upper);
                    return -ERRNO.get();
                }
            } finally {
                // Closed on every path, including early error returns.
                NativeFiles.close(fd);
            }
        }
        return 0;
    }

    protected int copyToUpper(Path upper, Path lower) {
        LOGGER.debug("Copying file {} to upper directory {}.", lower, upper);
        // The upper parent chain must exist before Files.copy can create the file.
        int ret = makeUpperDir(upper.getParent(), lower.getParent());
        if (ret != 0) {
            return ret;
        }
        //Copy the file into the upperDir directory.
        try {
            // COPY_ATTRIBUTES keeps lower's timestamps and permissions on the copy.
            Files.copy(lower, upper, COPY_ATTRIBUTES);
            return 0;
        } catch (IOException ex) {
            LOGGER.error("Failed to copy file to upper directory.", ex);
            // Any copy failure is reported to FUSE as ENOMEM.
            return -12; // ENOMEM
        }
    }

    /**
     * Returns true if the files at paths {@code a}, and {@code b} are equal.
     *
     * @param a the path.
     * @param b the other path.
     * @return true if both files have the same size and SHA-256 hash.
     */
    private boolean areFilesEqual(Path a, Path b) {
        try {
            // Comparing sizes first avoids hashing files that cannot match.
            if (Files.size(a) != Files.size(b)) return false;
            HashCode aHash = HashUtils.hash(sha256(), a);
            HashCode bHash = HashUtils.hash(sha256(), b);
            return aHash.equals(bHash);
        } catch (IOException ex) {
            LOGGER.error("Failed to check file equality.", ex);
            // When equality cannot be checked, the files are treated as different and the upper
            // copy is kept.
            return false;
        }
    }

    /**
     * Logs a directory listing when debug logging is enabled. Slow, but useful for permission errors.
     *
     * @param dir the Dir
     */
    private static void debugListDirectory(Path dir) {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        try {
            Process proc = new ProcessBuilder("ls", "-alh", dir.toAbsolutePath().toString())
                    .redirectErrorStream(true)
                    .start();

            // Blocking is acceptable here, this is a debug only action.
            proc.getInputStream().transferTo(new ConsumingOutputStream(LOGGER::debug));
            // This waits for ls to exit after its output has been drained.
            proc.waitFor();
        } catch (Throwable ex) {
            LOGGER.error("Failed to debug print directory.", ex);
        }
    }

    @Override
    public void close() {
        // Must run before ARENA.close(), because the loop still calls upcall stubs that live in
        // the arena.
        shutdown();
        ARENA.close();
        config.close();
    }
//endregion Utils
}
