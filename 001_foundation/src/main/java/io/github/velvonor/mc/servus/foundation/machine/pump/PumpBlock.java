/*
 * Adds connection stubs to the machine block: five integer state properties, one per face other
 * than the bottom, hold the stub size shown and collided on that face. Sizes are worked out only
 * on a server level, from the block next to each face. They are refreshed at placement, in
 * updateShape for the face that changed, and in neighborChanged. neighborChanged also asks the
 * pump logic to re-test its water source. Shapes are the body plus one box per nonzero stub, built
 * on first request and kept per state.
 */
package io.github.velvonor.mc.servus.foundation.machine.pump;

import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

/**
 * Shared block of the pump machines. Every face except the bottom and the
 * front offers water and grows a connection stub sized by what sits next to
 * it: one step per duct line with an arm towards the pump (capped at
 * {@link #MAX_STUB}), or {@link #PLAIN_STUB} for any other fluid handler.
 */
public abstract class PumpBlock extends MachineBlock {

    /**
     * Also the upper bound of each stub property, so every stub size must stay between 0 and 2;
     * setValue rejects any value outside a property's range.
     */
    public static final int MAX_STUB = 2;
    /**
     * Equal to MAX_STUB, so a plain fluid handler gets the largest stub.
     */
    public static final int PLAIN_STUB = 2;

    public static final IntegerProperty NORTH = IntegerProperty.create("north", 0, MAX_STUB);
    public static final IntegerProperty SOUTH = IntegerProperty.create("south", 0, MAX_STUB);
    public static final IntegerProperty EAST  = IntegerProperty.create("east",  0, MAX_STUB);
    public static final IntegerProperty WEST  = IntegerProperty.create("west",  0, MAX_STUB);
    public static final IntegerProperty UP    = IntegerProperty.create("up",    0, MAX_STUB);

    /**
     * DOWN has no entry, so the bottom never gets a stub and is skipped by updateShape. EnumMap
     * walks the faces in Direction order.
     */
    public static final Map<Direction, IntegerProperty> STUBS = new EnumMap<>(Map.of(
            Direction.NORTH, NORTH,
            Direction.SOUTH, SOUTH,
            Direction.EAST, EAST,
            Direction.WEST, WEST,
            Direction.UP, UP));

    /**
     * Pixel boxes: a base plate 1 to 15 at y 0 to 2, the housing 3 to 13 up to y 12, and a neck 6
     * to 10 up to y 15.
     */
    private static final VoxelShape BODY = Shapes.or(
            Block.box(1, 0, 1, 15, 2, 15),
            Block.box(3, 2, 3, 13, 12, 13),
            Block.box(6, 12, 6, 10, 15, 10));

    /**
     * Filled once for each state that is asked for. It stays bounded: five properties of three
     * values give 3^5 = 243 stub combinations, times the states from MachineBlock.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    protected PumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = defaultBlockState();
        for (IntegerProperty stub : STUBS.values()) {
            // Every new block starts with no stubs; the real sizes are applied at placement.
            state = state.setValue(stub, 0);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super first keeps the parent's properties, among them FACING, which opensFace reads.
        builder.add(NORTH, SOUTH, EAST, WEST, UP);
    }

    /** Whether a given face of {@code state} shows water. */
    public static boolean givesWater(BlockState state, Direction face) {
        // Any block that is not a PumpBlock gives false.
        return state.getBlock() instanceof PumpBlock pump && pump.opensFace(state, face);
    }

    /** Whether water is offered through this face; by default every face but the bottom and the front. */
    protected boolean opensFace(BlockState state, Direction face) {
        // For example, with FACING north the pump offers water to the south, east, west and up
        // faces.
        return face != Direction.DOWN && face != state.getValue(FACING);
    }

    /** Half-width of a stub of the given size. */
    public static int stubRadius(int size) {
        // Size 0 gives radius 1, and size 2 gives radius 3.
        return 1 + size;
    }

    /** Local-space box {@code {x0, y0, z0, x1, y1, z1}} of {@code face}'s
     *  stub. */
    public static int[] stubBox(Direction face, int size) {
        // For size 2: lo = 5 and hi = 11, so the stub is a 6-pixel square, 3 pixels deep from the
        // face.
        int lo = 8 - stubRadius(size);
        int hi = 8 + stubRadius(size);
        return switch (face) {
            case NORTH -> new int[] { lo, lo, 0, hi, hi, 3 };
            case SOUTH -> new int[] { lo, lo, 13, hi, hi, 16 };
            case WEST -> new int[] { 0, lo, lo, 3, hi, hi };
            case EAST -> new int[] { 13, lo, lo, 16, hi, hi };
            // UP, and any face not listed above, lands here: a box from y 12 to the top of the
            // block.
            default -> new int[] { lo, 12, lo, hi, 16, hi };
        };
    }

    private static int stubSize(BlockState state, Level level, BlockPos pos, Direction face) {
        // Faces that offer no water, such as the front and the bottom, always get 0.
        if (!givesWater(state, face)) return 0;
        BlockPos neighbour = pos.relative(face);
        // A duct is judged only by its arms pointing back at the pump. A duct with no such arm
        // gives 0 and does not fall through to the capability check.
        if (level.getBlockEntity(neighbour) instanceof UtilityDuctBlockEntity duct) {
            int lines = 0;
            for (Line line : Line.VALUES) {
                if (duct.hasArm(line, face.getOpposite())) lines++;
            }
            // For example, three matching lines are capped to 2.
            return Math.min(lines, MAX_STUB);
        }
        // The capability is looked up on the neighbour's side that faces the pump.
        return level.getCapability(Capabilities.Fluid.BLOCK, neighbour, face.getOpposite()) != null
                ? PLAIN_STUB : 0;
    }

    private static BlockState withStubs(BlockState state, Level level, BlockPos pos) {
        for (Map.Entry<Direction, IntegerProperty> stub : STUBS.entrySet()) {
            // FACING is never changed in this loop, so opensFace sees the same front for every
            // face.
            state = state.setValue(stub.getValue(), stubSize(state, level, pos, stub.getKey()));
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // A client-side placement keeps all stubs at 0; stubs are filled in only on a server
        // level.
        return context.getLevel() instanceof ServerLevel level
                ? withStubs(state, level, context.getClickedPos())
                : state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        IntegerProperty stub = STUBS.get(direction);
        // On any reader that is not a ServerLevel, or for the bottom face, the stored size is
        // kept.
        if (stub != null && level instanceof ServerLevel serverLevel) {
            return state.setValue(stub, stubSize(state, serverLevel, pos, direction));
        }
        return state;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block changedBlock, @Nullable Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, changedBlock, orientation, movedByPiston);
        // A neighbour change may affect the water source and the connected stubs.
        if (level instanceof ServerLevel serverLevel) {
            if (level.getBlockEntity(pos) instanceof PumpMachine machine) {
                // Forces a source re-test on the next canWork instead of waiting for the periodic
                // check.
                machine.pump().requestCheck();
            }
            // All faces are recomputed, because this callback does not say which neighbour
            // changed.
            BlockState connected = withStubs(state, serverLevel, pos);
            // Block states are shared instances, one for each combination of values. An identity
            // check is therefore enough, and an unchanged state writes nothing.
            if (connected != state) {
                // Only UPDATE_CLIENTS is passed, so the neighbours are not sent the shape updates
                // that Block.UPDATE_NEIGHBORS would trigger.
                level.setBlock(pos, connected, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Body plus the stubs of the state, cached per state. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // shapeOf runs once for each distinct state; later calls hit the cache.
        return shapes.computeIfAbsent(state, this::shapeOf);
    }

    /** The body under the stubs; override for models with their own
     *  footprint. */
    protected VoxelShape bodyShape(BlockState state) {
        return BODY;
    }

    private VoxelShape shapeOf(BlockState state) {
        VoxelShape shape = bodyShape(state);
        for (Map.Entry<Direction, IntegerProperty> stub : STUBS.entrySet()) {
            int size = state.getValue(stub.getValue());
            // A size of 0 adds no box.
            if (size > 0) {
                int[] box = stubBox(stub.getKey(), size);
                shape = Shapes.or(shape, Block.box(box[0], box[1], box[2], box[3], box[4], box[5]));
            }
        }
        return shape;
    }
}
