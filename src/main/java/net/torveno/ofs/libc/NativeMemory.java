/*
 * Allocates and frees native memory through libc malloc and free, recording malloc's errno in
 * Errno.ERRNO like the file wrappers.
 */
package net.torveno.ofs.libc;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import org.jetbrains.annotations.Nullable;

public class NativeMemory extends LibC {

    private static final MethodHandle MALLOC = LOOKUP.downcallHandle("malloc", "(J)P", CAPTURE_OPT);
    /**
     * Built without CAPTURE_OPT, so it is invoked with the pointer alone and leaves Errno.ERRNO
     * untouched.
     */
    private static final MethodHandle FREE = LOOKUP.downcallHandle("free", "(P)V");

    public static @Nullable MemorySegment malloc(long size) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cs = arena.allocate(CAPTURE_LAYOUT);
            MemorySegment ret = (MemorySegment) MALLOC.invokeExact(cs, size);
            Errno.ERRNO.set((int) ERRNO_VAR.get(cs, 0));
            // A NULL pointer from malloc becomes a Java null; errno was already recorded above.
            if (ret.equals(MemorySegment.NULL)) return null;

            return ret;
        } catch (Throwable ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * memory must come from malloc and must not be used after this call.
     */
    public static void free(MemorySegment memory) {
        try {
            FREE.invokeExact(memory);
        } catch (Throwable ex) {
            throw new AssertionError(ex);
        }
    }
}
