// Stand-in for Minecraft's Sheets: only what Servus calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class Sheets {
    private static final RenderType CUTOUT_BLOCK = sheet("cutout_block_sheet");
    private static final RenderType TRANSLUCENT_BLOCK = sheet("translucent_block_sheet");
    private static final RenderType TRANSLUCENT_BLOCK_ITEM = sheet("translucent_block_item_sheet");

    private Sheets() {
    }

    private static RenderType sheet(String name) {
        // No pipeline here; the game's sheet types draw the block atlas through a pipeline.
        return RenderType.create(name, RenderSetup.builder(null).createRenderSetup());
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK;
    }

    public static RenderType translucentBlockSheet() {
        return TRANSLUCENT_BLOCK;
    }

    public static RenderType translucentBlockItemSheet() {
        return TRANSLUCENT_BLOCK_ITEM;
    }
}
