/*
 * Turns a compact text signature into a FunctionDescriptor in one left-to-right pass over its
 * characters. The text must start with '(', list argument type letters, close with ')', then give
 * one return letter or V for void; for example "(IP)J" yields a descriptor returning JAVA_LONG
 * with JAVA_INT and ADDRESS arguments. A '!' before a letter picks the unaligned layout for that
 * letter only. Malformed input raises IllegalArgumentException.
 */
package net.torveno.ofs.util;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemoryLayout;
import java.util.ArrayList;
import java.util.List;

import static java.lang.foreign.ValueLayout.*;

public class FunctionDescriptorParser {

    public static FunctionDescriptor parse(String desc) {
        List<MemoryLayout> args = new ArrayList<>();
        MemoryLayout ret = null;
        boolean voidReturn = false;
        boolean insideArgs = false;
        boolean unaligned = false;
        int i = 0;
        for (char ch : desc.toCharArray()) {
            // Also rejects a leading letter; an empty string skips the loop and fails later with
            // no return type.
            if (i++ == 0 && ch != '(') {
                throw new IllegalArgumentException("Expected opening brace at start.");
            }

            MemoryLayout val;
            switch (ch) {
                case '(' -> {
                    if (insideArgs || !args.isEmpty()) {
                        throw new IllegalArgumentException("More than one opening brace.");
                    }
                    insideArgs = true;
                    continue;
                }
                case ')' -> {
                    if (!insideArgs) {
                        throw new IllegalArgumentException("More than one closing brace.");
                    }
                    insideArgs = false;
                    continue;
                }
                // The flag is cleared after the next layout letter, so "(!II)V" gives an unaligned
                // int then an aligned one; Z and B have no unaligned form and just clear it.
                case '!' -> {
                    unaligned = true;
                    continue;
                }
                case 'Z' -> val = JAVA_BOOLEAN;
                case 'B' -> val = JAVA_BYTE;
                case 'S' -> val = unaligned ? JAVA_SHORT_UNALIGNED : JAVA_SHORT;
                case 'C' -> val = unaligned ? JAVA_CHAR_UNALIGNED : JAVA_CHAR;
                case 'I' -> val = unaligned ? JAVA_INT_UNALIGNED : JAVA_INT;
                case 'P' -> val = unaligned ? ADDRESS_UNALIGNED : ADDRESS;
                case 'F' -> val = unaligned ? JAVA_FLOAT_UNALIGNED : JAVA_FLOAT;
                case 'J' -> val = unaligned ? JAVA_LONG_UNALIGNED : JAVA_LONG;
                case 'D' -> val = unaligned ? JAVA_DOUBLE_UNALIGNED : JAVA_DOUBLE;
                case 'V' -> {
                    if (unaligned) throw new IllegalArgumentException("Unable to un-align void..");
                    if (insideArgs) throw new IllegalArgumentException("Void only allowed for returns.");
                    voidReturn = true;
                    continue;
                }
                default -> throw new IllegalArgumentException("Unknown char: " + ch);
            }

            unaligned = false;
            // Letters between the parentheses become arguments in the order written; letters after
            // ')' set the return layout.
            if (insideArgs) {
                args.add(val);
            } else {
                ret = val;
            }
        }
        if (insideArgs) {
            throw new IllegalArgumentException("Found no closing brace.");
        }
        // Catches input like "(I)" that closes the argument list but names no return type.
        if (ret == null && !voidReturn) {
            throw new IllegalArgumentException("No return type.");
        }

        var argsArray = args.toArray(MemoryLayout[]::new);
        if (voidReturn) {
            return FunctionDescriptor.ofVoid(argsArray);
        } else {
            return FunctionDescriptor.of(ret, argsArray);
        }
    }
}
