/*
 * Tests the parser of descriptor strings shaped like JVM method descriptors: argument letters in
 * parentheses, then one return letter. Z, B, S, C, I, J, F and D map to the Java primitive layouts
 * and P to ADDRESS. V is allowed only as the return type, and ! before a letter selects that
 * letter's unaligned layout. Each malformed input gets its own error message.
 */
package net.torveno.ofs.util;

import java.lang.foreign.FunctionDescriptor;

import org.junit.jupiter.api.Test;

import static java.lang.foreign.ValueLayout.*;
import static net.torveno.ofs.util.FunctionDescriptorParser.parse;
import static org.junit.jupiter.api.Assertions.*;

class FunctionDescriptorParserTest {

    @Test
    void parsesLetters() {
        assertEquals(FunctionDescriptor.of(JAVA_INT, JAVA_BOOLEAN, JAVA_BYTE, JAVA_SHORT, JAVA_CHAR, JAVA_INT, ADDRESS, JAVA_FLOAT, JAVA_LONG, JAVA_DOUBLE),
                parse("(ZBSCIPFJD)I"));
    }

    @Test
    void unalignedMarksOnlyTheNextLetter() {
        // This parses as an unaligned address and an aligned long as arguments, with an unaligned
        // long returned. The J after !P stays aligned.
        assertEquals(FunctionDescriptor.of(JAVA_LONG_UNALIGNED, ADDRESS_UNALIGNED, JAVA_LONG), parse("(!PJ)!J"));
    }

    @Test
    void voidReturn() {
        assertEquals(FunctionDescriptor.ofVoid(ADDRESS), parse("(P)V"));
    }

    @Test
    void errors() {
        // The messages are compared verbatim, so any change to the parser's wording must be made
        // here as well.
        assertEquals("Expected opening brace at start.", assertThrows(IllegalArgumentException.class, () -> parse("P)I")).getMessage());
        assertEquals("More than one opening brace.", assertThrows(IllegalArgumentException.class, () -> parse("((P)I")).getMessage());
        assertEquals("More than one closing brace.", assertThrows(IllegalArgumentException.class, () -> parse("(P))I")).getMessage());
        assertEquals("Unable to un-align void..", assertThrows(IllegalArgumentException.class, () -> parse("(P)!V")).getMessage());
        assertEquals("Void only allowed for returns.", assertThrows(IllegalArgumentException.class, () -> parse("(V)I")).getMessage());
        assertEquals("Unknown char: X", assertThrows(IllegalArgumentException.class, () -> parse("(X)I")).getMessage());
        assertEquals("Found no closing brace.", assertThrows(IllegalArgumentException.class, () -> parse("(PI")).getMessage());
        assertEquals("No return type.", assertThrows(IllegalArgumentException.class, () -> parse("(P)")).getMessage());
        // An empty string fails the return-type check rather than the opening-brace check that
        // "P)I" fails.
        assertEquals("No return type.", assertThrows(IllegalArgumentException.class, () -> parse("")).getMessage());
    }
}
