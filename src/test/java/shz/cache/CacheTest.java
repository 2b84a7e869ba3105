/*
 * Checks each cache policy through annotated methods, with runs counting how often their bodies
 * execute. The runs helper turns a call sequence into a string of '+' for a miss and '.' for a
 * hit. Further tests cover a shared cache name, a weak value being collected, and @CacheKey
 * choosing which parameters form the key.
 */
package shz.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class CacheTest {
    static int runs;

    @Cacheable(name = "test.map", capacity = 1)
    static String map(String s) {
        runs++;
        return s;
    }

    @Cacheable(name = "test.map")
    static String sameName(String s) {
        runs++;
        return "other";
    }

    @Cacheable(name = "test.lru", cacheType = CacheType.LRU, capacity = 2)
    static String lru(String s) {
        runs++;
        return s;
    }

    @Cacheable(name = "test.lfu", cacheType = CacheType.LFU, capacity = 2)
    static String lfu(String s) {
        runs++;
        return s;
    }

    @Cacheable(name = "test.weak", refType = RefType.WEAK)
    static Object weak() {
        runs++;
        return new Object();
    }

    @Cacheable(name = "test.key")
    static String key(@CacheKey String id, String ignored) {
        runs++;
        return id + ignored;
    }

    /** Calls each key in turn: '+' where the body ran, '.' where the cache answered. */
    private static String runs(java.util.function.UnaryOperator<String> method, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // Comparing before and after each call means runs need not be reset between tests.
            int before = runs;
            // Each method returns its argument, so the result must equal the key whether it was
            // cached or not.
            assertEquals(key, method.apply(key));
            sb.append(runs == before ? '.' : '+');
        }
        return sb.toString();
    }

    @Test
    void mapKeepsEveryEntryAndSharesItsName() {
        // MAP keeps entries beyond its capacity of 1: three misses, then three hits.
        assertEquals("+++...", runs(CacheTest::map, "a", "b", "c", "a", "b", "c"));
        // sameName shares the "test.map" cache, so its call on "a" returns the stored "a" instead
        // of "other".
        assertEquals("a", sameName("a"));
    }

    @Test
    void lruDropsLeastRecentlyUsed() {
        // a is read before c is put, so c drops b
        assertEquals("++.+.+", runs(CacheTest::lru, "a", "b", "a", "c", "a", "b"));
    }

    @Test
    void lfuDropsLeastFrequentlyUsedOldestFirst() {
        // c drops b (a has two uses); d drops a, the older of a and c with two uses each; a drops d
        assertEquals("+.++.++.", runs(CacheTest::lfu, "a", "a", "b", "c", "c", "d", "a", "c"));
    }

    @Test
    void clearedWeakValueIsAbsent() {
        runs = 0;
        weak();
        // Collects until the weak value is cleared and the body runs again; the loop stops after
        // 20 tries or once runs leaves 1.
        for (int i = 0; i < 20 && runs == 1; i++) {
            System.gc();
            assertNotNull(weak());
        }
        // Exactly one rerun is expected after the value was cleared.
        assertEquals(2, runs);
    }

    @Test
    void cacheKeyChoosesParameters() {
        runs = 0;
        assertEquals("1x", key("1", "x"));
        // Only id forms the key, so "y" is ignored and the cached "1x" comes back.
        assertEquals("1x", key("1", "y"));
        assertEquals("2y", key("2", "y"));
        // Two distinct ids mean exactly two body runs.
        assertEquals(2, runs);
    }
}
