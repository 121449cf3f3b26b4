// Stand-in for Minecraft's numeric tags (byte, short, int, long, float, double): only what Servus calls.
// One class keeping the boxed type.
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override public Tag copy() { return this; }

    @Override
    public String toString() {
        return switch (value) {
            case Byte b -> b + "b";
            case Short s -> s + "s";
            case Long l -> l + "L";
            case Float f -> f + "f";
            case Double d -> d + "d";
            default -> value.toString();
        };
    }
}
