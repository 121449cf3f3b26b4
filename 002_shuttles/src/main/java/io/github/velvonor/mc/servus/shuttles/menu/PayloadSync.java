package io.github.velvonor.mc.servus.shuttles.menu;

import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Throttled server-to-client payload push, shared by the menus: a payload
 * change-signature compared on a tick interval, sending only when it changes.
 * Only server players are sent anything.
 */
final class PayloadSync<P extends CustomPacketPayload> {
	private final int interval;
	private final Supplier<P> payload;
	/** A cheap identity for the payload's content, compared to detect changes. */
	private final ToLongFunction<P> signature;
	/**
	 * This counts ticks since the last check.
	 */
	private int timer;
	/**
	 * This is null until the first check, and a null value makes the next check send.
	 */
	private Long lastSignature;

	PayloadSync(int interval, boolean immediate, Supplier<P> payload, ToLongFunction<P> signature) {
		this.interval = interval;
		this.payload = payload;
		this.signature = signature;
		// When immediate is set, the first tick already checks.
		this.timer = immediate ? interval : 0;
	}

	PayloadSync(int interval, boolean immediate, Supplier<P> payload) {
		// Payloads with equal hash codes count as unchanged and are not resent.
		this(interval, immediate, payload, CustomPacketPayload::hashCode);
	}

	void tick(Player player) {
		// Non-server players return before the timer moves.
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		// With interval 5, a check happens on every fifth call.
		if (++timer < interval) {
			return;
		}
		timer = 0;
		P current = payload.get();
		long now = signature.applyAsLong(current);
		if (lastSignature == null || now != lastSignature) {
			lastSignature = now;
			PacketDistributor.sendToPlayer(serverPlayer, current);
		}
	}

	/** Pushes the payload immediately, outside the interval. */
	void sendNow(ServerPlayer player) {
		P current = payload.get();
		// This records the signature so the next tick doesn't resend the same content.
		lastSignature = signature.applyAsLong(current);
		timer = 0;
		PacketDistributor.sendToPlayer(player, current);
	}

	/** The next {@link #tick} checks the payload without waiting out the interval. */
	void soon() {
		timer = interval;
	}

	/** The next {@link #tick} will push even when nothing has changed. */
	void force() {
		lastSignature = null;
		soon();
	}
}
