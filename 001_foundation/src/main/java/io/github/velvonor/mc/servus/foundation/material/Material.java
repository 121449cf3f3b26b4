package io.github.velvonor.mc.servus.foundation.material;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * The material registry: which {@link MaterialKind} a block stands for, how a
 * material id resolves to a block, and how a stack carries its material.
 */
public final class Material {

    /** The material block id a model reports. */
    public static final ModelProperty<Identifier> PROPERTY = new ModelProperty<>();

    /** Re-points model paths to blocks. */
    public static final ModelProperty<Map<Identifier, Identifier>> SWAPS = new ModelProperty<>();

    /**
     * Guarded by the synchronized methods of this class. Insertion order is kept.
     */
    private static final Map<Identifier, MaterialKind> BLOCKS = new LinkedHashMap<>();

    private Material() {
    }

    /** Declares a block as a grade of its material; re-registering replaces. */
    public static synchronized void register(Identifier blockId, MaterialKind kind) {
        BLOCKS.put(blockId, kind);
    }

    /** The material a block stands for, or null for an undeclared block. */
    public static @Nullable synchronized MaterialKind kindOf(Identifier blockId) {
        return BLOCKS.get(blockId);
    }

    /** The material a block stands for; an undeclared block defaults to wood. */
    public static MaterialKind kindOf(Block block) {
        // A block not declared through register counts as wood.
        MaterialKind kind = kindOf(BuiltInRegistries.BLOCK.getKey(block));
        return kind != null ? kind : MaterialKind.WOOD;
    }

    /**
     * The id if it names a registered block, else the kind's default block.
     */
    public static Identifier or(@Nullable Identifier id, MaterialKind kind) {
        // A stamped id whose block is no longer registered falls back to the kind's default, so
        // the result always names a registered block.
        return id != null && BuiltInRegistries.BLOCK.containsKey(id) ? id : kind.defaultBlock();
    }

    /**
     * The material a stack stands for; a stack that is not a block item
     * defaults to wood.
     */
    public static MaterialKind kindOf(ItemStack stack) {
        // A non-block item also counts as wood.
        return stack.getItem() instanceof BlockItem item ? kindOf(item.getBlock()) : MaterialKind.WOOD;
    }

    /**
     * The grade a stack carries — its stamped material if that is a
     * registered block, else the default block of the kind its item stands
     * for.
     */
    public static Identifier of(ItemStack stack) {
        // The stamped material wins over the block the item itself places.
        return or(
                stack.get(MaterialContent.MATERIAL.get()),
                kindOf(stack)
        );
    }

    /** The block a material id resolves to, or — for null or an unknown id — a kind's default. */
    public static Block block(@Nullable Identifier id, MaterialKind kind) {
        // or() always returns a registered id, so this lookup finds a real block.
        return BuiltInRegistries.BLOCK.getValue(or(id, kind));
    }

    /**
     * Carries a holder's stamped material onto a stack. An unstamped holder
     * leaves the stack untouched.
     */
    public static ItemStack stamp(ItemStack stack, @Nullable BlockEntity blockEntity) {
        // A holder whose slot has no raw value adds no component. The stack is changed in place
        // and also returned.
        if (blockEntity instanceof MaterialHolder holder && holder.materialSlot().raw() != null) {
            stack.set(MaterialContent.MATERIAL.get(), holder.materialSlot().raw());
        }
        return stack;
    }
}
