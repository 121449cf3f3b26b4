/*
 * Defines a two-block-tall generator block. The lower half is a full cube that carries the block
 * entity, and the upper half is a chimney-shaped part with none. Placement is allowed only if
 * TwoHalves.canPlace accepts it, and setPlacedBy then writes the upper half with the lower's
 * FACING and LIT. updateShape keeps the pair together and copies those two properties onto the
 * chimney again when a neighbour changes. Use and wrench actions are routed through the lower
 * position, and while the chimney is lit it emits smoke from the top of its cap.
 */
package io.github.velvonor.mc.servus.foundation.machine.generator;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.TwoHalves;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Two-half placement: the lower half is a full block holding the block entity; the
 *  upper half is drawn and shaped as a chimney. Using either half opens the lower one. */
public class CoalGeneratorBlock extends MachineBlock {

	public static final MapCodec<CoalGeneratorBlock> CODEC = simpleCodec(CoalGeneratorBlock::new);
	public static final EnumProperty<DoubleBlockHalf> HALF = TwoHalves.HALF;

	// Chimney shape in pixels: [x0,y0,z0, x1,y1,z1]; the cap is wider than the stack.
	public static final float[] STACK = { 5F, 0F, 5F, 11F, 14F, 11F };
	/**
	 * The units are pixels of a 16-pixel block, so CAP[4] = 16 is the top face; animateTick reuses
	 * it as the smoke height (16 / 16 = 1.0 block up).
	 */
	public static final float[] CAP = { 4F, 14F, 4F, 12F, 16F, 12F };
	/**
	 * The union of the stack and cap boxes, computed once at class initialisation from the arrays
	 * above.
	 */
	private static final VoxelShape CHIMNEY = Shapes.or(
		Block.box(STACK[0], STACK[1], STACK[2], STACK[3], STACK[4], STACK[5]),
		Block.box(CAP[0], CAP[1], CAP[2], CAP[3], CAP[4], CAP[5])
	);

	public CoalGeneratorBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default state is the lower half, so a freshly placed block is the base that owns the
		// block entity.
		registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected BlockEntityType<? extends MachineBlockEntity> blockEntityType() {
		return MachineContent.COAL_GENERATOR_ENTITY.get();
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// HALF is added alongside the parent's properties, which include the FACING and LIT that
		// upperOf and updateShape copy.
		builder.add(HALF);
	}

	public static boolean isUpper(BlockState state) {
		return TwoHalves.isUpper(state);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Only the upper half uses the chimney outline; the lower half is a full cube.
		return isUpper(state) ? CHIMNEY : Shapes.block();
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// A null placement state cancels the placement, which happens here whenever
		// TwoHalves.canPlace rejects the context.
		return TwoHalves.canPlace(context) ? super.getStateForPlacement(context) : null;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		// The upper half is placed before the parent's setPlacedBy runs, using the lower state's
		// FACING and LIT.
		TwoHalves.placeUpper(level, pos, upperOf(state));
		super.setPlacedBy(level, pos, state, placer, stack);
	}

	/**
	 * Starts from defaultBlockState rather than from lower, so every property except HALF, FACING
	 * and LIT takes its default value.
	 */
	public BlockState upperOf(BlockState lower) {
		return defaultBlockState().setValue(HALF, DoubleBlockHalf.UPPER)
			.setValue(FACING, lower.getValue(FACING))
			.setValue(LIT, lower.getValue(LIT));
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
		BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		BlockState kept = TwoHalves.keepTogether(this, state, direction, neighborState);
		// A null from keepTogether leaves the current state unchanged.
		if (kept == null) return state;
		// Mirror the lower's facing and lit state onto the chimney. Skip for air.
		if (!kept.isAir() && isUpper(kept)) {
			kept = kept.setValue(FACING, neighborState.getValue(FACING))
				.setValue(LIT, neighborState.getValue(LIT));
		}
		return kept;
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// The partner half is handed to TwoHalves.breakPartner before the parent's destroy
		// handling.
		TwoHalves.breakPartner(this, level, pos, state, player);
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// The upper half returns null, so only the lower half ever gets a block entity.
		return isUpper(state) ? null : super.newBlockEntity(pos, state);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		// The hit position is mapped to the lower half, so using the chimney acts on the base's
		// machine; the clicked state is still passed through.
		return super.useWithoutItem(state, level, TwoHalves.lowerPos(state, pos), player, hitResult);
	}

	@Override
	public InteractionResult onWrench(UseOnContext context, BlockState state) {
		// On the chimney the wrench does nothing unless the player sneaks; otherwise it is
		// forwarded to the pair.
		if (isUpper(state) && (context.getPlayer() == null || !context.getPlayer().isShiftKeyDown())) {
			return InteractionResult.SUCCESS;
		}
		// The parent's onWrench is passed as a callback, so TwoHalves decides which half and state
		// it runs with.
		return TwoHalves.forwardWrench(context, state, (ctx, st) -> super.onWrench(ctx, st));
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Only a lit chimney emits smoke, and then on about half of the display ticks.
		if (isUpper(state) && state.getValue(LIT) && random.nextFloat() < .5f) {
			// For example, x and z land within ±1/32 block of the centre, since (nextDouble − 0.5)
			// / 16 lies in [−0.03125, 0.03125). y lies between 1.0 and 1.1 above pos, and the
			// smoke drifts up at 0.05 per tick.
			level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
				pos.getX() + .5 + (random.nextDouble() - .5) / 16D,
				pos.getY() + CAP[4] / 16D + random.nextDouble() * .1,
				pos.getZ() + .5 + (random.nextDouble() - .5) / 16D, 0D, 0.05D, 0D);
		}
	}

}
