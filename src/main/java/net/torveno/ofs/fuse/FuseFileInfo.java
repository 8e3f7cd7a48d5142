/*
 * Maps libfuse's per-open file information struct onto a MemorySegment, exposing the open flags
 * and the file handle slot fh. Native code passes this struct into file callbacks, and a value
 * stored with fh(long) on open can be read back in later calls on the same open file.
 */
package net.torveno.ofs.fuse;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;

public record FuseFileInfo(
        MemorySegment address
) {

    /**
     * bits holds the C bit-field flags as one int. Because every following member is 8 bytes, the
     * offsets are flags 0, bits 4, padding2 8, fh 16, lock_owner 24 and poll_events 32, for 40
     * bytes in all.
     */
    public static final StructLayout FUSE_FILE_INFO = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("flags"),

            ValueLayout.JAVA_INT.withName("bits"),

            ValueLayout.JAVA_LONG.withName("padding2"),

            ValueLayout.JAVA_LONG.withName("fh"),

            ValueLayout.JAVA_LONG.withName("lock_owner"),

            ValueLayout.JAVA_LONG.withName("poll_events")
    );

    private static final VarHandle flags = FUSE_FILE_INFO.varHandle(MemoryLayout.PathElement.groupElement("flags"));
    private static final VarHandle bits = FUSE_FILE_INFO.varHandle(MemoryLayout.PathElement.groupElement("bits"));
    private static final VarHandle padding2 = FUSE_FILE_INFO.varHandle(MemoryLayout.PathElement.groupElement("padding2"));
    private static final VarHandle fh = FUSE_FILE_INFO.varHandle(MemoryLayout.PathElement.groupElement("fh"));
    private static final VarHandle lock_owner = FUSE_FILE_INFO.varHandle(MemoryLayout.PathElement.groupElement("lock_owner"));
    private static final VarHandle poll_events = FUSE_FILE_INFO.varHandle(MemoryLayout.PathElement.groupElement("poll_events"));

    /**
     * Resizes the incoming pointer to the struct's size so that field access stays within bounds.
     */
    public FuseFileInfo {
        address = address.reinterpret(FUSE_FILE_INFO.byteSize());
    }

    public int flags() {
        return (int) flags.get(address, 0);
    }

    public long fh() {
        return (long) fh.get(address, 0);
    }

    /**
     * The static handle is qualified with the class name because the parameter fh shadows it.
     */
    public void fh(long fh) {
        FuseFileInfo.fh.set(address, 0, fh);
    }
}
