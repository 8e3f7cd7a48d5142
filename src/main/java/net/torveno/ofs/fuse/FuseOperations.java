/*
 * Lays out native memory as libfuse's operations table and fills it, one function pointer per
 * named slot. The layout fixes each slot's offset, and a VarHandle derived from it by name writes
 * a pointer, normally an upcall stub, into that slot. Of the 42 slots in the layout, 11 have
 * setters here; every other slot keeps whatever the memory held, which is NULL for a table built
 * from an arena. The table can be built over an existing pointer or in fresh arena memory.
 */
package net.torveno.ofs.fuse;

import java.lang.foreign.Arena;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;

/**
 * View of libfuse 3.14's struct fuse_operations: one function pointer a slot, in the order of
 * fuse.h. A slot left NULL is an operation the filesystem does not implement.
 */
public record FuseOperations(
        MemorySegment address
) {

    /**
     * Offsets come only from position, so this order must match the C struct: slot n sits at n
     * times ADDRESS.byteSize(), for example mkdir, the fourth slot, at 24 on a 64-bit platform.
     * Adding, dropping or moving one entry shifts every later slot, and the native side would then
     * call the wrong function.
     */
    public static final StructLayout FUSE_OPERATIONS = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withName("getattr"),
            ValueLayout.ADDRESS.withName("readlink"),
            ValueLayout.ADDRESS.withName("mknod"),
            ValueLayout.ADDRESS.withName("mkdir"),
            ValueLayout.ADDRESS.withName("unlink"),
            ValueLayout.ADDRESS.withName("rmdir"),
            ValueLayout.ADDRESS.withName("symlink"),
            ValueLayout.ADDRESS.withName("rename"),
            ValueLayout.ADDRESS.withName("link"),
            ValueLayout.ADDRESS.withName("chmod"),
            ValueLayout.ADDRESS.withName("chown"),
            ValueLayout.ADDRESS.withName("truncate"),
            ValueLayout.ADDRESS.withName("open"),
            ValueLayout.ADDRESS.withName("read"),
            ValueLayout.ADDRESS.withName("write"),
            ValueLayout.ADDRESS.withName("statfs"),
            ValueLayout.ADDRESS.withName("flush"),
            ValueLayout.ADDRESS.withName("release"),
            ValueLayout.ADDRESS.withName("fsync"),
            ValueLayout.ADDRESS.withName("setxattr"),
            ValueLayout.ADDRESS.withName("getxattr"),
            ValueLayout.ADDRESS.withName("listxattr"),
            ValueLayout.ADDRESS.withName("removexattr"),
            ValueLayout.ADDRESS.withName("opendir"),
            ValueLayout.ADDRESS.withName("readdir"),
            ValueLayout.ADDRESS.withName("releasedir"),
            ValueLayout.ADDRESS.withName("fsyncdir"),
            ValueLayout.ADDRESS.withName("init"),
            ValueLayout.ADDRESS.withName("destroy"),
            ValueLayout.ADDRESS.withName("access"),
            ValueLayout.ADDRESS.withName("create"),
            ValueLayout.ADDRESS.withName("lock"),
            ValueLayout.ADDRESS.withName("utimens"),
            ValueLayout.ADDRESS.withName("bmap"),
            ValueLayout.ADDRESS.withName("ioctl"),
            ValueLayout.ADDRESS.withName("poll"),
            ValueLayout.ADDRESS.withName("write_buf"),
            ValueLayout.ADDRESS.withName("read_buf"),
            ValueLayout.ADDRESS.withName("flock"),
            ValueLayout.ADDRESS.withName("fallocate"),
            ValueLayout.ADDRESS.withName("copy_file_range"),
            ValueLayout.ADDRESS.withName("lseek")
    );

    /**
     * These handles take the segment plus a base offset as coordinates, which is why each setter
     * passes address and 0 before the value.
     */
    private static final VarHandle GETATTR = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("getattr"));
    private static final VarHandle MKDIR = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("mkdir"));
    private static final VarHandle UNLINK = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("unlink"));
    private static final VarHandle RMDIR = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("rmdir"));
    private static final VarHandle RENAME = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("rename"));
    private static final VarHandle OPEN = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("open"));
    private static final VarHandle READ = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("read"));
    private static final VarHandle WRITE = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("write"));
    private static final VarHandle RELEASE = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("release"));
    private static final VarHandle READDIR = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("readdir"));
    private static final VarHandle CREATE = FUSE_OPERATIONS.varHandle(MemoryLayout.PathElement.groupElement("create"));

    /**
     * A pointer that comes from native code has zero length, and any access to it would fail the
     * bounds check. Reinterpreting it to the struct size makes the slots writable, and a larger
     * segment is narrowed to the table. reinterpret is a restricted method, so native access must
     * be enabled, as MainTest does for the child JVM.
     */
    public FuseOperations {
        address = address.reinterpret(FUSE_OPERATIONS.byteSize());
    }

    /**
     * The arena zeroes the memory, so every slot starts as NULL.
     */
    public FuseOperations(Arena arena) {
        // The table's memory is freed when this arena closes.
        this(arena.allocate(FUSE_OPERATIONS));
    }

    /**
     * Each setter stores the given address in its own slot and leaves the other slots alone.
     * Passing MemorySegment.NULL marks that operation as not implemented again.
     */
    public void getattr(MemorySegment getattr) {
        GETATTR.set(address, 0, getattr);
    }

    public void mkdir(MemorySegment mkdir) {
        MKDIR.set(address, 0, mkdir);
    }

    public void unlink(MemorySegment unlink) {
        UNLINK.set(address, 0, unlink);
    }

    public void rmdir(MemorySegment rmdir) {
        RMDIR.set(address, 0, rmdir);
    }

    public void rename(MemorySegment rename) {
        RENAME.set(address, 0, rename);
    }

    public void open(MemorySegment open) {
        OPEN.set(address, 0, open);
    }

    public void read(MemorySegment read) {
        READ.set(address, 0, read);
    }

    public void write(MemorySegment write) {
        WRITE.set(address, 0, write);
    }

    public void release(MemorySegment release) {
        RELEASE.set(address, 0, release);
    }

    public void readdir(MemorySegment readdir) {
        READDIR.set(address, 0, readdir);
    }

    public void create(MemorySegment create) {
        CREATE.set(address, 0, create);
    }
}
