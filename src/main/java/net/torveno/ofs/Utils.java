package net.torveno.ofs;

import java.io.Closeable;
import java.io.IOException;
import java.lang.foreign.MemorySegment;

import org.jetbrains.annotations.Nullable;

public class Utils {

    /**
     * Reads a NUL-terminated UTF-8 C string. The pointer may have zero length, as upcall
     * arguments do.
     */
    public static String getUTF8(MemorySegment str) {
        return str.reinterpret(Long.MAX_VALUE).getString(0);
    }

    /**
     * Closes closeable if it is not null, ignoring any failure.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
