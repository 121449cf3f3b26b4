package io.github.velvonor.mc.servus.foundation.machine.anchor;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Ender Anchor block. Whoever places it owns it; a sneaking wrench dismantles it into an item
 * that keeps its upgrades and pan instead of dropping them loose.
 */
public class EnderAnchorBlock extends MachineBlock {

    public static final MapCodec<EnderAnchorBlock> CODEC = simpleCodec(EnderAnchorBlock::new);

    public EnderAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected BlockEntityType<? extends MachineBlockEntity> blockEntityType() {
        return MachineContent.ENDER_ANCHOR_ENTITY.get();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server records the owner; a placement without a placer leaves it unowned.
        if (!level.isClientSide() && placer != null
                && level.getBlockEntity(pos) instanceof EnderAnchorBlockEntity anchor) {
            anchor.setOwner(placer.getUUID());
        }
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        // A sneaking wrench saves the anchor onto its item, so the upgrades must stay in their slots.
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()
                && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof EnderAnchorBlockEntity anchor) {
            anchor.keepUpgradesOnRemove();
        }
        return super.onWrench(context, state);
    }
}
