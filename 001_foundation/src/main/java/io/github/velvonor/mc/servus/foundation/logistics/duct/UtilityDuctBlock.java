/*
 * Implements a waterloggable duct block whose connections, outline, appearance and interactions
 * are all read from its UtilityDuctBlockEntity rather than from the block state alone. The state
 * holds one connection property per direction plus WATERLOGGED; refreshConnections rewrites those
 * properties from the entity's arms, and connectsTo gives the same answer during neighbour shape
 * updates. getShape turns the entity's line, arm, panel and pose masks into a VoxelShape through
 * the static shape method, which caches each result under a packed long key. Wrench use removes a
 * panel or the whole block when sneaking, and otherwise opens the menu of an endpoint arm; an
 * empty hand shows a data-network summary.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.data.DataSummary;
import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.DataPotatoItem;
import io.github.velvonor.mc.servus.foundation.item.PotatoInspectable;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeItem;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class UtilityDuctBlock extends ConnectableBlock implements PotatoInspectable, SimpleWaterloggedBlock {

    /**
     * Reuses the vanilla property so the SimpleWaterloggedBlock default methods read and write the
     * same state value as this class.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Gives the report for the clicked point of the duct, or an empty list when no duct entity
     * exists at pos.
     */
    @Override
    public List<Component> potatoReport(Level level, BlockPos pos, BlockState state, Vec3 hit) {
        return level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct
                ? DuctReport.at(duct, hit) : List.of();
    }

    public static final MapCodec<UtilityDuctBlock> CODEC = simpleCodec(UtilityDuctBlock::new);

    /**
     * Shared by every instance and filled only through computeIfAbsent in shape, so it is never
     * cleared and gains one entry for each distinct key seen; the concurrent map allows lookups
     * from several threads.
     */
    private static final Map<Long, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    public UtilityDuctBlock(BlockBehaviour.Properties properties) {
        super(properties, 4);
        // Starts from the default that the superclass registered, so the connection defaults are
        // kept and only WATERLOGGED is added as false.
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Must be added here, or the setValue on WATERLOGGED in the constructor would throw,
        // because the property would not exist in the state definition.
        builder.add(WATERLOGGED);
    }

    @Override
    protected @Nullable BlockState placedInto(BlockState state, FluidState fluid) {
        // Only a water source makes the placed duct waterlogged; any other fluid is left to the
        // parent's handling.
        return fluid.isSourceOfType(Fluids.WATER)
                ? state.setValue(WATERLOGGED, true) : super.placedInto(state, fluid);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged duct reports a still water source, so the game treats its space as water
        // for rendering and flow.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Scheduling a water tick on every shape update lets water around a waterlogged duct keep
        // spreading after its neighbours change.
        if (state.getValue(WATERLOGGED)) ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    public boolean canPlaceLiquid(@Nullable LivingEntity user, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Uses the SimpleWaterloggedBlock default rather than the inherited block method, so water
        // buckets and dispensers can fill the duct; placeLiquid below does the same.
        return SimpleWaterloggedBlock.super.canPlaceLiquid(user, level, pos, state, fluid);
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluidState) {
        return SimpleWaterloggedBlock.super.placeLiquid(level, pos, state, fluidState);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity holds the lines, arms, panels and pose that connections, shape and hit tests
        // all read.
        return new UtilityDuctBlockEntity(pos, state);
    }

    @Override
    protected boolean connectsTo(LevelReader level, BlockPos neighborPos, BlockState neighborState, Direction direction) {
        // Stepping back from neighborPos gives this duct's own position, so the answer depends on
        // this duct's entity and neighborState is not consulted; it is true when any line reports
        // an arm toward direction.
        var pos = neighborPos.relative(direction.getOpposite());
        if (level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct) {
            for (var line : Line.VALUES) {
                if (duct.computeArm(line, direction)) return true;
            }
            return false;
        }
        return false;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            @Nullable Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, orientation, movedByPiston);
        // Runs after the parent's handling and only on the server, so the entity can re-evaluate
        // its neighbours there.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct) duct.neighbourChanged();
    }

    /**
     * Recomputes every direction's connection property from the entity and does nothing if pos no
     * longer holds a duct.
     */
    public void refreshConnections(Level level, BlockPos pos) {
        var state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof UtilityDuctBlock)) return;
        var updated = state;
        for (var direction : Direction.values()) {
            var neighborPos = pos.relative(direction);
            updated = updated.setValue(property(direction),
                    connectsTo(level, neighborPos, level.getBlockState(neighborPos), direction));
        }
        // BlockState values are shared instances, so an identity check finds an unchanged state;
        // flag 3 notifies neighbours and sends the change to clients.
        if (updated != state) level.setBlock(pos, updated, 3);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // PASS for these four item types lets the item's own use-on logic act on the duct; any
        // other stack goes on to useWithoutItem, which acts only with an empty main hand.
        return stack.getItem() instanceof ConfigurationCarrotItem
                || stack.getItem() instanceof DataPotatoItem
                || stack.getItem() instanceof LineItem
                || stack.getItem() instanceof FacadeItem
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Without a duct entity the parent's state-based shape is used.
        if (level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct) {
            return shape(duct.linesMask(), duct.armMasks(),
                    duct.solidPanelMask(), duct.hollowPanelMask(), duct.pose(), duct.poseFaces());
        }
        return super.getShape(state, level, pos, context);
    }

    /**
     * Builds the outline from a centre box, one box per arm with a non-zero radius and the panel
     * boxes; identical inputs return the cached shape.
     */
    public static VoxelShape shape(int linesMask, int[] arms, int solidPanels, int hollowPanels,
                                   int pose, int faces) {
        // Packs every shape input into a single cache key.
        long key = linesMask & DuctParts.ALL;
        int all = 0;
        int shift = Line.VALUES.length;
        // Arm masks beyond the number of lines are ignored, both for the key and for the union
        // used by the centre radius.
        for (int i = 0; i < arms.length && i < Line.VALUES.length; i++) {
            key |= (long) (arms[i] & 0b111111) << (shift + 6 * i);
            all |= arms[i] & 0b111111;
        }
        shift += 6 * Line.VALUES.length;
        key |= (long) (solidPanels & 0b111111) << shift;
        key |= (long) (hollowPanels & 0b111111) << (shift + 6);
        // Only the pose's height goes into the key, so two poses with the same height reuse the
        // shape that was cached first.
        key |= (long) DuctPose.height(pose).ordinal() << (shift + 12);
        key |= (long) (faces & 0b111111) << (shift + 13);
        // Computed outside the lambda from inputs that are all in the key, so a cache hit cannot
        // skip a value the key does not cover.
        var centerRadius = DuctShapes.centerRadius(
                Integer.bitCount(linesMask & DuctParts.ALL), all);
        return SHAPES.computeIfAbsent(key, k -> {
            var armRadius = DuctShapes.armRadii(arms);
            var centre = DuctShapes.center(centerRadius, pose, faces, armRadius);
            VoxelShape shape = box(centre);
            for (var direction : Direction.values()) {
                var side = direction.ordinal();
                if (armRadius[side] > 0) {
                    shape = Shapes.or(shape, box(DuctShapes.arm(side, armRadius[side], centre, faces)));
                }
                var bit = DuctModelData.bit(direction);
                if (((solidPanels | hollowPanels) & bit) != 0) {
                    // The second argument is true only when the side is not in the solid mask, so
                    // a side set in both masks is built as a solid panel.
                    for (var panel : DuctShapes.panel(direction.ordinal(), (solidPanels & bit) == 0)) {
                        shape = Shapes.or(shape, box(panel));
                    }
                }
            }
            return shape;
        });
    }

    /**
     * DuctShapes boxes are in pixel units from 0 to 16, which Block.box scales to block units.
     */
    private static VoxelShape box(DuctShapes.Box box) {
        return Block.box(box.x0(), box.y0(), box.z0(), box.x1(), box.y1(), box.z1());
    }

    public BlockState getAppearance(BlockState state, BlockAndLightGetter level, BlockPos pos, Direction side,
                                    BlockState queryState, BlockPos queryPos) {
        // A closed side reports its panel's state, so appearance queries for that face see the
        // panel instead of the duct.
        if (level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct && duct.closed(side)) {
            return duct.panel(side);
        }
        return state;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Acts only with an empty main hand on a duct that carries the DATA line; SUCCESS is
        // returned on both sides, even when the entity has no data network and no message is sent.
        if (player.getMainHandItem().isEmpty()
                && level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct
                && duct.has(Line.DATA)) {
            if (level instanceof ServerLevel) {
                duct.dataNetwork().ifPresent(network -> player.sendOverlayMessage(
                        DataSummary.of(network, pos, duct.dataTier())));
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        var player = context.getPlayer();
        var level = context.getLevel();
        var pos = context.getClickedPos();
        // Sneaking with the wrench removes only the panel under the click and drops it as an item,
        // and removes the whole block when no panel is hit.
        if (player != null && player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                var duct = level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity d ? d : null;
                var panel = duct == null ? null : hitPanel(duct, context.getClickLocation(),
                        pos, context.getClickedFace());
                if (panel != null) {
                    Block.popResource(level, pos, duct.removePanel(panel));
                } else {
                    level.removeBlock(pos, false);
                }
            }
            return InteractionResult.SUCCESS;
        }
        // Without sneaking, a click on a panel does nothing, and a click on an arm opens a menu
        // only when that arm is an endpoint.
        if (player != null && level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct
                && hitPanel(duct, context.getClickLocation(), pos, context.getClickedFace()) == null) {
            var side = hitArm(duct, context.getClickLocation(), pos);
            if (side != null && duct.isEndpoint(side)) {
                if (!level.isClientSide()) {
                    // The buffer carries the position and then the side, so the client can find
                    // the same duct and arm, and the reader must use that order.
                    player.openMenu(duct.menuProvider(side),
                            (Consumer<RegistryFriendlyByteBuf>) (buf -> buf.writeBlockPos(pos).writeEnum(side)));
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    private static Direction hitPanel(UtilityDuctBlockEntity duct, Vec3 location, BlockPos pos,
                                      Direction clickedFace) {
        // Converts the hit to pixels inside the block, for example x 10.5 at block x 10 gives 8.0;
        // PanelHit returns -1 when no panel is hit.
        var side = PanelHit.face((location.x - pos.getX()) * 16.0,
                (location.y - pos.getY()) * 16.0,
                (location.z - pos.getZ()) * 16.0, clickedFace.ordinal(),
                duct.solidPanelMask(), duct.hollowPanelMask());
        return side == -1 ? null : Direction.values()[side];
    }

    static Direction hitArm(UtilityDuctBlockEntity duct, Vec3 location, BlockPos pos) {
        // Radii are derived again here from the entity, so any change to how getShape derives them
        // needs the same change here for clicks to match the outline.
        var armRadius = DuctShapes.armRadii(duct.armMasks());
        var centerRadius = DuctShapes.centerRadius(duct.lines().size(), duct.connections());
        int side = ArmHit.hit((location.x - pos.getX()) * 16.0, (location.y - pos.getY()) * 16.0,
                (location.z - pos.getZ()) * 16.0, centerRadius, armRadius,
                duct.pose(), duct.poseFaces());
        return side >= 0 ? Direction.values()[side] : null;
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state,
                                       boolean includeData, Player player) {
        if (level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct
                && !duct.lines().isEmpty()) {
            // Pick-block gives the item of the first line in lines() iteration order, and the pipe
            // item when the duct has no lines or no entity.
            return new ItemStack(duct.lineItem(duct.lines().iterator().next()));
        }
        return new ItemStack(ServusLogisticsItems.ITEM_PIPE.get());
    }
}
