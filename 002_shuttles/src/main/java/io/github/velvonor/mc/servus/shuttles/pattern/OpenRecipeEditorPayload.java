/*
 * Network payload carrying one recipe id for the recipe editor; its wire form is only that
 * identifier.
 */
package io.github.velvonor.mc.servus.shuttles.pattern;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Open the recipe editor for one recipe id. */
public record OpenRecipeEditorPayload(Identifier recipe) implements CustomPacketPayload {
    public static final Type<OpenRecipeEditorPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "open_recipe_editor"));
    /**
     * Maps the identifier codec onto the record in both directions, and cast adapts it to the
     * registry-aware buffer type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRecipeEditorPayload> STREAM_CODEC =
            Identifier.STREAM_CODEC.map(OpenRecipeEditorPayload::new, OpenRecipeEditorPayload::recipe).cast();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
