// Stand-in for Minecraft's RecipeDisplay: only what Servus calls.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();
}
