package io.github.velvonor.mc.servus.foundation.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads the {@code cable_tiers} files from the {@code data} directory of data packs and serves the
 * tier stats, on top of the bundled defaults.
 */
public final class CableTiersManager extends SimpleJsonResourceReloadListener<JsonElement> {

	public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath("servus_foundation", "cable_tiers_manager");
	public static final String DIRECTORY = "data";

	/** The plain data cable's tier, the fallback for unknown ids. */
	public static final Identifier BASE_TIER = Identifier.fromNamespaceAndPath("servus_foundation", "data_cable");

	private static final String FILE = "cable_tiers";
	/**
	 * This is a single shared instance; tier() reads from it wherever it is called.
	 */
	public static final CableTiersManager INSTANCE = new CableTiersManager();

	/**
	 * The map is volatile and only ever replaced whole by an immutable copy, so a reader sees
	 * either the old table or the new one, never a half-built one.
	 */
	private volatile Map<Identifier, CableTier> tiers = defaults();

	private CableTiersManager() {
		// The listener receives every JSON file under "data"; apply keeps only those named
		// cable_tiers.
		super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
	}

	/** The bundled tiers, in use before the first reload and as the base of every reload. */
	private static Map<Identifier, CableTier> defaults() {
		Map<Identifier, CableTier> map = new HashMap<>();
		map.put(BASE_TIER, CableTier.BASE);
		map.put(Identifier.fromNamespaceAndPath("servus_foundation", "duplex_data_cable"), new CableTier(32, true));
		map.put(Identifier.fromNamespaceAndPath("servus_foundation", "fast_data_cable"), new CableTier(128, true));
		return Map.copyOf(map);
	}

	@Override
	protected void apply(Map<Identifier, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
		// Each reload starts again from the defaults, so a tier dropped from every pack reverts to
		// its bundled stats.
		Map<Identifier, CableTier> read = new HashMap<>(defaults());
		files.forEach((file, element) -> {
			// The file may come from any namespace; files that are not JSON objects are skipped
			// without a warning.
			if (!file.getPath().equals(FILE) || !(element instanceof JsonObject json)) { return; }
			for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
				Identifier tier = Identifier.tryParse(entry.getKey());
				// Keys that are not valid ids and values that are not objects are logged and
				// skipped; the rest of the file still loads.
				if (tier == null || !(entry.getValue() instanceof JsonObject stats)) {
					ServusFoundation.LOGGER.warn("Cable tiers: skipping entry {} in {}", entry.getKey(), file);
					continue;
				}
				// Omitted stats keep the tier's current value, or the base tier's for a new id.
				CableTier base = read.getOrDefault(tier, CableTier.BASE);
				try {
					read.put(tier, new CableTier(
							stats.has("items_per_second") ? stats.get("items_per_second").getAsDouble() : base.itemsPerSecond(),
							stats.has("duplex") ? stats.get("duplex").getAsBoolean() : base.duplex()));
				} catch (RuntimeException e) {
					ServusFoundation.LOGGER.warn("Cable tiers: skipping entry {} in {}", entry.getKey(), file);
				}
			}
		});
		// The table is published in a single assignment, after every file has been read.
		tiers = Map.copyOf(read);
		ServusFoundation.LOGGER.info("Data cable tiers: {}", tiers);
	}

	/**
	 * The tier for an id; a vanished or unset tier degrades to the base stats rather than capping
	 * the network at zero.
	 */
	public CableTier tier(Identifier id) {
		CableTier tier = id == null ? null : tiers.get(id);
		// The fallback is the base entry as overridden by packs; CableTier.BASE applies only if
		// that entry is missing.
		return tier != null ? tier : tiers.getOrDefault(BASE_TIER, CableTier.BASE);
	}
}
