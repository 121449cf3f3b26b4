/*
 * Turns a JSON element into a ShuttleTiers, reading speed values from the "speed" object, stop
 * values from the "stops" object and up to three Tier records from the "tiers" array, with any
 * absent key taking the matching ShuttleTiers.DEFAULT value. read is the entry point: each tier is
 * built from its array entry, falling back field by field on the default tier of the same number.
 * Any RuntimeException inside read's try block is logged, and the whole result becomes the
 * defaults. steps is package-visible and is also usable on its own.
 */
package io.github.velvonor.mc.servus.shuttles.stats;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.shuttles.ServusShuttles;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleTiers;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.BuildStep;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.StepKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for the shuttle stats document. Every field is optional and falls back to
 * {@link ShuttleTiers#DEFAULT}, both per document and per tier entry; anything malformed
 * degrades to the defaults rather than throwing.
 */
final class ShuttleStatsReader {
	/** Tier entries beyond this are ignored. */
	private static final int MAX_TIERS = 3;

	private ShuttleStatsReader() {
	}

	static ShuttleTiers read(JsonElement root) {
		ShuttleTiers d = ShuttleTiers.DEFAULT;
		// A non-object root, including a Java null, returns the defaults without logging anything.
		if (!(root instanceof JsonObject o)) {
			return d;
		}
		try {
			JsonObject speed = object(o, "speed");
			JsonObject stops = object(o, "stops");
			List<ShuttleTiers.Tier> list = new ArrayList<>();
			// A missing or non-array "tiers" is treated as an empty array.
			JsonArray arr = o.has("tiers") && o.get("tiers").isJsonArray()
					? o.getAsJsonArray("tiers") : new JsonArray();
			// An empty array yields d.topTier() default tiers; otherwise one tier per entry,
			// capped in both cases, so 5 entries give 3 tiers and entries 4 and 5 are dropped.
			int n = Math.min(MAX_TIERS, arr.isEmpty() ? d.topTier() : arr.size());
			for (int i = 0; i < n; i++) {
				// Default tiers are numbered from 1, so array index 0 falls back on tier 1.
				ShuttleTiers.Tier fb = d.tier(i + 1);
				// A non-object entry becomes an empty object, so every one of its fields takes the
				// default.
				JsonObject t = i < arr.size() && arr.get(i).isJsonObject()
						? arr.get(i).getAsJsonObject() : new JsonObject();
				list.add(new ShuttleTiers.Tier(
						integer(t, "stacks", fb.stacks()),
						integer(t, "max_speed", fb.maxSpeed()),
						integer(t, "max_handling", fb.maxHandling()),
						// an explicit "build" wins; otherwise the first tier needs no supplies
						// and higher tiers keep their default ones
						t.has("build") ? supplies(t.getAsJsonArray("build")) : i == 0 ? List.of() : fb.build(),
						t.has("steps") && t.get("steps").isJsonArray() ? steps(t.getAsJsonArray("steps")) : fb.steps(),
						integer(t, "tanker_capacity", fb.tankerCapacity())));
			}
			// The constructor arguments are positional and several share a type, so a swapped pair
			// still compiles; the corner values come after the tier list.
			return new ShuttleTiers(
					number(speed, "base", d.baseSpeed()),
					number(speed, "per_upgrade", d.speedPerCount()),
					number(speed, "accel", d.accel()),
					number(speed, "accel_per_upgrade", d.accelPerCount()),
					integer(stops, "stop_ticks", d.stopTicks()),
					integer(stops, "stack_ticks", d.stackTicks()),
					number(stops, "handling_factor", d.handlingFactor()),
					list,
					number(speed, "corner", d.corner()), number(speed, "corner_per_upgrade", d.cornerPerCount()));
		} catch (RuntimeException e) {
			// No partial result is kept; one bad value discards everything read so far.
			ServusShuttles.LOGGER.warn("Shuttle stats: falling back to defaults, {}", e.getMessage());
			return d;
		}
	}

	/**
	 * Each entry must be an object with an "item" key, otherwise it throws into read's catch;
	 * "count" defaults to 1.
	 */
	private static List<ShuttleTiers.Supply> supplies(JsonArray arr) {
		List<ShuttleTiers.Supply> out = new ArrayList<>();
		for (var el : arr) {
			JsonObject s = el.getAsJsonObject();
			out.add(new ShuttleTiers.Supply(s.get("item").getAsString(), integer(s, "count", 1)));
		}
		return out;
	}

	/** Non-object entries are skipped; entries with an unknown {@code kind} are skipped with a warning. */
	static List<BuildStep> steps(JsonArray arr) {
		List<BuildStep> out = new ArrayList<>();
		for (var el : arr) {
			if (!el.isJsonObject()) {
				continue;
			}
			JsonObject s = el.getAsJsonObject();
			// A missing "kind" is looked up as an empty id.
			String kind = s.has("kind") ? s.get("kind").getAsString() : "";
			// Only a known kind adds a step, with "count" defaulting to 1; an unknown one is
			// logged and dropped without failing the list.
			StepKind.byId(kind).ifPresentOrElse(
					k -> out.add(new BuildStep(k, integer(s, "count", 1))),
					() -> ServusShuttles.LOGGER.warn("Shuttle stats: unknown build step kind '{}'", kind));
		}
		return out;
	}

	private static JsonObject object(JsonObject o, String key) {
		// A missing or non-object section gives a fresh empty object, so every lookup in it falls
		// back.
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
	}

	private static int integer(JsonObject o, String key, int fallback) {
		// Only an absent key falls back; a present value that is not a number, even JSON null,
		// throws.
		return o.has(key) ? o.get(key).getAsInt() : fallback;
	}

	private static double number(JsonObject o, String key, double fallback) {
		// Integer literals are accepted too, so 2 reads as 2.0.
		return o.has(key) ? o.get(key).getAsDouble() : fallback;
	}
}
