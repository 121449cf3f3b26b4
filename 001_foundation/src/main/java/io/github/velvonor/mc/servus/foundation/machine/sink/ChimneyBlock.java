package io.github.velvonor.mc.servus.foundation.machine.sink;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.item.Wrenchable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Chimney. Chimneys stack into a column that acts as one: the carrot steps the smoke of the
 * whole column, a sneaking carrot its redstone mode, and a signal on any block powers them all. A
 * new Chimney takes the settings of the one below; the cap sits on the topmost block. A column on a
 * formed Sink belongs to the Sink: it counts as the Sink's height, ignores carrots and never smokes
 * by itself.
 */
public class ChimneyBlock extends BaseEntityBlock implements Wrenchable {

	public static final MapCodec<ChimneyBlock> CODEC = simpleCodec(ChimneyBlock::new);

	public static final EnumProperty<ChimneySmoke> SMOKE = EnumProperty.create("smoke", ChimneySmoke.class);
	public static final EnumProperty<ChimneyRedstone> REDSTONE = EnumProperty.create("redstone", ChimneyRedstone.class);
	/** Whether a redstone signal reaches any block of the column. */
	public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
	/** The topmost block of its column, which carries the cap. */
	public static final BooleanProperty TOP = BooleanProperty.create("top");
	/** Whether the column stands on a formed Sink. */
	public static final BooleanProperty ON_SINK = BooleanProperty.create("on_sink");

	private static final VoxelShape COLUMN = Block.box(3, 0, 3, 13, 16, 13);
	private static final VoxelShape CAPPED = Shapes.or(Block.box(3, 0, 3, 13, 13, 13), Block.box(2, 13, 2, 14, 16, 14));

	public ChimneyBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any()
			.setValue(SMOKE, ChimneySmoke.OFF)
			.setValue(REDSTONE, ChimneyRedstone.ALWAYS)
			.setValue(POWERED, false)
			.setValue(TOP, true)
			.setValue(ON_SINK, false));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(SMOKE, REDSTONE, POWERED, TOP, ON_SINK);
	}

	/** Whether a Chimney in this state smokes. */
	public static boolean smokes(BlockState state) {
		return ChimneyRules.smokes(state.getValue(SMOKE).rule(), state.getValue(REDSTONE).rule(),
			state.getValue(POWERED), state.getValue(ON_SINK));
	}

	private static boolean isChimney(BlockState state) {
		return state.getBlock() instanceof ChimneyBlock;
	}

	/** Whether a block above {@code below} stands on a formed Sink, directly or through the column. */
	private static boolean standsOnSink(BlockState below) {
		return SinkBlock.isFormed(below) || isChimney(below) && below.getValue(ON_SINK);
	}

	/** The state a new Chimney settles into: the cap, the Sink under it and the settings of the one below. */
	private static BlockState settle(BlockState state, BlockGetter level, BlockPos pos) {
		BlockState below = level.getBlockState(pos.below());
		state = state.setValue(TOP, !isChimney(level.getBlockState(pos.above())))
			.setValue(ON_SINK, standsOnSink(below));
		if (isChimney(below)) {
			state = state.setValue(SMOKE, below.getValue(SMOKE))
				.setValue(REDSTONE, below.getValue(REDSTONE))
				.setValue(POWERED, below.getValue(POWERED));
		}
		return state;
	}

	/** The positions of the column through {@code pos}, bottom first. */
	private static List<BlockPos> column(BlockGetter level, BlockPos pos) {
		BlockPos bottom = pos;
		while (isChimney(level.getBlockState(bottom.below()))) {
			bottom = bottom.below();
		}
		List<BlockPos> column = new ArrayList<>();
		for (BlockPos at = bottom; isChimney(level.getBlockState(at)); at = at.above()) {
			column.add(at);
		}
		return column;
	}

	/** Powers the whole column when a signal reaches any of its blocks, and unpowers it otherwise. */
	private static void updatePower(Level level, BlockPos pos) {
		List<BlockPos> column = column(level, pos);
		boolean powered = column.stream().anyMatch(level::hasNeighborSignal);
		for (BlockPos at : column) {
			BlockState state = level.getBlockState(at);
			if (state.getValue(POWERED) != powered) {
				level.setBlock(at, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
			}
		}
	}

	/** Has a formed Sink under the column through {@code pos} count its chimneys again. */
	private static void recountSinkBelow(Level level, BlockPos pos) {
		BlockPos base = pos.below();
		while (isChimney(level.getBlockState(base))) {
			base = base.below();
		}
		SinkBlockEntity sink = SinkBlock.controller(level, base, level.getBlockState(base));
		if (sink != null) {
			sink.recountChimney();
		}
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		return settle(defaultBlockState(), context.getLevel(), context.getClickedPos());
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Only a new Chimney settles; a changed setting of an existing one is left as it is.
		if (oldState.is(this)) {
			return;
		}
		BlockState settled = settle(state, level, pos);
		if (settled != state) {
			level.setBlock(pos, settled, Block.UPDATE_ALL);
		}
		updatePower(level, pos);
		recountSinkBelow(level, pos);
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
		super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
		recountSinkBelow(level, pos);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block changedBlock,
		@Nullable Orientation orientation, boolean movedByPiston) {
		super.neighborChanged(state, level, pos, changedBlock, orientation, movedByPiston);
		if (!level.isClientSide()) {
			updatePower(level, pos);
		}
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
		Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		// The cap follows the top of the column; the Sink's hold passes up the column block by block.
		if (direction == Direction.UP) {
			return state.setValue(TOP, !isChimney(neighborState));
		}
		if (direction == Direction.DOWN) {
			return state.setValue(ON_SINK, standsOnSink(neighborState));
		}
		return state;
	}

	@Override
	public InteractionResult onWrench(UseOnContext context, BlockState state) {
		// A column on a Sink is the Sink's to control.
		if (state.getValue(ON_SINK)) {
			return InteractionResult.SUCCESS;
		}
		Level level = context.getLevel();
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		Player player = context.getPlayer();
		boolean sneak = player != null && player.isShiftKeyDown();
		// The clicked block's next setting goes to every block of the column.
		ChimneySmoke smoke = state.getValue(SMOKE).next();
		ChimneyRedstone mode = state.getValue(REDSTONE).next();
		for (BlockPos at : column(level, context.getClickedPos())) {
			BlockState block = level.getBlockState(at);
			level.setBlock(at, sneak ? block.setValue(REDSTONE, mode) : block.setValue(SMOKE, smoke), Block.UPDATE_CLIENTS);
		}
		if (player != null) {
			player.sendOverlayMessage(Component.translatable(sneak ? mode.translationKey() : smoke.translationKey()));
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return state.getValue(TOP) ? CAPPED : COLUMN;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ChimneyBlockEntity(pos, state);
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Only the cap of a smoking column puffs, on about half the ticks.
		if (!state.getValue(TOP) || !smokes(state) || random.nextFloat() >= 0.5f) {
			return;
		}
		SimpleParticleType particle = switch (state.getValue(SMOKE)) {
			case SIGNAL -> ParticleTypes.CAMPFIRE_SIGNAL_SMOKE;
			case COSY -> ParticleTypes.CAMPFIRE_COSY_SMOKE;
			default -> ParticleTypes.SMOKE;
		};
		level.addAlwaysVisibleParticle(particle, true,
			pos.getX() + .5 + (random.nextDouble() - .5) / 8D,
			pos.getY() + 1D + random.nextDouble() * .1,
			pos.getZ() + .5 + (random.nextDouble() - .5) / 8D, 0D, 0.07D, 0D);
	}
}
