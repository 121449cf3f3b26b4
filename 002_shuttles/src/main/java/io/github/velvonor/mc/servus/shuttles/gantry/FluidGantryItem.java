package io.github.velvonor.mc.servus.shuttles.gantry;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryLayout.Part;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryLayout.Vec;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Direction.Axis;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

/**
 * Places a {@link FluidGantryBlock} frame around a rail, laying the rail first when the item is
 * used on plain ground. The frame's shape comes from {@link GantryLayout}.
 *
 * <p>The contents stored on the stack go into the placed gantry.</p>
 */
public class FluidGantryItem extends BlockItem {
	public FluidGantryItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	/**
	 * Both sides run the same checks, so they refuse or succeed alike. Only the server sends the
	 * refusal message and changes the world.
	 */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		BlockPos clicked = context.getClickedPos();
		BlockState clickedState = level.getBlockState(clicked);
		Player player = context.getPlayer();
		Axis looking = context.getHorizontalDirection().getAxis();

		// A rail already sits where the gantry goes; the frame follows the axis the rail runs along.
		if (clickedState.is(ServusShuttlesBlocks.RAIL.get())) {
			// A rail with no connections takes the axis the player faces. A rail connected both
			// ways refuses instead of guessing a run.
			Axis axis = runAxis(clickedState, looking);
			if (axis == null)
				return refuse(level, player, "needs_straight_rail");
			return placeAround(context, clicked, axis, false);
		}

		// Otherwise a rail is laid on top of the clicked block, running the way the player faces.
		if (!(clickedState.getBlock() instanceof RailBlock) && context.getClickedFace() == Direction.UP) {
			// The rail goes one block above the clicked block, and the frame is laid out around
			// that new rail position.
			BlockPos rail = clicked.above();
			if (!level.isInsideBuildHeight(rail) || !level.getBlockState(rail)
					.canBeReplaced(new BlockPlaceContext(context)))
				return refuse(level, player, "no_rail_room");
			// This footing check is for the rail itself; the legs are checked separately in
			// placeAround.
			if (!clickedState.isFaceSturdy(level, clicked, Direction.UP))
				return refuse(level, player, "no_footing");
			return placeAround(context, rail, looking, true);
		}

		return refuse(level, player, "needs_rail");
	}

	/**
	 * With layRail set, the rail position is still free and the rail is placed here. The gantry
	 * then records that it owns it.
	 */
	private InteractionResult placeAround(UseOnContext context, BlockPos rail, Axis axis, boolean layRail) {
		Level level = context.getLevel();
		Player player = context.getPlayer();
		Map<Part, Vec> parts = FluidGantryBlock.parts(rail, axis);

		// Every part needs room before anything is placed.
		BlockPlaceContext placing = new BlockPlaceContext(context);
		// Every check runs before any setBlock, so a refusal leaves the world untouched.
		for (Vec vec : parts.values()) {
			BlockPos pos = FluidGantryBlock.pos(vec);
			if (!level.isInsideBuildHeight(pos) || !level.getBlockState(pos).canBeReplaced(placing))
				return refuse(level, player, "no_room");
		}

		// Both low legs need a sturdy block beneath them.
		for (Part leg : new Part[] { Part.LEFT_LOW, Part.RIGHT_LOW }) {
			// Only the low legs need support; the high parts and the beam sit on top of them.
			BlockPos below = FluidGantryBlock.pos(parts.get(leg)).below();
			if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP))
				return refuse(level, player, "no_footing");
		}

		// The client stops here after the same checks. Only the server places blocks and uses up
		// the stack.
		if (level.isClientSide())
			return InteractionResult.SUCCESS;

		ItemStack stack = context.getItemInHand();
		// The rail is set before the frame and shaped from its neighbours, so it joins the rails
		// beside it.
		if (layRail)
			level.setBlock(rail, Block.updateFromNeighbourShapes(ServusShuttlesBlocks.RAIL.get().defaultBlockState(),
				level, rail), Block.UPDATE_ALL);

		// A stack without stored contents places an empty gantry in storage mode.
		place(level, parts, axis,
			stack.getOrDefault(ServusShuttlesComponents.GANTRY_CONTENTS.get(), GantryContents.EMPTY));
		// The master block entity sits at the left-low part. It only learns it owns the rail when
		// this call laid it.
		if (layRail && level.getBlockEntity(FluidGantryBlock.pos(parts.get(Part.LEFT_LOW))) instanceof FluidGantryBlockEntity gantry)
			gantry.markOwnRail();

		SoundType sound = getBlock().defaultBlockState().getSoundType();
		// Volume is raised halfway to 1 and pitch lowered: a block volume of 0.5 plays at 0.75.
		level.playSound(null, rail, sound.getPlaceSound(), SoundSource.BLOCKS,
			(sound.getVolume() + 1f) / 2f, sound.getPitch() * 0.8f);
		stack.consume(1, player);
		return InteractionResult.SUCCESS;
	}

	/**
	 * Sets every part of the frame. The mode goes into every part, the carried contents into the
	 * left-low master alone.
	 */
	private void place(Level level, Map<Part, Vec> parts, Axis axis, GantryContents contents) {
		// Every part gets the same axis and mode; only PART differs between them.
		BlockState base = getBlock().defaultBlockState()
			.setValue(FluidGantryBlock.AXIS, axis)
			.setValue(FluidGantryBlock.MODE, contents.mode());
		BlockPos master = FluidGantryBlock.pos(parts.get(Part.LEFT_LOW));

		// The master goes first so its block entity can take the contents.
		level.setBlock(master, base.setValue(FluidGantryBlock.PART, GantryPart.LEFT_LOW), Block.UPDATE_ALL);
		// The contents go to the master before the other parts exist, so no other part ever holds
		// them.
		if (level.getBlockEntity(master) instanceof FluidGantryBlockEntity gantry)
			gantry.applyContents(contents);

		// The left-low part is skipped because it was already placed above with the contents.
		for (Map.Entry<Part, Vec> entry : parts.entrySet()) {
			if (entry.getKey() == Part.LEFT_LOW)
				continue;
			level.setBlock(FluidGantryBlock.pos(entry.getValue()),
				base.setValue(FluidGantryBlock.PART, GantryPart.of(entry.getKey())), Block.UPDATE_ALL);
		}

		// This runs once the whole frame stands, so cached capability lookups at the master are
		// redone.
		FluidGantryBlock.invalidateCapabilities(level, master, level.getBlockState(master));
	}

	/**
	 * Which way the rail runs. A rail with no connections takes the fallback; one connected along
	 * both axes has no single run and gives {@code null}.
	 */
	@Nullable
	static Axis runAxis(BlockState rail, Axis fallback) {
		// North or south connections mean the rail runs along Z; east or west mean it runs along
		// X.
		boolean alongZ = rail.getValue(ConnectableBlock.NORTH) || rail.getValue(ConnectableBlock.SOUTH);
		boolean alongX = rail.getValue(ConnectableBlock.EAST) || rail.getValue(ConnectableBlock.WEST);
		if (alongX && alongZ)
			return null;
		if (alongX)
			return Axis.X;
		return alongZ ? Axis.Z : fallback;
	}

	/**
	 * Returns FAIL on both sides. The message key is "message.servus_shuttles.fluid_gantry."
	 * followed by the reason.
	 */
	private static InteractionResult refuse(Level level, @Nullable Player player, String reason) {
		if (!level.isClientSide() && player != null)
			player.sendOverlayMessage(Component.translatable("message.servus_shuttles.fluid_gantry." + reason));
		return InteractionResult.FAIL;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip,
		TooltipFlag flag) {
		super.appendHoverText(stack, context, display, tooltip, flag);
		GantryContents contents = stack.get(ServusShuttlesComponents.GANTRY_CONTENTS.get());
		// A stack without the component shows only the base tooltip, with no tank or mode lines.
		if (contents == null)
			return;
		// Tank 0 is the left tank and tank 1 the right one, matching the keys tank_0 and tank_1.
		for (int tank = 0; tank < 2; tank++) {
			FluidStack fluid = contents.tank(tank);
			Component what = fluid.isEmpty() ? Component.translatable("tooltip.servus_shuttles.fluid_gantry.empty")
				: Component.translatable("tooltip.servus_shuttles.fluid_gantry.amount", fluid.getHoverName(), fluid.getAmount());
			tooltip.accept(
				Component.translatable("tooltip.servus_shuttles.fluid_gantry.tank_" + tank, what).withStyle(ChatFormatting.GRAY));
		}
		tooltip.accept(Component.translatable("tooltip.servus_shuttles.fluid_gantry.mode",
			Component.translatable("gui.servus_shuttles.fluid_gantry.mode." + contents.mode().getSerializedName()))
			.withStyle(ChatFormatting.GRAY));
	}
}
