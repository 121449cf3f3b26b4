/*
 * Sorts an item stack into speed upgrade, handling upgrade, tool module or nothing. It maps the
 * two counted kinds to tier kinds and back to their items, and from that works out how many more
 * of a stack a shuttle can take.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ShuttleUpgrades {
	public enum Install {
		SPEED, HANDLING, TOOL, NONE
	}

	private ShuttleUpgrades() {}

	public static Install kind(ItemStack stack) {
		if (stack.isEmpty())
			return Install.NONE;
		if (stack.is(ServusFoundationItems.SPEED_UPGRADE.get()))
			return Install.SPEED;
		if (stack.is(ServusShuttlesItems.HANDLING_UPGRADE.get()))
			return Install.HANDLING;
		return stack.getItem() instanceof ShuttleModuleItem ? Install.TOOL : Install.NONE;
	}

	public static Optional<ShuttleTiers.Kind> counted(Install install) {
		return switch (install) {
			case SPEED -> Optional.of(ShuttleTiers.Kind.SPEED);
			case HANDLING -> Optional.of(ShuttleTiers.Kind.HANDLING);
			default -> Optional.empty();
		};
	}

	public static Item item(ShuttleTiers.Kind kind) {
		return kind == ShuttleTiers.Kind.SPEED
				? ServusFoundationItems.SPEED_UPGRADE.get()
				: ServusShuttlesItems.HANDLING_UPGRADE.get();
	}

	public static int room(ItemStack shuttle, ItemStack stack, ShuttleTiers tiers) {
		if (!ShuttleItem.isShuttle(shuttle))
			return 0;
		Install install = kind(stack);
		if (install == Install.TOOL)
			return ShuttleModules.of(shuttle).tool().filter(stack::is).isPresent() ? 0 : 1;
		// Speed and handling room comes from the tier limits, given the shuttle's tier and how
		// many of that kind are already fitted; any other stack gets 0.
		return counted(install)
				.map(kind -> tiers.room(ShuttleItem.tier(shuttle), kind, ShuttleModules.of(shuttle).count(kind)))
				.orElse(0);
	}
}
