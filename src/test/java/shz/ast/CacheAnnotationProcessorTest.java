/*
 * Checks that methods rewritten by the cache processor run their bodies once per distinct
 * argument. It covers a null result, returns nested in if, for, switch and try blocks, and a
 * primitive int result. It also checks that a return inside an anonymous class body still yields
 * its own value.
 */
package shz.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import shz.cache.Cacheable;

/**
 * This file is compiled through the processor that the jar registers.
 */
class CacheAnnotationProcessorTest {
    static int runs;

    @Cacheable(name = "processor.null")
    static String nothing(String s) {
        runs++;
        return null;
    }

    @Cacheable(name = "processor.nested")
    static String nested(int i) {
        runs++;
        if (i == 0) return "if";
        for (int j = 0; j < i; j++) {
            if (i == 1) return "for";
        }
        switch (i) {
            case 2:
                return "switch";
            default:
                break;
        }
        try {
            if (i == 3) return "try";
        } finally {
        }
        return "end";
    }

    @Cacheable(name = "processor.primitive")
    static int square(int n) {
        runs++;
        return n * n;
    }

    @Cacheable(name = "processor.inner")
    static String inner(String s) {
        // This class's method is not itself cached.
        Object o = new Object() {
            public String toString() {
                return s;
            }
        };
        return o.toString();
    }

    @Test
    void repeatedCallIsAnsweredFromCache() {
        runs = 0;
        assertNull(nothing("a"));
        assertNull(nothing("a"));
        assertEquals(1, runs);
        String[] expected = {"if", "for", "switch", "try", "end"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], nested(i));
            assertEquals(expected[i], nested(i));
            // Each i adds one run for its two calls: nothing left runs at 1, so i=0 brings it to 2
            // and i=4 to 6.
            assertEquals(i + 2, runs);
        }
        assertEquals(9, square(3));
        assertEquals(9, square(3));
        // Six runs so far plus one for square(3) gives 7, so the second call was a hit.
        assertEquals(7, runs);
        assertEquals("a", inner("a"));
        // Both results must come from the argument, so the return inside the anonymous toString
        // still yields s.
        assertEquals("b", inner("b"));
    }
}
