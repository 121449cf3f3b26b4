/*
 * Builds one ModConfigSpec by chaining a single builder through three sections, wrench, placement
 * and enderAnchor, and exposes each value through a static getter. Declaration order matters: each
 * push opens a section, and the next field's pop closes it. SPEC's own pop closes the last section
 * before build, so SPEC must stay the last field. The getters read the loaded config on each call
 * rather than caching it.
 */
package io.github.velvonor.mc.servus.foundation.config;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The foundation's config settings: wrench, placement assist and Ender Anchor chunk loading.
 */
public final class ServusFoundationConfig {

	/** The FTB Chunks mod id. */
	public static final String FTB_CHUNKS = "ftbchunks";

	private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

	private static final ModConfigSpec.BooleanValue WRENCH_ROTATES_BLOCKS = BUILDER
			.comment("Whether the Configuration Carrot rotates blocks that do not handle the wrench role themselves.")
			.push("wrench")
			.define("wrenchRotatesBlocks", true);

	/**
	 * The leading pop closes the wrench section, so placement becomes a sibling of it rather than
	 * a child. The default is 16, within the allowed range of 1 to 64.
	 */
	private static final ModConfigSpec.IntValue PLACEMENT_ASSIST_REACH = BUILDER.pop()
			.comment("How many blocks a sneak click may walk along a run of rails or ducts to place at its end.")
			.push("placement")
			.defineInRange("placementAssistReach", 16, 1, 64);

	private static final ModConfigSpec.IntValue MAX_LOADED_CHUNKS_PER_TEAM = BUILDER.pop()
			.comment("How many chunks one team may keep loaded at the same time with Ender Anchors and woken warehouse sites.", "A chunk held by several of them counts once.")
			.push("enderAnchor")
			.defineInRange("maxLoadedChunksPerTeam", 49, 1, 1024);

	/**
	 * There is no pop here, so this value sits in the enderAnchor section next to the chunk
	 * budget.
	 */
	private static final ModConfigSpec.BooleanValue ENDER_ANCHOR_RESPECTS_FTB_CHUNKS = BUILDER
			.comment("Set to true to leave chunk loading to FTB Chunks: while FTB Chunks is installed, Servus Ender Anchors", "then stay inactive and point players to FTB Chunks, and warehouse sites do not wake.", "Off by default: anchors and site wakes work next to FTB Chunks.")
			.define("enderAnchorRespectsFtbChunks", false);

	/**
	 * Static fields initialise in order, so any value defined after this build would be left out
	 * of the spec.
	 */
	public static final ModConfigSpec SPEC = BUILDER.pop().build();

	private ServusFoundationConfig() {}

	public static boolean wrenchRotatesBlocks() {
		return WRENCH_ROTATES_BLOCKS.get();
	}

	public static int placementAssistReach() {
		return PLACEMENT_ASSIST_REACH.get();
	}

	/** The per-team budget for Ender-Anchor and site chunks. */
	public static int maxLoadedChunksPerTeam() {
		return MAX_LOADED_CHUNKS_PER_TEAM.get();
	}

	public static boolean enderAnchorRespectsFtbChunks() {
		return ENDER_ANCHOR_RESPECTS_FTB_CHUNKS.get();
	}

	/** Does chunk loading belong to FTB Chunks in this world? */
	public static boolean leavesChunkLoadingToFtbChunks() {
		// For example, with the option set to true but FTB Chunks not installed, this returns
		// false and the anchors stay active.
		return leavesChunkLoadingToFtbChunks(enderAnchorRespectsFtbChunks());
	}

	/**
	 * True when {@code respects} is set and FTB Chunks is installed.
	 */
	public static boolean leavesChunkLoadingToFtbChunks(boolean respects) {
		// Because of short-circuit evaluation, when respects is false the mod list is never
		// consulted.
		return respects && ModList.get().isLoaded(FTB_CHUNKS);
	}
}
