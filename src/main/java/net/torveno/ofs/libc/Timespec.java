/*
 * Views a native struct timespec as two 8-byte fields, seconds then nanoseconds, 16 bytes in all;
 * Stat and NativeFiles.futimens use TIMESPEC to size and place these structs.
 */
package net.torveno.ofs.libc;

import java.lang.foreign.Arena;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;

public record Timespec(MemorySegment address) {

    public static final StructLayout TIMESPEC = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("tv_sec"),
            ValueLayout.JAVA_LONG.withName("tv_nsec")
    );
    private static final VarHandle TV_SEC = TIMESPEC.varHandle(MemoryLayout.PathElement.groupElement("tv_sec"));
    private static final VarHandle TV_NSEC = TIMESPEC.varHandle(MemoryLayout.PathElement.groupElement("tv_nsec"));

    /**
     * Sets the segment to exactly 16 bytes, so copying from address copies one struct and no more.
     */
    public Timespec {
        address = address.reinterpret(TIMESPEC.byteSize());
    }

    public Timespec(Arena arena) {
        this(arena.allocate(TIMESPEC));
    }

    /**
     * Reads through the handle at base offset 0, the struct's start.
     */
    public long tv_sec() {
        return (long) TV_SEC.get(address, 0);
    }

    public long tv_nsec() {
        return (long) TV_NSEC.get(address, 0);
    }

    public void tv_sec(long tv_sec) {
        TV_SEC.set(address, 0, tv_sec);
    }

    public void tv_nsec(long tv_nsec) {
        TV_NSEC.set(address, 0, tv_nsec);
    }
}
