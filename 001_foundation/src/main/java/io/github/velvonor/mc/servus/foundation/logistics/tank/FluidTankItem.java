package io.github.velvonor.mc.servus.foundation.logistics.tank;

import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsComponents;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.network.Conversions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;

/**
 * Item form of a fluid tank. It carries its floor block and any stored fluid, refuses
 * placements that would join tanks holding different fluids, and can lay a whole layer
 * on top of an existing tank at once.
 */
public class FluidTankItem extends BlockItem {

	public FluidTankItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	/** An empty tank carrying {@code floor} as its floor block. */
	public static ItemStack withFloor(Block floor) {
		ItemStack stack = new ItemStack(ServusLogisticsItems.FLUID_TANK.get());
		stack.set(ServusLogisticsComponents.TANK_FLOOR.get(), floor);
		return stack;
	}

	/** The floor {@code stack} carries; a copper block when it has none. */
	public static Block floor(ItemStack stack) {
		Block floor = stack.get(ServusLogisticsComponents.TANK_FLOOR.get());
		// A stack without a floor component reads as a copper-floored tank, so older or hand-made
		// stacks still place.
		return floor == null ? Blocks.COPPER_BLOCK : floor;
	}

	/** The fluid {@code stack} carries, empty when it holds none. */
	public static FluidStack fluid(ItemStack stack) {
		SimpleFluidContent content = stack.get(ServusLogisticsComponents.FLUID.get());
		// A missing component reads as an empty fluid, so callers test isEmpty() rather than null.
		return content == null ? FluidStack.EMPTY : content.copy();
	}

	@Override
	public InteractionResult place(BlockPlaceContext context) {
		// Clicking the top of a tank lays a whole layer at once; sneaking or carrying
		// fluid falls back to placing a single block.
		if (!context.getLevel().isClientSide() && placeLayer(context)) {
			// CONSUME keeps the single placement from also running. The client never tries a
			// layer, so on the client the click always goes through placeOne.
			return InteractionResult.CONSUME;
		}
		return placeOne(context);
	}

	private InteractionResult placeOne(BlockPlaceContext context) {
		Level level = context.getLevel();
		// The fluid check runs only on the server. The client goes on to super.place and leaves
		// the decision to the server.
		if (!level.isClientSide() && mixesFluids(level, context.getClickedPos(), fluid(context.getItemInHand()))) {
			Player player = context.getPlayer();
			if (player != null)
				player.sendOverlayMessage(Component
					.translatable("message.servus_foundation.fluid_tank.mixed")
					.withStyle(ChatFormatting.RED));
			// FAIL stops the placement whether or not there is a player to warn.
			return InteractionResult.FAIL;
		}
		return super.place(context);
	}

	/**
	 * Lays a whole layer on top of the clicked tank's box. Returns false to fall back to
	 * the ordinary single placement.
	 */
	private boolean placeLayer(BlockPlaceContext context) {
		Player player = context.getPlayer();
		ItemStack stack = context.getItemInHand();
		if (player == null || player.isSecondaryUseActive()
			|| context.getClickedFace() != Direction.UP || !fluid(stack).isEmpty())
			return false;
		Level level = context.getLevel();
		// The face is UP, so the placement target is the block above the tank, and below() is the
		// tank that was clicked.
		BlockPos clicked = context.getClickedPos().below();
		if (!(level.getBlockEntity(clicked) instanceof FluidTankBlockEntity tank))
			return false;
		TankNetwork network = tank.network().orElse(null);
		if (network == null)
			return false;
		// Only the top layer of a box wider than a single block.
		TankShape box = network.boxAt(Conversions.toNodePos(clicked));
		// A one-block-wide box and any layer below the top fall back to single placement.
		if (box.blocksPerLayer() < 2 || clicked.getY() != box.maxY())
			return false;
		int needed = box.blocksPerLayer();
		// Survival players must hold a whole layer's worth: a 3x3 box needs 9 tanks. Creative
		// players need none.
		if (!player.getAbilities().instabuild && stack.getCount() < needed)
			return false;
		// Check every spot before laying any, so a layer never lands only partly.
		BlockState state = getBlock().defaultBlockState();
		List<BlockPlaceContext> spots = new ArrayList<>(needed);
		for (int x = box.minX(); x <= box.maxX(); x++) {
			for (int z = box.minZ(); z <= box.maxZ(); z++) {
				BlockPos pos = new BlockPos(x, box.maxY() + 1, z);
				// The spot itself must be the placement target, not a block beside it.
				BlockPlaceContext spot = BlockPlaceContext.at(context, pos, Direction.UP);
				if (!spot.getClickedPos().equals(pos) || !spot.canPlace()
					|| !level.isUnobstructed(state, pos, CollisionContext.of(player))
					|| mixesFluids(level, pos, FluidStack.EMPTY))
					return false;
				spots.add(spot);
			}
		}
		// Every spot passed all checks above, so each one is placed.
		for (BlockPlaceContext spot : spots)
			super.place(spot);
		return true;
	}

	/** Whether placing a tank with {@code carried} at {@code pos} would join different fluids. */
	public static boolean mixesFluids(Level level, BlockPos pos, FluidStack carried) {
		List<FluidStack> fluids = new ArrayList<>();
		add(fluids, carried);
		for (Direction direction : Direction.values()) {
			if (!(level.getBlockEntity(pos.relative(direction)) instanceof FluidTankBlockEntity tank))
				continue;
			// A tank without a network counts with its own share.
			add(fluids, tank.network().map(TankNetwork::groupFluid).orElseGet(tank::share));
		}
		// Empty fluids and repeats were dropped by add. A water tank placed next to water tanks
		// leaves one entry and is no mix.
		return fluids.size() > 1;
	}

	private static void add(List<FluidStack> fluids, FluidStack fluid) {
		// Fluids compare by fluid and components, never by amount.
		if (fluid.isEmpty())
			return;
		for (FluidStack known : fluids)
			if (FluidStack.isSameFluidSameComponents(known, fluid))
				return;
		fluids.add(fluid);
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
		Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, tooltip, flag);
		FluidStack fluid = fluid(stack);
		if (fluid.isEmpty())
			tooltip.accept(Component
				.translatable("tooltip.servus_foundation.fluid_tank.empty")
				.withStyle(ChatFormatting.GRAY));
		else
			tooltip.accept(Component
				.translatable("tooltip.servus_foundation.fluid_tank.fluid", fluid.getHoverName(),
					fluid.getAmount())
				.withStyle(ChatFormatting.GRAY));
		tooltip.accept(Component
			.translatable("tooltip.servus_foundation.fluid_tank.floor", floor(stack).getName())
			.withStyle(ChatFormatting.GRAY));
	}
}
