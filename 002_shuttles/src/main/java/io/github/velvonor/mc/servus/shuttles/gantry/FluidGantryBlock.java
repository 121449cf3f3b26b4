/*
 * Builds a multi-block fluid gantry in which every block shares this class and the PART state
 * picks its role. Only the LEFT_LOW master gets a block entity, and the other parts reach it
 * through master(), which uses GantryLayout to turn a position, part and axis into the master's
 * position. Placing the master copies its mode and status onto the beam. Removing a part clears
 * its matching siblings, and any non-master part becomes air once its master is gone. Fluid use,
 * the menu, the wrench, inspection and pipe handlers all go through master() and do nothing when
 * it returns null.
 */
package io.github.velvonor.mc.servus.shuttles.gantry;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.DataPotatoItem;
import io.github.velvonor.mc.servus.foundation.item.PotatoInspectable;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

import org.jspecify.annotations.Nullable;

/**
 * A fluid Gantry is made of several FluidGantryBlocks whose {@link #PART} state tells each
 * block's role. The LEFT_LOW part is the master and holds the block entity; the beam mirrors
 * its {@link #MODE} / ONLINE / ACTIVITY. {@link #AXIS} names where the rail runs.
 */
public class FluidGantryBlock extends BaseEntityBlock implements Wrenchable, PotatoInspectable {

    /**
     * Built from the Properties constructor with simpleCodec, and returned unchanged by codec().
     */
    public static final MapCodec<FluidGantryBlock> CODEC = simpleCodec(FluidGantryBlock::new);
    /**
     * Each GantryPart maps to a GantryLayout.Part through layout(), and GantryPart.of maps back,
     * so the two enums must stay in step.
     */
    public static final EnumProperty<GantryPart> PART = EnumProperty.create("part", GantryPart.class);
    /**
     * Reuses the vanilla horizontal axis, so only X and Z occur; run() maps X to Run.X and
     * anything else to Run.Z.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final EnumProperty<GantryMode> MODE = EnumProperty.create("mode", GantryMode.class);

    /**
     * The beam is a 12-pixel-wide bar filling the top 7 pixels (y 9 to 16) along the whole block
     * in the run direction, plus a 4x4 post hanging down to y 2.5; BEAM_X runs along x, BEAM_Z
     * along z.
     */
    private static final VoxelShape BEAM_X = Shapes.or(
            Block.box(0, 9, 2, 16, 16, 14),
            Block.box(6, 2.5, 6, 10, 9, 10));
    private static final VoxelShape BEAM_Z = Shapes.or(
            Block.box(2, 9, 0, 14, 16, 16),
            Block.box(6, 2.5, 6, 10, 9, 10));

    public FluidGantryBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is an offline, idle master on the Z axis in STORAGE mode.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(PART, GantryPart.LEFT_LOW).setValue(AXIS, Direction.Axis.Z)
                .setValue(MODE, GantryMode.STORAGE)
                .setValue(StorageNodeBlocks.ONLINE, false).setValue(StorageNodeBlocks.ACTIVITY, StorageNodeBlocks.Activity.IDLE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All five properties must be registered here, or the setValue calls in the constructor
        // would throw.
        builder.add(PART, AXIS, MODE, StorageNodeBlocks.ONLINE, StorageNodeBlocks.ACTIVITY);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master carries state; every other part returns null and defers to the master's
        // entity.
        return state.getValue(PART) == GantryPart.LEFT_LOW ? new FluidGantryBlockEntity(pos, state) : null;
    }

    public static GantryLayout.Run run(Direction.Axis axis) {
        return axis == Direction.Axis.X ? GantryLayout.Run.X : GantryLayout.Run.Z;
    }

    public static Map<GantryLayout.Part, GantryLayout.Vec> parts(BlockPos rail, Direction.Axis axis) {
        return GantryLayout.parts(vec(rail), run(axis));
    }

    /**
     * Converts to a layout Vec, asks GantryLayout for the rail anchor of this part on this run,
     * then converts back; masterPos below works the same way.
     */
    public static BlockPos railPos(BlockPos pos, BlockState state) {
        return pos(GantryLayout.rail(state.getValue(PART).layout(), vec(pos), run(state.getValue(AXIS))));
    }

    public static BlockPos masterPos(BlockPos pos, BlockState state) {
        return pos(GantryLayout.master(state.getValue(PART).layout(), vec(pos), run(state.getValue(AXIS))));
    }

    /**
     * Finds the rail first, builds the full map of part positions from it, and picks the requested
     * part, so any part can locate any sibling.
     */
    public static BlockPos partPos(BlockPos pos, BlockState state, GantryPart part) {
        return pos(parts(railPos(pos, state), state.getValue(AXIS)).get(part.layout()));
    }

    /** The gantry's block entity, reached from any of its blocks; null if the master is unloaded or does not match. */
    public static @Nullable FluidGantryBlockEntity master(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Rejects positions holding some other block, since PART and AXIS would not exist on their
        // state.
        if (!(state.getBlock() instanceof FluidGantryBlock)) return null;
        BlockPos master = masterPos(pos, state);
        // Only a full Level is checked for loading, so the lookup does not reach into an unloaded
        // chunk; a plain BlockGetter skips this check.
        if (level instanceof Level world && !world.isLoaded(master)) return null;
        // The axis comparison rejects a gantry entity of the other orientation that happens to sit
        // at the computed master position.
        return level.getBlockEntity(master) instanceof FluidGantryBlockEntity gantry
                && gantry.getBlockState().getValue(AXIS) == state.getValue(AXIS) ? gantry : null;
    }

    static GantryLayout.Vec vec(BlockPos pos) {
        return new GantryLayout.Vec(pos.getX(), pos.getY(), pos.getZ());
    }

    static BlockPos pos(GantryLayout.Vec vec) {
        return new BlockPos(vec.x(), vec.y(), vec.z());
    }

    /** A block counts as the given part only if it is this block with that part and axis. */
    private boolean isPart(BlockState state, GantryPart part, Direction.Axis axis) {
        return state.is(this) && state.getValue(PART) == part && state.getValue(AXIS) == axis;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every part except the beam is a full cube.
        if (state.getValue(PART) != GantryPart.BEAM) return Shapes.block();
        return state.getValue(AXIS) == Direction.Axis.X ? BEAM_X : BEAM_Z;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // On any neighbour change a non-master part re-checks its master position; if that spot no
        // longer holds a LEFT_LOW of the same axis, the part turns to air. The master is exempt
        // because it is its own anchor.
        if (state.getValue(PART) != GantryPart.LEFT_LOW
                && !isPart(level.getBlockState(masterPos(pos, state)), GantryPart.LEFT_LOW, state.getValue(AXIS)))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only creative breaks on the server notify the master, and this runs before the super
        // call while the master entity still exists.
        if (!level.isClientSide() && player.isCreative()) {
            FluidGantryBlockEntity master = master(level, pos);
            if (master != null) master.dropNothing();
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        BlockPos rail = railPos(pos, state);
        Direction.Axis axis = state.getValue(AXIS);
        // Visits every layout position around the same rail and clears only those still holding
        // the expected part on the same axis, so unrelated blocks nearby are never removed. Each
        // cleared part runs this again, but positions already turned to air fail the isPart check,
        // which ends the cascade.
        for (Map.Entry<GantryLayout.Part, GantryLayout.Vec> entry : parts(rail, axis).entrySet()) {
            BlockPos at = pos(entry.getValue());
            if (!at.equals(pos) && isPart(level.getBlockState(at), GantryPart.of(entry.getKey()), axis))
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only the master copies its status, and only on the server.
        if (state.getValue(PART) != GantryPart.LEFT_LOW || level.isClientSide()) return;
        // Mirror the master's mode and status onto the beam so it renders the same.
        BlockPos beamPos = partPos(pos, state, GantryPart.BEAM);
        BlockState beam = level.getBlockState(beamPos);
        // If the beam position does not hold a matching beam, nothing is copied.
        if (!isPart(beam, GantryPart.BEAM, state.getValue(AXIS))) return;
        BlockState shown = beam.setValue(MODE, state.getValue(MODE))
                .setValue(StorageNodeBlocks.ONLINE, state.getValue(StorageNodeBlocks.ONLINE))
                .setValue(StorageNodeBlocks.ACTIVITY, state.getValue(StorageNodeBlocks.ACTIVITY));
        // Block states are shared instances, so an identical result means the beam already matches
        // and no update is sent; UPDATE_CLIENTS resyncs rendering without neighbour updates.
        if (shown != beam) level.setBlock(beamPos, shown, Block.UPDATE_CLIENTS);
    }

    /** Invalidates capabilities and notifies neighbours at every part position of the gantry. */
    public static void invalidateCapabilities(Level level, BlockPos pos, BlockState state) {
        // Every part position is refreshed, not just the one changed, because each non-beam part
        // exposes the same master handler.
        for (GantryLayout.Vec part : parts(railPos(pos, state), state.getValue(AXIS)).values()) {
            BlockPos at = pos(part);
            level.invalidateCapabilities(at);
            level.updateNeighborsAt(at, state.getBlock());
        }
    }

    /** Every part except the beam exposes the master's pipe handler. */
    public static @Nullable ResourceHandler<FluidResource> pipeHandler(Level level, BlockPos pos, BlockState state) {
        // The beam never exposes a handler, and neither does a non-gantry block nor a part whose
        // master cannot be found.
        if (!(state.getBlock() instanceof FluidGantryBlock) || state.getValue(PART) == GantryPart.BEAM) return null;
        FluidGantryBlockEntity master = master(level, pos);
        return master == null ? null : master.pipeHandler();
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move any part, which keeps each part at the position its layout computes.
        return PushReaction.BLOCK;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        // These two items pass so that their own item logic handles the click.
        if (stack.getItem() instanceof ConfigurationCarrotItem || stack.getItem() instanceof DataPotatoItem)
            return InteractionResult.PASS;
        // Fluid containers always count as handled, even on the client or without a master, so the
        // click goes no further; only the server with a master moves fluid through the manual
        // handler.
        if (Transfer.isFluidContainer(stack)) {
            FluidGantryBlockEntity master = master(level, pos);
            if (!level.isClientSide() && master != null)
                FluidUtil.interactWithFluidHandler(player, hand, pos, master.manualHandler());
            return InteractionResult.SUCCESS;
        }
        // Anything else falls through to useWithoutItem, which opens the menu.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    public List<Component> potatoReport(Level level, BlockPos pos, BlockState state, Vec3 hit) {
        FluidGantryBlockEntity master = master(level, pos);
        // Without a master the report is empty.
        return master == null ? List.of() : GantryReport.of(master);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!level.isClientSide()) {
            FluidGantryBlockEntity master = master(level, pos);
            // The opening payload is written from the master so the client menu starts from its
            // data.
            if (master != null)
                player.openMenu(master, buf -> FluidGantryMenu.writeOpening(buf, master));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        // Sneak-wrenching removes the master; its removal takes the other parts with it.
        Player player = context.getPlayer();
        // Only a sneaking player with a wrench acts; a missing player or a plain click passes.
        if (player == null || !player.isShiftKeyDown()) return InteractionResult.PASS;
        Level level = context.getLevel();
        if (!level.isClientSide()) {
            FluidGantryBlockEntity master = master(level, context.getClickedPos());
            // Removes the master when one is found, and its removal then clears the other parts;
            // otherwise only the clicked block is removed.
            level.removeBlock(master != null ? master.getBlockPos() : context.getClickedPos(), false);
        }
        return InteractionResult.SUCCESS;
    }
}
