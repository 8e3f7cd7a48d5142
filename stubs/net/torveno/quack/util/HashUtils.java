// Stand-in for the maker's utility library, written from its callers (OverlayFS, Config). Guava
// does the hashing.
package net.torveno.quack.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.MoreFiles;

import java.io.IOException;
import java.nio.file.Path;

public class HashUtils {

    public static HashCode hash(HashFunction func, Path file) throws IOException {
        return MoreFiles.asByteSource(file).hash(func);
    }
}
