// Stand-in for Minecraft's FormattedCharSequence: only what Servus calls.
// Holds the plain text it shows.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
