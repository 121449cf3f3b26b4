/*
 * Registers an operator-level command tree whose only action, data move, reads two block
 * positions, an item and a count, and hands them to DataPackets.move on the source's level. The
 * result is reported in one of three ways: an empty Optional as an invalid request, a delivery
 * already in the FAILED state with its id and reason, or a started delivery.
 */
package io.github.velvonor.mc.servus.foundation.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /servus_foundation}: the operator command tree. {@code data move} starts a data-packet
 * delivery of an item between two positions by hand.
 */
@EventBusSubscriber(modid = "servus_foundation")
public final class ServusFoundationCommands {

	private ServusFoundationCommands() {
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// IntegerArgumentType.integer(1) rejects counts below one during parsing, so move never
		// sees a zero or negative count. The item argument needs the event's build context to
		// resolve item ids.
		event.getDispatcher().register(Commands.literal("servus_foundation").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.literal("data").then(Commands.literal("move").then(Commands.argument("from", BlockPosArgument.blockPos()).then(Commands.argument("to", BlockPosArgument.blockPos()).then(Commands.argument("item", ItemArgument.item(event.getBuildContext())).then(Commands.argument("count", IntegerArgumentType.integer(1)).executes(ServusFoundationCommands::move))))))));
	}

	private static int move(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// getLoadedBlockPos throws a CommandSyntaxException for a position that is not loaded, so
		// the command fails before DataPackets is called.
		BlockPos from = BlockPosArgument.getLoadedBlockPos(ctx, "from");
		BlockPos to = BlockPosArgument.getLoadedBlockPos(ctx, "to");
		// Only a one-unit template is built here; the amount travels separately as count.
		ItemStack like = ItemArgument.getItem(ctx, "item").createItemStack(1);
		int count = IntegerArgumentType.getInteger(ctx, "count");

		Optional<Delivery> delivery = DataPackets.move(ctx.getSource().getLevel(), from, to, like, count);
		if (delivery.isEmpty()) {
			ctx.getSource().sendFailure(Component.translatable("commands.servus_foundation.data.move.invalid"));
			return 0;
		}
		Delivery started = delivery.get();
		// A present Optional can still hold a delivery that failed at once, so this case is
		// reported with its id and lowercased reason instead of as a start.
		if (started.state() == Delivery.State.FAILED) {
			ctx.getSource().sendFailure(Component.translatable("commands.servus_foundation.data.move.failed", started.id(), started.reason().name().toLowerCase(Locale.ROOT)));
			return 0;
		}
		// The true argument broadcasts the success message to other operators as well as the
		// sender.
		ctx.getSource().sendSuccess(() -> Component.translatable("commands.servus_foundation.data.move.started", started.id(), count, like.getHoverName()), true);
		// The delivery id becomes the command result, while both failure paths return 0.
		return (int) started.id();
	}
}
