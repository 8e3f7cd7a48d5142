/*
 * Checks that malloc returns a non-null block and that free accepts it without throwing.
 */
package net.torveno.ofs.libc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NativeMemoryTest {

    @Test
    void freesWhatMallocGave() {
        var memory = NativeMemory.malloc(64);
        assertNotNull(memory);
        assertDoesNotThrow(() -> NativeMemory.free(memory));
    }
}
