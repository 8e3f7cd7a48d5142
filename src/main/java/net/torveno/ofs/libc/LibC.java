/*
 * Shared setup for the libc wrapper classes: one native linker and a symbol lookup over the
 * platform's default libraries.
 */
package net.torveno.ofs.libc;

import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.StructLayout;
import java.lang.invoke.VarHandle;

import net.torveno.ofs.util.EnhancedSymbolLookup;

abstract class LibC {

    protected static final Linker LINKER = Linker.nativeLinker();
    protected static final EnhancedSymbolLookup LOOKUP = EnhancedSymbolLookup.of(LINKER.defaultLookup(), LINKER);
    protected static final Linker.Option CAPTURE_OPT = Linker.Option.captureCallState("errno");
    protected static final StructLayout CAPTURE_LAYOUT = Linker.Option.captureStateLayout();
    /**
     * Reads the int errno field out of a segment laid out by CAPTURE_LAYOUT, at base offset 0.
     */
    protected static final VarHandle ERRNO_VAR = CAPTURE_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("errno"));
}
