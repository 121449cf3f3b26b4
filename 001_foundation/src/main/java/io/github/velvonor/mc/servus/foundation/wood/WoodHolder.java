package io.github.velvonor.mc.servus.foundation.wood;

/** Implemented by block entities that store a wood. */
public interface WoodHolder {

    /**
     * Wood.stamp reads raw() from this slot and copies only a non-null value onto a stack.
     */
    WoodSlot woodSlot();
}
