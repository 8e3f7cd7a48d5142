/*
 * A slash-separated path string for the filesystem, which can be built from a native UTF-8 string.
 * It splits out the name and parent at the last slash, joins a child with one slash, and orders,
 * compares and hashes by the raw text alone.
 */
package net.torveno.ofs;

import java.lang.foreign.MemorySegment;
import java.nio.file.Path;

public record FusePath(String path) implements Comparable<FusePath> {

    public FusePath(MemorySegment path) {
        this(Utils.getUTF8(path));
    }

    public boolean isAbsolute() {
        return path.startsWith("/");
    }

    /**
     * Keeps the text after the last slash, so "/a/b" gives "b", "/a/" gives "", and text with no
     * slash comes back whole.
     */
    public FusePath getFileName() {
        var name = path;
        var lastSlash = name.lastIndexOf('/');
        if (lastSlash != -1) {
            name = name.substring(lastSlash + 1);
        }
        return new FusePath(name);
    }

    /**
     * Cuts at the last slash, so "/a/b" gives "/a" and "/a" gives the empty path rather than "/".
     * Text with no slash is returned unchanged.
     */
    public FusePath getParent() {
        var parent = path;
        var lastSlash = parent.lastIndexOf('/');
        if (lastSlash != -1) {
            parent = parent.substring(0, lastSlash);
        }

        return new FusePath(parent);
    }

    public FusePath resolve(Path other) {
        return resolve(other.toString());
    }

    /**
     * One leading slash is removed from the child so that "/a" resolving "/b" gives "/a/b". The
     * root "/" resolving "x" still gives "//x".
     */
    public FusePath resolve(String other) {
        if (other.startsWith("/")) {
            other = other.substring(1);
        }

        return new FusePath(path + "/" + other);
    }

    @Override
    public int compareTo(FusePath o) {
        return path.compareTo(o.path);
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FusePath other = (FusePath) o;
        return path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
