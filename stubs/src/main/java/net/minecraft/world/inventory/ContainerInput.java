// Stand-in for Minecraft's ContainerInput: only what Servus calls.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, THROW
}
