/*
 * Turns a facing into a blockstate y rotation by adding 180 modulo 360.
 */
package io.github.velvonor.mc.servus.foundation.datagen.model;

import net.minecraft.core.Direction;

public final class ModelRotations {

    private ModelRotations() {
    }

    public static int rotationY(Direction facing) {
        return ((int) facing.toYRot() + 180) % 360;
    }
}
