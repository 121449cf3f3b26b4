/*
 * Models a block that connects on each of its six sides. Each world direction has a boolean state
 * property, and the block's shape is a central cube joined with one arm for every property that is
 * true. The subclass's connectsTo decides the values: all six are set at placement, and one
 * direction is set again whenever updateShape reports a change on that side. Shapes are built the
 * first time a state is asked for and then cached. By default the block refuses fluids, leaves the
 * configuration carrot to the item, and drops itself as an item when shift-wrenched on the server.
 */
package io.github.velvonor.mc.servus.foundation.block;

import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.foundation.material.Material;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A block whose six sides independently "connect" — it grows an arm toward each
 * connected neighbour, exactly like pipes and cables. Subclasses define what
 * counts as a connection ({@link #connectsTo}); this class owns the shared
 * arm-and-core shape and the per-side connection state.
 */
public abstract class ConnectableBlock extends BaseEntityBlock implements Wrenchable, LiquidBlockContainer {
    /**
     * One boolean per world direction.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

    private final VoxelShape center;
    private final Map<Direction, VoxelShape> arms;
    /**
     * Holds one entry per distinct block state that is queried; the key is the whole state, so any
     * extra properties a subclass adds also split the cache.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    /**
     * @param radius core half-size in pixels; arms run between core and edge
     */
    protected ConnectableBlock(BlockBehaviour.Properties properties, int radius) {
        super(properties);
        // Worked example: radius 3 gives lo 5 and hi 11, so the core spans pixels 5 to 11 on each
        // axis and the north arm runs from z 0 to 5, bridging the core to the block's north face.
        // The boxes stay inside the 0 to 16 pixel block only while radius is between 0 and 8.
        int lo = 8 - radius;
        int hi = 8 + radius;

        center = Block.box(lo, lo, lo, hi, hi, hi);
        arms = Map.of(
                Direction.NORTH, Block.box(lo, lo, 0, hi, hi, lo),
                Direction.SOUTH, Block.box(lo, lo, hi, hi, hi, 16),
                Direction.WEST, Block.box(0, lo, lo, lo, hi, hi),
                Direction.EAST, Block.box(hi, lo, lo, 16, hi, hi),
                Direction.DOWN, Block.box(lo, 0, lo, hi, lo, hi),
                Direction.UP, Block.box(lo, hi, lo, hi, 16, hi));

        // Every side starts unconnected; getStateForPlacement and updateShape set the real values.
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false)
                .setValue(SOUTH, false)
                .setValue(WEST, false)
                .setValue(EAST, false)
                .setValue(UP, false)
                .setValue(DOWN, false));
    }

    /**
     * The connection property for a given world direction.
     */
    public static BooleanProperty property(Direction direction) {
        // The switch covers every Direction constant with no default, so it never returns null.
        return switch (direction) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    /**
     * Whether this block connects to the neighbour sitting {@code direction} away.
     */
    protected abstract boolean connectsTo(LevelReader level, BlockPos neighborPos,
                                          BlockState neighborState, Direction direction);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The constructor's default state and property(direction) both depend on these six
        // properties; a subclass that adds its own must keep them, or setValue on them will throw.
        builder.add(NORTH, SOUTH, WEST, EAST, UP, DOWN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState blockState) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();

        BlockState state = defaultBlockState();
        // Each neighbour is read from the level and passed to connectsTo, so a newly placed block
        // links up with the neighbours already there.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            state = state.setValue(property(direction),
                    connectsTo(level, neighborPos, level.getBlockState(neighborPos), direction));
        }
        // The fluid check runs last, so it sees the fully connected state and can modify it; a
        // null result cancels the placement.
        return placedInto(state, level.getFluidState(pos));
    }

    /**
     * Refine the prospective placement state against the fluid currently occupying
     * the position (e.g. a waterlogged variant). Returns {@code null} to reject this
     * placement entirely. The default rejects fluid sources but accepts flowing fluid.
     */
    protected @Nullable BlockState placedInto(BlockState state, FluidState fluid) {
        // For example, placing into a water source returns null and the placement fails, while
        // placing into flowing water proceeds with the state unchanged.
        return fluid.isSource() ? null : state;
    }

    // Default to "cannot contain". Subclasses supporting waterlogging override these.

    @Override
    public boolean canPlaceLiquid(@Nullable LivingEntity user, BlockGetter level, BlockPos pos,
                                  BlockState state, Fluid fluid) {
        // Together with placeLiquid returning false, this stops buckets and other fluid sources
        // from filling the block.
        return false;
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        // Only the side whose neighbour changed is recomputed; the other five connections keep
        // their stored values.
        return state.setValue(property(direction),
                connectsTo(level, neighborPos, neighborState, direction));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The union of the core and up to six arms is built once per state, so repeated queries do
        // not redo the Shapes.or calls.
        return shapes.computeIfAbsent(state, s -> {
            VoxelShape shape = center;
            for (Direction direction : Direction.values()) {
                if (s.getValue(property(direction))) {
                    shape = Shapes.or(shape, arms.get(direction));
                }
            }
            return shape;
        });
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (stack.getItem() instanceof ConfigurationCarrotItem) {
            // PASS lets the interaction go on to the held carrot's own use, so the block's
            // empty-hand handling does not run.
            return InteractionResult.PASS;
        }
        // Any other item: fall through to useWithoutItem.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /**
     * Shift-wrenching picks up the block with its material; otherwise passes.
     */
    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Player player = context.getPlayer();
        if (player != null && player.isShiftKeyDown()) {
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            // Only the server drops and removes the block; the client still returns SUCCESS so
            // both sides agree the wrench use was handled.
            if (!level.isClientSide()) {
                // The block entity is read before removeBlock, because after removal it would no
                // longer be found at this position.
                Block.popResource(level, pos,
                        Material.stamp(new ItemStack(this), level.getBlockEntity(pos)));
                level.removeBlock(pos, false);
            }
            return InteractionResult.SUCCESS;
        }
        // Without shift the wrench does nothing here, and PASS leaves the use to other handling.
        return InteractionResult.PASS;
    }
}
