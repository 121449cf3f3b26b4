package io.github.velvonor.mc.servus.shuttles.rack;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.block.BlockEntityItems;
import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.DataPotatoItem;
import io.github.velvonor.mc.servus.foundation.item.PotatoInspectable;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.shuttles.menu.HeavyRackMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneLabelItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A bay in a heavy rack. A rack is a horizontal row of side-by-side bays facing the same way.
 * Neighbouring bays joined along the rack axis form a <em>section</em>, whose size on placement
 * is limited by {@link ShuttlesStatsManager#rackBaysPerSection}. Which bays join is encoded in
 * {@link #LEFT} and {@link #RIGHT}, which each describe the bay's neighbour on that side; on
 * placement only bays of the same wood ({@link HeavyRackBlockEntity#wood}) are counted.
 */
public class HeavyRackBlock extends BaseEntityBlock implements Wrenchable, PotatoInspectable {
    public static final MapCodec<HeavyRackBlock> CODEC = simpleCodec(HeavyRackBlock::new);

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty LEFT = BooleanProperty.create("left");
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");

    /** Bounds how far a section search walks before giving up. */
    private static final int MAX_SECTION_WALK = 64;

    public HeavyRackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LEFT, false)
                .setValue(RIGHT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, LEFT, RIGHT});
    }

    /** True for another heavy rack bay of the same orientation, regardless of wood type. */
    private static boolean sameRow(BlockState state, BlockState neighbour) {
        return neighbour.getBlock() instanceof HeavyRackBlock
            && neighbour.getValue(FACING) == state.getValue(FACING);
    }

    /** The wood type of the rack bay at the position, or the default wood if it isn't one. */
    private static Identifier woodAt(BlockGetter level, BlockPos pos) {
        // A position without a rack block entity counts as the default wood. So a bay whose entity
        // is absent can join runs of the default wood.
        return level.getBlockEntity(pos) instanceof HeavyRackBlockEntity rack
            ? rack.wood() : HeavyRackBlockEntity.DEFAULT_WOOD;
    }

    /** True for another heavy rack bay of the same orientation and wood type. */
    private static boolean sameBay(BlockState state, Identifier wood, BlockGetter level, BlockPos pos) {
        return sameRow(state, level.getBlockState(pos)) && wood.equals(woodAt(level, pos));
    }

    /** Size of the same-wood run starting from the neighbour off the given end (0 if not a bay). */
    private static int sectionSize(BlockState state, Identifier wood, BlockGetter level, BlockPos pos, Direction direction) {
        // Walking toward the counter-clockwise side continues through bays whose LEFT flag is set,
        // and the other way through RIGHT. For example, with three same-wood bays on the
        // counter-clockwise side where the nearest two have LEFT set and the farthest does not,
        // the result is 3. This bay itself is never counted.
        BooleanProperty onward = direction == state.getValue(FACING).getCounterClockWise() ? LEFT : RIGHT;
        BlockPos cursor = pos.relative(direction);
        BlockState current = level.getBlockState(cursor);
        // The first neighbour is counted even if its own flag does not point onward. Only the bays
        // beyond it depend on the flag chain.
        if (!sameBay(state, wood, level, cursor)) {
            return 0;
        }
        int size = 1;
        // The walk stops after MAX_SECTION_WALK bays, so a longer run reports at most that many.
        while (size < MAX_SECTION_WALK && current.getValue(onward)) {
            cursor = cursor.relative(direction);
            current = level.getBlockState(cursor);
            if (!sameBay(state, wood, level, cursor)) {
                break;
            }
            size++;
        }
        return size;
    }

    /**
     * The section containing the given bay as a run of positions, ordered along the rack axis
     * and bounded by {@link #MAX_SECTION_WALK}; empty when {@code pos} is not a heavy rack bay.
     */
    public static List<BlockPos> section(BlockGetter level, BlockPos pos) {
        BlockState start = level.getBlockState(pos);
        if (!(start.getBlock() instanceof HeavyRackBlock)) {
            return List.of();
        }
        Direction right = start.getValue(FACING).getClockWise();
        // Each predicate tests the bay at an offset along the clockwise axis. It asks whether that
        // bay is joined on the matching end. Orientation counts but wood does not, unlike the
        // placement-time size check.
        int[] offsets = RackSection.bays(
            offset -> joined(start, level.getBlockState(pos.relative(right, offset)), LEFT),
            offset -> joined(start, level.getBlockState(pos.relative(right, offset)), RIGHT),
            MAX_SECTION_WALK);
        List<BlockPos> bays = new ArrayList<>(offsets.length);
        for (int offset : offsets) {
            bays.add(pos.relative(right, offset));
        }
        // Returned list is unmodifiable.
        return List.copyOf(bays);
    }

    /** Whether the state's bay is a same-orientation neighbour joined on the matching end. */
    private static boolean joined(BlockState start, BlockState state, BooleanProperty flag) {
        return sameRow(start, state) && state.getValue(flag);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        BlockGetter level = context.getLevel();
        BlockState below = level.getBlockState(pos.below());
        // Stacked racks share the orientation of the rack below.
        Direction facing = below.getBlock() instanceof HeavyRackBlock
            ? below.getValue(FACING)
            : context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState().setValue(FACING, facing);
        // Runs are measured against the wood being placed, so bays of another wood count as
        // no neighbour at all.
        Identifier wood = HeavyRackBlockEntity.woodOf(context.getItemInHand());
        // Read at every placement, so a changed limit only affects bays placed afterwards.
        // Existing sections keep their flags.
        int max = ShuttlesStatsManager.INSTANCE.rackBaysPerSection();
        int leftSize = sectionSize(state, wood, level, pos, facing.getCounterClockWise());
        int rightSize = sectionSize(state, wood, level, pos, facing.getClockWise());

        // A rack below this bay sets the boundaries to match, so stacked levels keep the
        // same sections.
        Boolean leftBelow = joinFromBelow(state, level, pos, facing.getCounterClockWise(), LEFT, RIGHT);
        Boolean rightBelow = joinFromBelow(state, level, pos, facing.getClockWise(), RIGHT, LEFT);
        // Even when the rack below says join, a side with no same-wood bay beside it stays
        // unjoined.
        boolean joinLeft = leftBelow != null
            ? leftBelow && leftSize > 0
            : RackRow.joinLeft(leftSize, max);
        boolean joinRight = rightBelow != null
            ? rightBelow && rightSize > 0
            : RackRow.joinRight(joinLeft, leftSize, rightSize, max);
        return state.setValue(LEFT, joinLeft).setValue(RIGHT, joinRight);
    }

    /**
     * The join flag the rack below dictates for the given side, or null when there is no
     * same-orientation rack below. Checks below this bay first, then below the neighbour on
     * the given side.
     */
    private static Boolean joinFromBelow(BlockState state, BlockGetter level, BlockPos pos, Direction side,
            BooleanProperty ownFlag, BooleanProperty neighbourFlag) {
        // Returns a Boolean rather than a boolean because null means "no rack below to copy".
        // Callers then fall back to sizing by run length.
        BlockState below = level.getBlockState(pos.below());
        if (sameRow(state, below)) {
            return below.getValue(ownFlag);
        }
        // The neighbour's opposite flag is read because that flag points back at the column above
        // this bay. Like sameRow, this ignores wood.
        BlockState belowNeighbour = level.getBlockState(pos.relative(side).below());
        if (sameRow(state, belowNeighbour)) {
            return belowNeighbour.getValue(neighbourFlag);
        }
        return null;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Skipping a state change of an existing bay stops the flag updates made by mirror from
        // re-running this method on the neighbour. Without it, each join would cascade down the
        // row.
        if (level.isClientSide() || oldState.is(this)) {
            return;
        }
        // Set the matching join flag on the neighbours this bay joined.
        Direction facing = state.getValue(FACING);
        mirror(level, pos.relative(facing.getCounterClockWise()), RIGHT, state.getValue(LEFT), state);
        mirror(level, pos.relative(facing.getClockWise()), LEFT, state.getValue(RIGHT), state);
        // Storage nodes at this bay or beside it rebuild their links.
        for (BlockPos bay : List.of(pos, pos.relative(facing.getCounterClockWise()), pos.relative(facing.getClockWise()))) {
            if (level.getBlockEntity(bay) instanceof StorageNodeBlockEntity node) {
                node.refreshLinks();
            }
        }
        // The section changed shape, so refresh its dock.
        refreshDock(level, section(level, pos));
    }

    /**
     * If the adjacent bay is same-orientation and should join but doesn't, set its keyed flag.
     */
    private static void mirror(Level level, BlockPos neighbourPos, BooleanProperty flag, boolean joined, BlockState placed) {
        BlockState neighbour = level.getBlockState(neighbourPos);
        // Only ever sets a flag and never clears one. Clearing is left to updateShape. Like
        // sameRow, this check ignores wood.
        if (joined && sameRow(placed, neighbour) && !neighbour.getValue(flag)) {
            // UPDATE_CLIENTS alone sends the change without notifying the neighbour's own
            // neighbours.
            level.setBlock(neighbourPos, neighbour.setValue(flag, true), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        Direction facing = state.getValue(FACING);
        // Wood is not compared here, so a same-orientation bay of another wood keeps an existing
        // join.
        boolean same = sameRow(state, neighborState);
        // A side loses its join once its neighbour is no longer a bay of this row.
        if (direction == facing.getCounterClockWise()) {
            // Only removes a join; a side is never joined here. Vertical, front and back
            // neighbours leave the state unchanged.
            return same ? state : state.setValue(LEFT, false);
        }
        if (direction == facing.getClockWise()) {
            return same ? state : state.setValue(RIGHT, false);
        }
        return state;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HeavyRackBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker, so serverTick runs only on the server. createTickerHelper
        // yields null for a block entity of any other type.
        if (level.isClientSide()) {
            return null;
        }
        return createTickerHelper(type, ServusShuttlesBlockEntities.HEAVY_RACK.get(),
            (tickLevel, tickPos, tickState, tickEntity) ->
                HeavyRackBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Configuration tools keep their own behaviour.
        if (stack.getItem() instanceof ConfigurationCarrotItem || stack.getItem() instanceof ZoneLabelItem
                || stack.getItem() instanceof DataPotatoItem) {
            return InteractionResult.PASS;
        }
        // Only the front face passes on to the empty-hand interaction.
        return hitResult.getDirection() == state.getValue(FACING)
            ? InteractionResult.TRY_WITH_EMPTY_HAND
            : InteractionResult.PASS;
    }

    @Override
    public List<Component> potatoReport(Level level, BlockPos pos, BlockState state, Vec3 hit) {
        return RackReport.of(level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the front face opens the rack.
        if (hitResult.getDirection() != state.getValue(FACING)) {
            return InteractionResult.PASS;
        }
        // The menu opens only on the server. The section positions are written into the opening
        // buffer for the client side of the menu.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof HeavyRackBlockEntity rack) {
            // The menu receives the whole section.
            player.openMenu(rack, (Consumer<RegistryFriendlyByteBuf>)
                    buf -> HeavyRackMenu.writeSection(buf, level, pos));
        }
        // SUCCESS is returned on both sides for a front click, even on the client where nothing is
        // opened.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, @Nullable Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, orientation, movedByPiston);
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof HeavyRackBlockEntity rack)) {
            return;
        }
        // Only a rail coming or going directly in front changes the section's dock.
        if (rack.frontRailChanged()) {
            refreshDock(level, section(level, pos));
        }
    }

    /** True when a rail sits directly in front of the given rack bay. */
    public static boolean railInFront(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof HeavyRackBlock
            && level.getBlockState(pos.relative(state.getValue(FACING))).getBlock() instanceof RailBlock;
    }

    /**
     * Invalidates the capabilities of every given bay and notifies its neighbours, so anything
     * attached to the section re-reads it.
     */
    public static void refreshDock(Level level, List<BlockPos> bays) {
        for (BlockPos bay : bays) {
            // Every bay in the section is invalidated, not just the changed one. This is because
            // capability lookups on any bay may depend on the whole section.
            level.invalidateCapabilities(bay);
            level.updateNeighborsAt(bay, level.getBlockState(bay).getBlock());
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // The section may have split in two; refresh each side that's left.
        Direction facing = state.getValue(FACING);
        // Each remaining side is walked separately because the removed bay may have been the only
        // link between them.
        for (BlockPos side : List.of(pos.relative(facing.getCounterClockWise()), pos.relative(facing.getClockWise()))) {
            if (level.getBlockState(side).getBlock() instanceof HeavyRackBlock) {
                refreshDock(level, section(level, side));
            }
        }
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        // A null player, such as a non-player use, never dismantles.
        boolean dismantle = player != null && player.isShiftKeyDown();
        if (!level.isClientSide() && dismantle) {
            ItemStack drop = new ItemStack(this);
            if (level.getBlockEntity(pos) instanceof HeavyRackBlockEntity rack) {
                // Contents are saved into the dropped item and the bay is then emptied. This way
                // the contents exist only in that item when the block is removed.
                BlockEntityItems.saveToItem(rack, drop, level.registryAccess());
                rack.clear();
            }
            Block.popResource(level, pos, drop);
            level.removeBlock(pos, false);
        }
        // Only consume the use when dismantling; otherwise it falls through to normal use.
        return dismantle ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
