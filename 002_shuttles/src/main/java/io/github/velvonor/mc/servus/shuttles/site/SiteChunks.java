package io.github.velvonor.mc.servus.shuttles.site;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.LongPredicate;

/** The chunk span, pure for tests: a set of packed chunk positions and the merge of an
 *  old span with a new one. */
public final class SiteChunks {
    private SiteChunks() {}

    /** A chunk packed into one key: x in the low 32 bits, z in the high 32 bits. */
    public static long key(int chunkX, int chunkZ) {
        // Masking each half keeps a negative x from sign-extending into z; key(-1, 2) is
        // 0x2_FFFF_FFFF.
        return (chunkX & 0xFFFF_FFFFL) | ((chunkZ & 0xFFFF_FFFFL) << 32);
    }

    /** The key of the chunk holding a horizontal block position. */
    public static long ofBlock(int blockX, int blockZ) {
        // The arithmetic shift floors, so block -1 lies in chunk -1, not 0.
        return key(blockX >> 4, blockZ >> 4);
    }

    public static int x(long key) {
        // Keeps the low 32 bits, restoring a negative x.
        return (int) key;
    }

    public static int z(long key) {
        // Unsigned shift, then the cast restores a negative z.
        return (int) (key >>> 32);
    }

    /** The span of a set of horizontal block columns. */
    public static Set<Long> ofBlocks(Collection<int[]> columns) {
        // Duplicates collapse; first-seen order is kept.
        Set<Long> keys = new LinkedHashSet<>();
        for (int[] column : columns) {
            // Each column is {x, z}.
            keys.add(ofBlock(column[0], column[1]));
        }
        return keys;
    }

    /**
     * Starts from the current span; when any chunk of the previous span is no longer
     * loaded, the previous span is kept as well.
     *
     * @param loaded whether a chunk is loaded right now
     */
    public static Set<Long> merge(Set<Long> previous, Set<Long> current, LongPredicate loaded) {
        Set<Long> merged = new LinkedHashSet<>(current);
        boolean whole = true;
        // An empty previous span counts as whole, so only the current one is returned.
        for (long key : previous) whole &= loaded.test(key);
        if (!whole) merged.addAll(previous);
        return merged;
    }
}
