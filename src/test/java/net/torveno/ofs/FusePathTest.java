/*
 * Checks FusePath's parent, file-name and resolve rules, including cases where it differs from
 * java.nio paths.
 */
package net.torveno.ofs;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FusePathTest {

    @Test
    void getParent() {
        assertEquals(new FusePath("/a"), new FusePath("/a/b").getParent());
        assertEquals(new FusePath(""), new FusePath("/a").getParent());
        // A bare relative name is its own parent here, where Path.of("a").getParent() gives null.
        assertEquals(new FusePath("a"), new FusePath("a").getParent());
    }

    @Test
    void getFileName() {
        assertEquals(new FusePath("b"), new FusePath("/a/b").getFileName());
        assertEquals(new FusePath("b"), new FusePath("b").getFileName());
    }

    @Test
    void resolve() {
        // A leading slash on the argument is appended, not taken as a new root as Path.resolve
        // would take it.
        assertEquals(new FusePath("/a/b"), new FusePath("/a").resolve("/b"));
        assertEquals(new FusePath("/a/b"), new FusePath("/a").resolve(Path.of("b")));
    }
}
