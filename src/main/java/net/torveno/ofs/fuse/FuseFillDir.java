/*
 * Wraps libfuse's directory filler callback in a Java interface. of() turns a native function
 * pointer into a lambda that copies the entry name into native memory and calls the pointer
 * through one shared downcall handle.
 */
package net.torveno.ofs.fuse;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import net.torveno.ofs.util.FunctionDescriptorParser;

public interface FuseFillDir {

    int fill(MemorySegment buf,
             String name,
             MemorySegment stbuf,
             long off,
             int flags);

    public static FuseFillDir of(MemorySegment filler) {
        // The nested holder defers building the downcall handle until the first of() call and
        // builds it only once.
        class Holder {
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(FunctionDescriptorParser.parse("(PPPJI)I"));
        }

        return (buf, name, stbuf, offset, flags) -> {
            try (Arena arena = Arena.ofConfined()) {
                // The name is copied as a NUL-terminated C string that is freed when the try block
                // ends, right after the native call returns.
                MemorySegment nName = arena.allocateFrom(name);
                return (int) Holder.HANDLE.invoke(filler, buf, nName, stbuf, offset, flags);
            } catch (Throwable ex) {
                // Any failure, including one thrown by the downcall itself, is rethrown as an
                // AssertionError.
                throw new AssertionError(ex);
            }
        };
    }
}
