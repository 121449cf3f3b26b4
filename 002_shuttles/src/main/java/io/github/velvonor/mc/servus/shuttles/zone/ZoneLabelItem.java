package io.github.velvonor.mc.servus.shuttles.zone;

import io.github.velvonor.mc.servus.shuttles.menu.ZoneLabelMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The label that names a storage zone AND carries its product filter. Right
 * click a storage node to stamp the configured name (the filter comes along
 * from the label's dialog); shift-right-click clears the zone. Using the label
 * in hand opens the filter dialog.
 */
public class ZoneLabelItem extends Item {

	public ZoneLabelItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		var level = context.getLevel();
		var target = level.getBlockEntity(context.getClickedPos());
		// PASS lets the block's own interaction run for anything that is not a zonable storage
		// node.
		if (!(target instanceof StorageNodeBlockEntity node) || !node.zonable()) return InteractionResult.PASS;

		var player = context.getPlayer();
		var stack = context.getItemInHand();
		// Without a player, as with automated use, the label always stamps and never clears.
		boolean clear = player != null && player.isShiftKeyDown();
		var def = ZoneDefinition.of(stack);
		// An unnamed label only reports the problem. SUCCESS still consumes the click on both
		// sides, so nothing else handles it.
		if (!clear && def == null) {
			if (!level.isClientSide() && player != null) {
				player.sendOverlayMessage(Component.translatable("message.servus_shuttles.zone_label.unnamed"));
			}
			return InteractionResult.SUCCESS;
		}
		// The zone changes on the server only; the client just returns SUCCESS.
		if (!level.isClientSide()) {
			node.setZone(clear ? null : def);
			if (player != null) {
				// The message reflects the node's zone after `setZone`, not the label's request.
				player.sendOverlayMessage(node.zone().isEmpty()
						? Component.translatable("message.servus_shuttles.zone_label.cleared")
						: Component.translatable("message.servus_shuttles.zone_label.stamped", node.zone()));
			}
		}
		return InteractionResult.SUCCESS;
	}

	/** Right-click the air/a block: open the filter dialog for the label in that hand. */
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		player.getItemInHand(hand);
		if (player instanceof ServerPlayer serverPlayer) {
			// The hand is written into the menu-opening data so the client-side menu reads the
			// same label.
			serverPlayer.openMenu(new SimpleMenuProvider(
							(i, inv, p) -> new ZoneLabelMenu(i, inv, hand),
							Component.translatable("gui.servus_shuttles.zone_label.title")),
					(RegistryFriendlyByteBuf buf) -> buf.writeEnum(hand));
		}
		return InteractionResult.SUCCESS;
	}

}
