// Stand-in for Minecraft's byte/int/long array tags: only what Servus calls.
// One class holding a copy of the primitive array.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ArrayTag implements Tag {
    private final Object array;

    /**
     * Each constructor clones its argument, while the game's array tags keep the array they are
     * given.
     */
    public ArrayTag(byte[] values) { this.array = values.clone(); }
    public ArrayTag(int[] values) { this.array = values.clone(); }
    public ArrayTag(long[] values) { this.array = values.clone(); }

    public Object array() { return array; }

    @Override
    public Tag copy() {
        return switch (array) {
            case byte[] b -> new ArrayTag(b);
            case int[] i -> new ArrayTag(i);
            default -> new ArrayTag((long[]) array);
        };
    }

    public java.util.List<Tag> elements() {
        return switch (array) {
            case byte[] b -> { java.util.List<Tag> l = new java.util.ArrayList<>(); for (byte v : b) l.add(new NumericTag(v)); yield l; }
            case int[] i -> Arrays.stream(i).<Tag>mapToObj(NumericTag::new).toList();
            default -> Arrays.stream((long[]) array).<Tag>mapToObj(NumericTag::new).toList();
        };
    }

    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && Arrays.deepEquals(new Object[] {array}, new Object[] {t.array}); }
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[] {array}); }

    /**
     * Prints Java's array form, such as [B;[1, 2]], not the game's SNBT form, such as [B;1B,2B].
     */
    @Override
    public String toString() {
        return switch (array) {
            case byte[] b -> "[B;" + Arrays.toString(b) + "]";
            case int[] i -> "[I;" + Arrays.toString(i) + "]";
            default -> "[L;" + Arrays.toString((long[]) array) + "]";
        };
    }
}
