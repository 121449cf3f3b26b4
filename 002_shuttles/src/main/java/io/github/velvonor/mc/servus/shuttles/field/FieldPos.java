package io.github.velvonor.mc.servus.shuttles.field;

/**
 * A block position free of Minecraft types, so the field math stays unit-testable without a world.
 */
public record FieldPos(int x, int y, int z) {
}
