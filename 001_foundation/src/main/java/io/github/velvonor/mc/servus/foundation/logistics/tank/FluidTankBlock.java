/*
 * A see-through fluid tank block whose state carries six direction flags, all false by default,
 * while the fluid lives in its FluidTankBlockEntity. Right-clicking with a fluid container runs
 * the library's fluid-handler interaction on the server. An empty hand instead shows an overlay
 * built by describe from the tank's content and capacity, and any other item passes. potatoReport
 * builds an inspection report from the same block entity through TankReport.
 */
package io.github.velvonor.mc.servus.foundation.logistics.tank;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.item.PotatoInspectable;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

/** Fluid tank block with one boolean connection property per direction and no GUI. */
public class FluidTankBlock extends BaseEntityBlock implements PotatoInspectable {
    public static final MapCodec<FluidTankBlock> CODEC = simpleCodec(FluidTankBlock::new);

    @Override
    public List<Component> potatoReport(final Level level, final BlockPos pos,
            final BlockState state, final Vec3 hit) {
        // Yields an empty report when the block entity at pos is missing or is not a tank.
        return level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank
                ? TankReport.of(tank) : List.of();
    }

    /**
     * Reuses vanilla's direction-to-property map, so property(direction) returns the very
     * instances registered in createBlockStateDefinition.
     */
    private static final Map<Direction, BooleanProperty> PROPERTIES = PipeBlock.PROPERTY_BY_DIRECTION;

    public FluidTankBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The superclass constructor has already run createBlockStateDefinition, so the state here
        // holds all six flags, and each is cleared so a new tank starts unconnected.
        BlockState state = stateDefinition.any();
        for (final BooleanProperty property : PROPERTIES.values()) {
            state = state.setValue(property, false);
        }
        registerDefaultState(state);
    }

    public static BooleanProperty property(final Direction direction) {
        return PROPERTIES.get(direction);
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Every flag must be registered here, or the constructor's setValue calls would fail on an
        // unknown property.
        builder.add(PROPERTIES.values().toArray(new BooleanProperty[0]));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * This override and the next two let light through the block: skylight passes, nothing is
     * dampened, and full shade brightness keeps the tank from darkening its own faces.
     */
    @Override
    protected boolean propagatesSkylightDown(final BlockState state) {
        return true;
    }

    @Override
    protected int getLightDampening(final BlockState state) {
        return 0;
    }

    @Override
    protected float getShadeBrightness(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return 1.0F;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.MODEL;
    }

    /** Fluid containers fill/drain directly; everything else passes through. */
    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                          final BlockPos pos, final Player player, final InteractionHand hand,
                                          final BlockHitResult hitResult) {
        if (stack.isEmpty()) {
            // falls through to useWithoutItem, which shows the content
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // PASS leaves the click to the item's own use and to other handlers.
        if (!Transfer.isFluidContainer(stack)) {
            return InteractionResult.PASS;
        }
        // Fluid moves only on the server, while the client still returns SUCCESS so the hand
        // swings at once.
        if (!level.isClientSide()) {
            FluidUtil.interactWithFluidHandler(player, hand, level, pos, hitResult.getDirection(), null);
        }
        // Reported as a success even when no fluid actually moved.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hitResult) {
        // tankContent and tankCapacity read the whole network when the tank is linked, so the
        // message shows the shared total rather than this block's share.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) {
            player.sendOverlayMessage(describe(tank.tankContent(), tank.tankCapacity()));
        }
        return InteractionResult.SUCCESS;
    }

    /** Message describing the tank's content and capacity. */
    public static Component describe(final FluidStack content, final int capacity) {
        // The empty message takes only the capacity, while a filled one takes name, amount and
        // capacity, for example 4000 of 16000.
        if (content.isEmpty()) {
            return Component.translatable("message.servus_foundation.fluid_tank.empty", capacity);
        }
        return Component.translatable("message.servus_foundation.fluid_tank.content",
                content.getHoverName(), content.getAmount(), capacity);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new FluidTankBlockEntity(pos, state);
    }
}
