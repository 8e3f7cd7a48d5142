/*
 * Gives typed read and write access to a native struct stat buffer, such as the one
 * NativeFiles.stat fills. The record keeps a segment reinterpreted to the layout's size, and each
 * scalar accessor reads or writes one field through a VarHandle at base offset 0. The three time
 * fields come back as Timespec views over the same memory, so a write through them changes this
 * buffer.
 */
package net.torveno.ofs.libc;

import java.lang.foreign.Arena;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;

public record Stat(MemorySegment address) {

    /**
     * Field order and widths must match the C library's struct stat, since stat writes into this
     * memory directly. Offsets: st_dev 0, st_ino 8, st_nlink 16, st_mode 24, st_uid 28, st_gid 32,
     * st_rdev 40, st_size 48, st_blksize 56, st_blocks 64, times at 72, 88 and 104; the 64-byte
     * tail padding makes 184 bytes in all.
     */
    private static final StructLayout STAT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("st_dev"),     // dev_t
            ValueLayout.JAVA_LONG.withName("st_ino"),     // ino_t
            ValueLayout.JAVA_LONG.withName("st_nlink"),   // nlink_t
            ValueLayout.JAVA_INT.withName("st_mode"),     // mode_t
            ValueLayout.JAVA_INT.withName("st_uid"),      // uid_t
            ValueLayout.JAVA_INT.withName("st_gid"),      // gid_t
            MemoryLayout.paddingLayout(4),
            ValueLayout.JAVA_LONG.withName("st_rdev"),    // dev_t
            ValueLayout.JAVA_LONG.withName("st_size"),    // off_t
            ValueLayout.JAVA_LONG.withName("st_blksize"), // blksize_t
            ValueLayout.JAVA_LONG.withName("st_blocks"),  // blkcnt_t
            Timespec.TIMESPEC.withName("st_atim"),        // timespec
            Timespec.TIMESPEC.withName("st_mtim"),        // timespec
            Timespec.TIMESPEC.withName("st_ctim"),        // timespec
            MemoryLayout.paddingLayout(ValueLayout.JAVA_LONG.byteSize() * 8)
    );

    /**
     * Each handle takes (segment, base offset) and adds the field's own offset, which is why the
     * accessors pass 0.
     */
    private static final VarHandle ST_DEV = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_dev"));
    private static final VarHandle ST_INO = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_ino"));
    private static final VarHandle ST_NLINK = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_nlink"));
    private static final VarHandle ST_MODE = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_mode"));
    private static final VarHandle ST_UID = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_uid"));
    private static final VarHandle ST_GID = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_gid"));
    private static final VarHandle ST_RDEV = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_rdev"));
    private static final VarHandle ST_SIZE = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_size"));
    private static final VarHandle ST_BLKSIZE = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_blksize"));
    private static final VarHandle ST_BLOCKS = STAT.varHandle(MemoryLayout.PathElement.groupElement("st_blocks"));
    /**
     * The time fields are nested structs, so they are kept as byte offsets and exposed as Timespec
     * views rather than read through VarHandles.
     */
    private static final long ST_ATIM = STAT.byteOffset(MemoryLayout.PathElement.groupElement("st_atim"));
    private static final long ST_MTIM = STAT.byteOffset(MemoryLayout.PathElement.groupElement("st_mtim"));
    private static final long ST_CTIM = STAT.byteOffset(MemoryLayout.PathElement.groupElement("st_ctim"));

    /**
     * reinterpret gives the segment the full 184-byte size so a zero-length pointer from native
     * code can be read; the caller must ensure that many bytes really exist.
     */
    public Stat {
        address = address.reinterpret(STAT.byteSize());
    }

    /**
     * Arena.allocate zeroes the struct, and it is freed when the arena closes.
     */
    public Stat(Arena arena) {
        this(arena.allocate(STAT));
    }

    public long st_dev() {
        return (long) ST_DEV.get(address, 0);
    }

    public long st_ino() {
        return (long) ST_INO.get(address, 0);
    }

    public long st_nlink() {
        return (long) ST_NLINK.get(address, 0);
    }

    public int st_mode() {
        return (int) ST_MODE.get(address, 0);
    }

    public int st_uid() {
        return (int) ST_UID.get(address, 0);
    }

    public int st_gid() {
        return (int) ST_GID.get(address, 0);
    }

    public long st_rdev() {
        return (long) ST_RDEV.get(address, 0);
    }

    public long st_size() {
        return (long) ST_SIZE.get(address, 0);
    }

    public long st_blksize() {
        return (long) ST_BLKSIZE.get(address, 0);
    }

    public long st_blocks() {
        return (long) ST_BLOCKS.get(address, 0);
    }

    /**
     * asSlice runs to the end of the buffer and Timespec trims it to 16 bytes; the view shares
     * memory and is valid only as long as this buffer.
     */
    public Timespec st_atim() {
        return new Timespec(address.asSlice(ST_ATIM));
    }

    public Timespec st_mtim() {
        return new Timespec(address.asSlice(ST_MTIM));
    }

    public Timespec st_ctim() {
        return new Timespec(address.asSlice(ST_CTIM));
    }

    /**
     * Setters write straight into the native buffer, so any later native or Java reader sees the
     * new value.
     */
    public void st_dev(long st_dev) {
        ST_DEV.set(address, 0, st_dev);
    }

    public void st_ino(long st_ino) {
        ST_INO.set(address, 0, st_ino);
    }

    public void st_nlink(long st_nlink) {
        ST_NLINK.set(address, 0, st_nlink);
    }

    public void st_mode(int st_mode) {
        ST_MODE.set(address, 0, st_mode);
    }

    public void st_uid(int st_uid) {
        ST_UID.set(address, 0, st_uid);
    }

    public void st_gid(int st_gid) {
        ST_GID.set(address, 0, st_gid);
    }

    public void st_rdev(long st_rdev) {
        ST_RDEV.set(address, 0, st_rdev);
    }

    public void st_size(long st_size) {
        ST_SIZE.set(address, 0, st_size);
    }

    public void st_blksize(long st_blksize) {
        ST_BLKSIZE.set(address, 0, st_blksize);
    }

    public void st_blocks(long st_blocks) {
        ST_BLOCKS.set(address, 0, st_blocks);
    }
}
