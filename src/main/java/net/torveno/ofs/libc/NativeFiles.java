/*
 * Exposes libc file-system calls as static Java methods that take a Path or file descriptor and
 * return the raw C result unchanged. Each method opens a confined arena, allocates the errno
 * capture struct and any NUL-terminated UTF-8 path strings in it, invokes a prebuilt downcall
 * handle, and copies the captured errno into Errno.ERRNO before the arena frees that memory. A
 * failing C call is not thrown: callers check for a -1 return and then read Errno.ERRNO. Only a
 * Throwable from the invocation itself is wrapped in a RuntimeException.
 */
package net.torveno.ofs.libc;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.nio.file.Path;

public class NativeFiles extends LibC {

    /**
     * The low two bits pick the access mode (0, 1 or 2); the rest are bits to OR in, e.g. O_WRONLY
     * | O_CREAT | O_TRUNC = 1 | 64 | 512 = 577. O_SYNC and O_TMPFILE span two bits: 1052672 =
     * 1048576 + O_DSYNC 4096, and 4259840 = 4194304 + O_DIRECTORY 65536.
     */
    public static final int O_RDONLY = 0;
    public static final int O_WRONLY = 1;
    public static final int O_RDWR = 2;
    public static final int O_APPEND = 1024;
    public static final int O_ASYNC = 8192;
    public static final int O_CLOEXEC = 524288;
    public static final int O_CREAT = 64;
    public static final int O_DIRECT = 16384;
    public static final int O_DIRECTORY = 65536;
    public static final int O_DSYNC = 4096;
    public static final int O_EXCL = 128;
    public static final int O_LARGEFILE = 32768;
    public static final int O_NOATIME = 262144;
    public static final int O_NOCTTY = 256;
    public static final int O_NOFOLLOW = 131072;
    public static final int O_NONBLOCK = 2048;
    /**
     * Same bit as O_NONBLOCK, so OR-ing both changes nothing.
     */
    public static final int O_NDELAY = O_NONBLOCK;
    public static final int O_PATH = 2097152;
    public static final int O_SYNC = 1052672;
    public static final int O_TMPFILE = 4259840;
    public static final int O_TRUNC = 512;

    /**
     * Each handle is built with CAPTURE_OPT, so invokeExact takes the capture segment as an extra
     * first argument ahead of the C arguments, as every call below passes it.
     */
    private static final MethodHandle STAT = LOOKUP.downcallHandle("stat", "(PP)I", CAPTURE_OPT);
    private static final MethodHandle OPEN = LOOKUP.downcallHandle("open", "(PII)I", CAPTURE_OPT);
    private static final MethodHandle PREAD = LOOKUP.downcallHandle("pread", "(IPJJ)J", CAPTURE_OPT);
    private static final MethodHandle PWRITE = LOOKUP.downcallHandle("pwrite", "(IPJJ)J", CAPTURE_OPT);
    private static final MethodHandle CLOSE = LOOKUP.downcallHandle("close", "(I)I", CAPTURE_OPT);
    private static final MethodHandle MKDIR = LOOKUP.downcallHandle("mkdir", "(PI)I", CAPTURE_OPT);
    private static final MethodHandle RMDIR = LOOKUP.downcallHandle("rmdir", "(P)I", CAPTURE_OPT);
    private static final MethodHandle UNLINK = LOOKUP.downcallHandle("unlink", "(P)I", CAPTURE_OPT);
    private static final MethodHandle CHOWN = LOOKUP.downcallHandle("chown", "(PII)I", CAPTURE_OPT);
    private static final MethodHandle FCHOWN = LOOKUP.downcallHandle("fchown", "(III)I", CAPTURE_OPT);
    private static final MethodHandle CHMOD = LOOKUP.downcallHandle("chmod", "(PI)I", CAPTURE_OPT);
    private static final MethodHandle FCHMOD = LOOKUP.downcallHandle("fchmod", "(II)I", CAPTURE_OPT);
    private static final MethodHandle FUTIMENS = LOOKUP.downcallHandle("futimens", "(IP)I", CAPTURE_OPT);
    private static final MethodHandle RENAME = LOOKUP.downcallHandle("rename", "(PP)I", CAPTURE_OPT);

    /**
     * Fills the caller's stat buffer for path and returns 0 or -1; the buffer must be at least as
     * large as the C struct, for example a Stat allocated from an arena.
     */
    public static int stat(Path path, MemorySegment stat) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            // The native copy of the path lives only until the arena closes after the call, so the
            // C side must not keep the pointer.
            MemorySegment nPath = arena.allocateFrom(path.toString());
            // invokeExact needs the cast to match the handle's int return exactly; casting to any
            // other type fails at run time with WrongMethodTypeException.
            int ret = (int) STAT.invokeExact(cs, nPath, stat);
            // errno is copied out before the arena closes and frees cs; it is copied on success
            // too, so its value only has meaning when ret is -1.
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Passes mode 0 because the handle always takes three arguments; the mode only matters when
     * flags include O_CREAT or O_TMPFILE.
     */
    public static int open(Path path, int flags) {
        return open(path, flags, 0);
    }

    /**
     * Returns a new file descriptor of 0 or more, or -1; mode is given in decimal, e.g. octal 0644
     * is 420.
     */
    public static int open(Path path, int flags, int mode) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            MemorySegment nPath = arena.allocateFrom(path.toString());
            int ret = (int) OPEN.invokeExact(cs, nPath, flags, mode);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads up to count bytes at offset without moving the file position; returns the bytes read,
     * 0 at end of file, or -1. buf must hold at least count bytes, since count is passed through
     * unchanged.
     */
    public static long pread(int fd, MemorySegment buf, long count, long offset) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            long ret = (long) PREAD.invokeExact(cs, fd, buf, count, offset);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * May write fewer than count bytes, so a caller that must write everything loops on the
     * returned count, advancing offset by it.
     */
    public static long pwrite(int fd, MemorySegment buf, long count, long offset) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            long ret = (long) PWRITE.invokeExact(cs, fd, buf, count, offset);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * No path here, so the arena holds only the capture segment.
     */
    public static int close(int fd) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            int ret = (int) CLOSE.invokeExact(cs, fd);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The process umask is cleared from mode, e.g. 0777 (511) under umask 022 gives 0755.
     */
    public static int mkdir(Path path, int mode) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            MemorySegment nPath = arena.allocateFrom(path.toString());
            int ret = (int) MKDIR.invokeExact(cs, nPath, mode);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Succeeds only on an empty directory.
     */
    public static int rmdir(Path path) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            MemorySegment nPath = arena.allocateFrom(path.toString());
            int ret = (int) RMDIR.invokeExact(cs, nPath);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int unlink(Path path) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            MemorySegment nPath = arena.allocateFrom(path.toString());
            int ret = (int) UNLINK.invokeExact(cs, nPath);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Passing -1 as uid or gid leaves that owner unchanged.
     */
    public static int chown(Path path, int uid, int gid) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            MemorySegment nPath = arena.allocateFrom(path.toString());
            int ret = (int) CHOWN.invokeExact(cs, nPath, uid, gid);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int fchown(int fd, int uid, int gid) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            int ret = (int) FCHOWN.invokeExact(cs, fd, uid, gid);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int chmod(Path path, int mode) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            MemorySegment nPath = arena.allocateFrom(path.toString());
            int ret = (int) CHMOD.invokeExact(cs, nPath, mode);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int fchmod(int fd, int mode) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            int ret = (int) FCHMOD.invokeExact(cs, fd, mode);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets fd's access and modification times; futimens reads its second argument as a two-element
     * timespec array.
     */
    public static int futimens(int fd, Timespec aTime, Timespec mTime) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            // One contiguous block of two 16-byte structs: aTime at byte 0, mTime at byte 16.
            MemorySegment times = arena.allocate(Timespec.TIMESPEC, 2);
            times.copyFrom(aTime.address());
            // The slice starts at TIMESPEC.byteSize() so mTime lands in the second element;
            // copyFrom copies the whole source, which Timespec has sized to exactly 16 bytes.
            times.asSlice(Timespec.TIMESPEC.byteSize(), Timespec.TIMESPEC).copyFrom(mTime.address());
            int ret = (int) FUTIMENS.invokeExact(cs, fd, times);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Both strings share one arena and are freed together after the call; an existing target is
     * replaced as rename defines.
     */
    public static int rename(Path from, Path to) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            MemorySegment nFrom = arena.allocateFrom(from.toString());
            MemorySegment nTo = arena.allocateFrom(to.toString());
            int ret = (int) RENAME.invokeExact(cs, nFrom, nTo);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            return ret;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}
