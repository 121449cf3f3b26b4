package io.github.velvonor.mc.servus.shuttles.rail;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.shuttles.menu.ElevatorMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.shuttle.LiftUpgrades;

import java.util.function.Consumer;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A segment of an elevator shaft. Segments stack into a column ({@link #UP}/{@link #DOWN}) and
 * take rails sideways; a segment stands on solid ground or on the segment below it. Entities
 * climb through it and stand only on its top plate, like scaffolding. The lowest segment holds
 * the lift's upgrades, and using any segment opens the lowest one's menu.
 */
public class ElevatorBlock extends ConnectableBlock {
    public static final MapCodec<ElevatorBlock> CODEC = simpleCodec(ElevatorBlock::new);

    /** The top plate an entity above stands on. */
    private static final VoxelShape PLATE = Block.box(0, 14, 0, 16, 16, 16);

    public ElevatorBlock(BlockBehaviour.Properties properties) {
        super(properties, 8);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** Whether each height in the column of {@code pos} holds a segment. */
    public static IntPredicate isSegment(Level level, BlockPos pos) {
        return y -> level.getBlockState(pos.atY(y)).getBlock() instanceof ElevatorBlock;
    }

    /** The lowest segment of the shaft {@code pos} belongs to, or null when it has no entity. */
    public static @Nullable ElevatorBlockEntity bottomOf(Level level, BlockPos pos) {
        BlockPos bottom = pos.atY(LiftUpgrades.bottom(pos.getY(), isSegment(level, pos)));
        return level.getBlockEntity(bottom) instanceof ElevatorBlockEntity segment ? segment : null;
    }

    /** Lays the rail a segment replaced back at {@code pos}, with its wood, if the spot is free. */
    public static void putRailBack(ServerLevel level, BlockPos pos, @Nullable Identifier wood) {
        if (!level.getBlockState(pos).canBeReplaced()) {
            return;
        }
        BlockState rail = Block.updateFromNeighbourShapes(ServusShuttlesBlocks.RAIL.get().defaultBlockState(), level, pos);
        level.setBlock(pos, rail, Block.UPDATE_ALL);
        if (wood != null && level.getBlockEntity(pos) instanceof RailBlockEntity placed) {
            placed.materialSlot().set(wood);
        }
    }

    @Override
    protected boolean connectsTo(LevelReader level, BlockPos neighborPos, BlockState neighborState, Direction direction) {
        // The column joins up and down; rails dock on the sides.
        return direction.getAxis().isVertical()
                ? neighborState.getBlock() instanceof ElevatorBlock
                : neighborState.getBlock() instanceof RailBlock;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        return state != null && state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).getBlock() instanceof ElevatorBlock
                || level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // A segment that lost what it stands on falls, and the column above it with it.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only an entity standing above and not sneaking down is held by the plate.
        return ShaftFooting.stands(context.isAbove(PLATE, pos, true), context.isDescending()) ? PLATE : Shapes.empty();
    }

    @Override
    public boolean isScaffolding(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        // Sneaking in the shaft sinks instead of holding on as on a ladder.
        return true;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, orientation, movedByPiston);
        // A segment added below the lowest one takes over the lift's upgrades.
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof ElevatorBlockEntity segment)
                || segment.upgradeCount() == 0) {
            return;
        }
        ElevatorBlockEntity bottom = bottomOf(level, pos);
        if (bottom != null && bottom != segment) {
            // What the lowest segment has no room for drops here.
            for (ItemStack left : bottom.upgrades().insertAll(segment.upgrades().takeAll())) {
                Block.popResource(level, pos, left);
            }
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hitResult) {
        // Block items build on or beside the shaft, and the carrot keeps its own use.
        if (stack.getItem() instanceof BlockItem || stack.getItem() instanceof ConfigurationCarrotItem) {
            return InteractionResult.PASS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Every segment opens the upgrade panel of the lowest one.
        if (!level.isClientSide()) {
            ElevatorBlockEntity bottom = bottomOf(level, pos);
            if (bottom != null) {
                player.openMenu(bottom, (Consumer<RegistryFriendlyByteBuf>) buf -> ElevatorMenu.writeOpening(buf, bottom));
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElevatorBlockEntity(pos, state);
    }
}
