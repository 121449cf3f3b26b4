package io.github.velvonor.mc.servus.foundation.side;

/** A tank the fluid side rows can name; {@code key} is its translation key. */
public record SideTank(String key) {
}
