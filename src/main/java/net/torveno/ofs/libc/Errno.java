package net.torveno.ofs.libc;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import net.torveno.ofs.Utils;

/**
 * Holds the errno captured by the last native call of each thread. FUSE calls in on its own
 * thread, so every thread sees only its own value.
 */
public class Errno extends LibC {

    public static final ThreadLocal<Integer> ERRNO = ThreadLocal.withInitial(() -> 0);

    private static final MethodHandle STRERROR = LOOKUP.downcallHandle("strerror", "(I)P");

    /**
     * The message for errnum, as libc words it.
     */
    public static String strerror(int errnum) {
        try {
            return Utils.getUTF8((MemorySegment) STRERROR.invokeExact(errnum));
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}
