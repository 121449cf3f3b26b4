package io.github.velvonor.mc.servus.foundation.wood;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Shared wood helpers: the default wood, the model properties, the registry of
 * wood blocks and the resolution of wood ids to planks blocks.
 * <p>
 * A wood id is the registry id of a block whose particle texture is used in
 * place of the board texture.
 */
public final class Wood {

    /** The default wood: oak planks. */
    public static final Identifier DEFAULT = BuiltInRegistries.BLOCK.getKey(Blocks.OAK_PLANKS);

    /** ModelData property: the wood a block renders with. */
    public static final ModelProperty<Identifier> PROPERTY = new ModelProperty<>();

    /** The board texture that wood-textured models are authored with. */
    public static final Identifier BOARD = Identifier.fromNamespaceAndPath(
            "servus_foundation", "block/wood_board");

    /** ModelData property: optional texture swaps (texture id -> replacement texture id). */
    public static final ModelProperty<Map<Identifier, Identifier>> SWAPS = new ModelProperty<>();

    private Wood() {}

    /**
     * Insertion order is kept and duplicate ids are ignored; all access goes through the
     * synchronized methods below.
     */
    private static final Set<Identifier> BLOCKS = new LinkedHashSet<>();

    /** Registers a block as a wood block. */
    public static synchronized void register(Identifier blockId) {
        BLOCKS.add(blockId);
    }

    /** True for blocks registered via {@link #register(Identifier)}. */
    public static synchronized boolean isWoodBlock(Identifier blockId) {
        return BLOCKS.contains(blockId);
    }

    /** Null or non-block ids fall back to DEFAULT. */
    public static Identifier or(@Nullable Identifier id) {
        // Ids not in the block registry fall back to DEFAULT, so block() only ever looks up a
        // registered id.
        return id != null && BuiltInRegistries.BLOCK.containsKey(id) ? id : DEFAULT;
    }

    /** The wood stored on the stack; DEFAULT when absent or not a block. */
    public static Identifier of(ItemStack stack) {
        return or(stack.get(WoodContent.WOOD.get()));
    }

    /** Resolves a wood id to its planks block (used for texture lookups). */
    public static Block block(Identifier wood) {
        return BuiltInRegistries.BLOCK.getValue(or(wood));
    }

    /** Copies a wood holder's stored wood onto the stack. */
    public static ItemStack stamp(ItemStack stack, @Nullable BlockEntity blockEntity) {
        // Only a set value is written: an unset slot, a null or a non-holder block entity leaves
        // the stack as it was, with no DEFAULT stamped.
        if (blockEntity instanceof WoodHolder holder && holder.woodSlot().raw() != null) {
            stack.set(WoodContent.WOOD.get(), holder.woodSlot().raw());
        }
        // Returns the same stack it was given, so calls can be chained.
        return stack;
    }
}
