/*
 * Demonstrates @Cacheable on three static methods, using a shared counter to show how often each
 * body really runs. Calls come in groups, and the counter is printed and then reset after each
 * group.
 */
import shz.cache.CacheType;
import shz.cache.Cacheable;

/**
 * Marks methods @Cacheable and counts how often their bodies run.
 */
public class CacheExample {
    static int runs;

    @Cacheable(name = "square")
    static Integer square(int n) {
        runs++;
        return n * n;
    }

    @Cacheable(name = "missing")
    static String missing(String name) {
        runs++;
        return null;
    }

    @Cacheable(name = "recent", cacheType = CacheType.LRU, capacity = 2)
    static String recent(String s) {
        runs++;
        return s.toUpperCase();
    }

    public static void main(String[] args) {
        // Both square calls finish before runs is read, because string concatenation evaluates its
        // operands from left to right.
        System.out.println("square(4) = " + square(4) + ", square(4) = " + square(4) + ", body runs: " + runs);
        runs = 0;
        System.out.println("missing(x) = " + missing("x") + ", missing(x) = " + missing("x") + ", body runs: " + runs);
        runs = 0;
        recent("a");
        recent("b");
        recent("c");
        recent("c");
        System.out.println("LRU of 2 after a, b, c, c: body runs: " + runs);
        recent("b");
        System.out.println("b again (kept): body runs: " + runs);
        recent("a");
        // With two entries, c pushed out a, the least recently used key, so b is still held while
        // a must run again.
        System.out.println("a again (dropped): body runs: " + runs);
    }
}
