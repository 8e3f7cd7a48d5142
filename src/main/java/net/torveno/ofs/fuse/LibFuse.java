/*
 * Loads the libfuse 3 shared library and exposes downcall handles for its option, lifecycle and
 * event-loop functions. Static wrappers copy Java strings into confined arenas and rethrow any
 * Throwable as RuntimeException. Callers use the handle returned by fuse_new for the other calls,
 * in libfuse's order: mount, loop, unmount, destroy.
 */
package net.torveno.ofs.fuse;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

import net.torveno.ofs.util.EnhancedSymbolLookup;

@SuppressWarnings ("unused")
public class LibFuse {

    private static final Linker LINKER = Linker.nativeLinker();
    // On Linux, mapLibraryName("fuse3") yields libfuse3.so, and the suffix makes it libfuse3.so.3.
    // The global arena keeps the library loaded for the whole process. If the library cannot be
    // found, initialising this class fails.
    private static final EnhancedSymbolLookup LOOKUP = EnhancedSymbolLookup.of(SymbolLookup.libraryLookup(System.mapLibraryName("fuse3") + ".3", Arena.global()), LINKER);

    public static final MethodHandle FUSE_OPT_ADD_ARG = LOOKUP.downcallHandle("fuse_opt_add_arg", "(PP)I");
    public static final MethodHandle FUSE_OPT_INSERT_ARG = LOOKUP.downcallHandle("fuse_opt_insert_arg", "(PIP)I");
    public static final MethodHandle FUSE_OPT_FREE_ARGS = LOOKUP.downcallHandle("fuse_opt_free_args", "(P)V");

    public static final MethodHandle FUSE_NEW = LOOKUP.downcallHandle("fuse_new", "(PPJP)P");
    public static final MethodHandle FUSE_MOUNT = LOOKUP.downcallHandle("fuse_mount", "(PP)I");
    public static final MethodHandle FUSE_UNMOUNT = LOOKUP.downcallHandle("fuse_unmount", "(P)V");
    public static final MethodHandle FUSE_DESTROY = LOOKUP.downcallHandle("fuse_destroy", "(P)V");
    public static final MethodHandle FUSE_LOOP = LOOKUP.downcallHandle("fuse_loop", "(P)I");
    public static final MethodHandle FUSE_EXIT = LOOKUP.downcallHandle("fuse_exit", "(P)V");

    // @formatter:off
    public static int fuse_opt_add_arg(MemorySegment args, String arg) {
        // The argument string lives only until the try block ends, so the native side must not
        // keep this pointer.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment nArg = arena.allocateFrom(arg);
            // invokeExact needs the exact static types, so the cast to int and the MemorySegment
            // arguments must match the handle's type.
            return (int) FUSE_OPT_ADD_ARG.invokeExact(args, nArg);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    // pos is the index in the argument vector at which arg is inserted.
    public static int fuse_opt_insert_arg(MemorySegment args, int pos, String arg) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment nArg = arena.allocateFrom(arg);
            return (int) FUSE_OPT_INSERT_ARG.invokeExact(args, pos, nArg);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static void fuse_opt_free_args(MemorySegment args) {
        try {
            FUSE_OPT_FREE_ARGS.invokeExact(args);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
    // @formatter:on

    public static MemorySegment fuse_new(MemorySegment args, MemorySegment op, long op_size, MemorySegment private_data) {
        // op points to the operations struct and op_size is its byte size. The returned segment is
        // the native handle that the mount, loop, unmount, destroy and exit wrappers take.
        try {
            return (MemorySegment) FUSE_NEW.invokeExact(args, op, op_size, private_data);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static int fuse_mount(MemorySegment f, String mountpoint) {
        // The mount point string is freed once the call returns.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment nPoint = arena.allocateFrom(mountpoint);
            return (int) FUSE_MOUNT.invokeExact(f, nPoint);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static void fuse_unmount(MemorySegment f) {
        try {
            FUSE_UNMOUNT.invokeExact(f);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static void fuse_destroy(MemorySegment f) {
        try {
            FUSE_DESTROY.invokeExact(f);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static int fuse_loop(MemorySegment f) {
        // Blocks the calling thread while the filesystem serves requests and returns an int status
        // when the loop ends.
        try {
            return (int) FUSE_LOOP.invokeExact(f);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static void fuse_exit(MemorySegment f) {
        // Asks a running fuse_loop on this handle to stop.
        try {
            FUSE_EXIT.invokeExact(f);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
