/*
 * Loads packet limits from JSON data on each resource reload and publishes them for readers. The
 * listener maps every JSON file under the "data" directory to an identifier, and apply() uses only
 * the one keyed servus_foundation:packets. The result is swapped into a volatile field, so
 * limits() always returns one complete PacketLimits value.
 */
package io.github.velvonor.mc.servus.foundation.data.packet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads data/&lt;resource&gt;/data/packets.json. The whole file is optional:
 * absent or not a JSON object, the defaults stand. They are re-asserted on
 * every reload.
 */
public final class PacketLimitsManager extends SimpleJsonResourceReloadListener<JsonElement> {
	public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath("servus_foundation", "packet_limits_manager");
	public static final String DIRECTORY = "data";
	private static final Identifier PACKETS = Identifier.fromNamespaceAndPath("servus_foundation", "packets");

	public static final PacketLimitsManager INSTANCE = new PacketLimitsManager();
	/**
	 * Volatile so that a thread calling limits() sees the value most recently written by apply().
	 */
	private volatile PacketLimits limits = PacketLimits.DEFAULTS;

	private PacketLimitsManager() {
		// The converter maps data/<ns>/data/<path>.json to <ns>:<path>, so the file
		// data/servus_foundation/data/packets.json becomes the PACKETS key.
		super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
	}

	@Override
	protected void apply(final Map<Identifier, JsonElement> files, final ResourceManager resourceManager, final ProfilerFiller profiler) {
		PacketLimits read = PacketLimits.DEFAULTS;
		// A missing retry_interval keeps the default, but a value that is not a number makes
		// Gson's getAsInt throw.
		if (files.get(PACKETS) instanceof final JsonObject json) {
			read = new PacketLimits(
					json.has("retry_interval") ? json.get("retry_interval").getAsInt() : read.retryTicks()
			);
		}
		// The field is written once, after the new value is fully built.
		this.limits = read;
		ServusFoundation.LOGGER.info("Data packets: retry every {} ticks",
				read.retryTicks());
	}

	public PacketLimits limits() {
		return this.limits;
	}
}
