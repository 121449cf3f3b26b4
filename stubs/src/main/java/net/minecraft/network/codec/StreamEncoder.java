// Stand-in for Minecraft's StreamEncoder: only what Servus calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
