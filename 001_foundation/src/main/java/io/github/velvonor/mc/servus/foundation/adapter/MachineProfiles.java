/*
 * Loads machine profiles from the JSON files in the machine_profiles data directory on each server
 * reload, and answers which profile, if any, covers a given block state. apply parses every file
 * into an immutable list and empties the per-block cache, so lookups after a reload are recomputed
 * against the new list. forState checks the cache first and falls back to find. find scans the
 * profiles in list order and returns the first one whose entries name the block's id or a tag the
 * state carries.
 */
package io.github.velvonor.mc.servus.foundation.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-reloaded registry of {@link MachineProfile}s. Matches block states to
 * profiles by block id or {@code #tag} entries, caching the result per block.
 */
public final class MachineProfiles extends SimpleJsonResourceReloadListener<JsonElement> {
    public static final Identifier LISTENER_ID =
            Identifier.fromNamespaceAndPath("servus_foundation", "machine_profiles");

    public static final String DIRECTORY = "machine_profiles";

    public static final MachineProfiles INSTANCE = new MachineProfiles();

    /**
     * The list is swapped for a new immutable list on each reload and never changed in place, so a
     * scan in progress keeps reading one consistent list.
     */
    private volatile List<MachineProfile> profiles = List.of();
    /**
     * Keyed by block rather than state, so every state of a block shares one answer; an empty
     * Optional records a miss so uncovered blocks are not scanned again.
     */
    private final Map<Block, Optional<MachineProfile>> byBlock = new ConcurrentHashMap<>();

    private MachineProfiles() {
        super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
        List<MachineProfile> read = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                // A file whose top-level JSON is not an object fails this cast with a
                // ClassCastException, which the catch below handles like any other parse failure.
                read.add(MachineProfile.parse((JsonObject) json));
            } catch (RuntimeException e) {
                // One bad file must not void the whole registry.
                ServusFoundation.LOGGER.warn("Skipping machine profile {}: {}", id, e.getMessage());
            }
        });
        profiles = List.copyOf(read);
        // Cleared after the new list is published, so answers computed from the old profiles do
        // not outlive the reload.
        byBlock.clear();
        ServusFoundation.LOGGER.info("Machine profiles: {}", read.size());
    }

    /** The profile matching this exact state, or empty if its block isn't covered. */
    public Optional<MachineProfile> forState(BlockState state) {
        if (state.isAir()) {
            return Optional.empty(); // air is never cached
        }
        return byBlock.computeIfAbsent(state.getBlock(), block -> find(state));
    }

    private Optional<MachineProfile> find(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        for (MachineProfile profile : profiles) {
            for (String entry : profile.blocks()) {
                // A malformed plain or tag id never matches because tryParse yields null.
                Identifier tag = entry.startsWith("#") ? Identifier.tryParse(entry.substring(1)) : null;
                // An entry starting with "#" is read as a block tag and tested against the state;
                // any other entry must equal the block's registry id, such as "minecraft:furnace".
                boolean match = entry.startsWith("#")
                        ? tag != null && state.is(TagKey.create(Registries.BLOCK, tag))
                        : id.equals(Identifier.tryParse(entry));
                if (match) {
                    return Optional.of(profile);
                }
            }
        }
        return Optional.empty();
    }
}
