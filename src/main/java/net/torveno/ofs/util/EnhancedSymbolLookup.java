/*
 * Adapts any SymbolLookup so that a native function can be found by name and bound to a downcall
 * MethodHandle through a given Linker in one step, with the signature given either as a
 * FunctionDescriptor or as compact text for FunctionDescriptorParser.
 */
package net.torveno.ofs.util;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.util.Optional;

public interface EnhancedSymbolLookup extends SymbolLookup {

    default MethodHandle downcallHandle(String name, String desc, Linker.Option... options) {
        return downcallHandle(name, FunctionDescriptorParser.parse(desc), options);
    }

    MethodHandle downcallHandle(String name, FunctionDescriptor desc, Linker.Option... options);

    static EnhancedSymbolLookup of(SymbolLookup lookup, Linker linker) {
        return new EnhancedSymbolLookup() {
            @Override
            public Optional<MemorySegment> find(String name) {
                return lookup.find(name);
            }

            @Override
            public MethodHandle downcallHandle(String name, FunctionDescriptor desc, Linker.Option... options) {
                // A missing symbol throws UnsatisfiedLinkError instead of yielding an empty
                // Optional, so callers get either a usable handle or an error.
                return find(name).map(e -> linker.downcallHandle(e, desc, options))
                        .orElseThrow(() -> new UnsatisfiedLinkError("Missing symbol: " + name));
            }
        };
    }

}
