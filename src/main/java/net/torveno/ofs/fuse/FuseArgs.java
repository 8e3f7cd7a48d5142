/*
 * Gives typed read and write access to a native argument-vector struct (argc, argv pointer,
 * allocated count) stored in a MemorySegment. The struct uses libfuse's argument layout and is the
 * kind of segment passed as the args parameter of the LibFuse option wrappers. All access goes
 * through VarHandles derived from one layout.
 */
package net.torveno.ofs.fuse;

import java.lang.foreign.Arena;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;

public record FuseArgs(
        MemorySegment address
) {

    /**
     * The unnamed int is padding that places argv at offset 8, its 8-byte alignment; the layout
     * rejects a misaligned address member. The resulting offsets are argc 0, argv 8 and allocated
     * 16.
     */
    private static final StructLayout FUSE_ARGS = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("argc"),
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS.withName("argv"),
            ValueLayout.JAVA_INT.withName("allocated")
    );

    /**
     * These handles take the segment and a base offset, which is why every accessor passes 0.
     */
    private static final VarHandle ARGC = FUSE_ARGS.varHandle(MemoryLayout.PathElement.groupElement("argc"));
    private static final VarHandle ARGV = FUSE_ARGS.varHandle(MemoryLayout.PathElement.groupElement("argv"));
    private static final VarHandle ALLOCATED = FUSE_ARGS.varHandle(MemoryLayout.PathElement.groupElement("allocated"));

    /**
     * Resizes the segment to the struct's size, so a zero-length pointer received from native code
     * can be read and written.
     */
    public FuseArgs {
        address = address.reinterpret(FUSE_ARGS.byteSize());
    }

    /**
     * Allocates the struct in the given arena, zero-filled, so it is valid only while that arena
     * is alive.
     */
    public FuseArgs(Arena arena) {
        this(arena.allocate(FUSE_ARGS));
    }

    public int argc() {
        return (int) ARGC.get(address, 0);
    }

    public MemorySegment argv() {
        return (MemorySegment) ARGV.get(address, 0);
    }

    public int allocated() {
        return (int) ALLOCATED.get(address, 0);
    }

    public void argc(int argc) {
        ARGC.set(address, 0, argc);
    }

    public void argv(MemorySegment argv) {
        ARGV.set(address, 0, argv);
    }

    public void allocated(int allocated) {
        ALLOCATED.set(address, 0, allocated);
    }
}
