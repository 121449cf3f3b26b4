package io.github.velvonor.mc.servus.foundation.machine.anchor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Force-loaded chunks per team, kept in the overworld's saved data: the quota
 * spans every dimension and outlives any single block entity. Server-side only.
 */
public final class EnderAnchorData extends SavedData {
    /**
     * Chunks is optional so entries saved without chunks still read, as empty lists.
     */
    private record LoaderEntry(String key, List<String> chunks) {
        static final Codec<LoaderEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("Key").forGetter(LoaderEntry::key),
                Codec.STRING.listOf().optionalFieldOf("Chunks", List.of()).forGetter(LoaderEntry::chunks)
        ).apply(i, LoaderEntry::new));
    }

    /**
     * One team's saved entries. {@code Loaders} is an older list of keys without
     * chunks; it is read as empty entries and no longer written.
     */
    private record TeamEntry(UUID team, List<String> legacy, List<LoaderEntry> entries) {
        static final Codec<TeamEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("Team").forGetter(TeamEntry::team),
                Codec.STRING.listOf().optionalFieldOf("Loaders", List.of()).forGetter(TeamEntry::legacy),
                LoaderEntry.CODEC.listOf().optionalFieldOf("Entries", List.of()).forGetter(TeamEntry::entries)
        ).apply(i, TeamEntry::new));
    }

    /**
     * A save without Teams decodes to an empty instance.
     */
    private static final Codec<EnderAnchorData> CODEC = RecordCodecBuilder.create(i -> i.group(
            TeamEntry.CODEC.listOf().optionalFieldOf("Teams", List.of()).forGetter(EnderAnchorData::teamEntries)
    ).apply(i, EnderAnchorData::fromEntries));

    private static final SavedDataType<EnderAnchorData> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("servus_ender_anchors"),
            (Supplier<EnderAnchorData>) EnderAnchorData::new, CODEC);

    /** team -> entry key -> chunk keys; a legacy entry holds an empty set. */
    private final Map<UUID, Map<String, Set<String>>> teams = new HashMap<>();

    public static EnderAnchorData get(MinecraftServer server) {
        // Always stored in the overworld, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** An anchor's identity across dimensions: {@code {dimension}@{packed pos}}. */
    public static String key(ServerLevel level, BlockPos pos) {
        // For example, an anchor in the overworld yields the dimension identifier, an @, then
        // BlockPos.asLong() of its position.
        return level.dimension().identifier() + "@" + pos.asLong();
    }

    /** Tagged like {@link #key}, so equal chunk positions in different dimensions stay apart. */
    public static Set<String> chunks(ResourceKey<Level> dimension, Collection<Long> packed) {
        Set<String> result = new LinkedHashSet<>();
        for (long chunk : packed) {
            result.add(dimension.identifier() + "@" + chunk);
        }
        return result;
    }

    /** The entries one team holds; empty when it holds none. */
    private Map<String, Set<String>> entries(UUID team) {
        // Returns an immutable empty map for unknown teams. Callers only read it.
        return teams.getOrDefault(team, Map.of());
    }

    /** Force-loaded chunks the team's entries hold, in whole. Zero when unknown. */
    public int load(UUID team) {
        return TeamLoad.load(entries(team));
    }

    /** The load if {@code entry} carried exactly these chunks, without storing it. */
    public int loadWith(UUID team, String entry, Collection<String> chunks) {
        return TeamLoad.loadWith(entries(team), entry, chunks);
    }

    /** Whether {@code entry} carrying these chunks stays within the team's budget. */
    public boolean fits(UUID team, String entry, Collection<String> chunks, int cap) {
        return TeamLoad.fits(entries(team), entry, chunks, cap);
    }

    public boolean isRegistered(UUID team, String entry) {
        return entries(team).containsKey(entry);
    }

    public boolean isRegistered(UUID team, ServerLevel level, BlockPos pos) {
        return isRegistered(team, key(level, pos));
    }

    /** The chunks the entry currently holds; empty when it isn't registered. */
    public Set<String> chunksOf(UUID team, String entry) {
        return entries(team).getOrDefault(entry, Set.of());
    }

    public void register(UUID team, String entry, Collection<String> chunks) {
        // Copies the chunks, so later changes to the caller's collection don't reach the stored
        // set.
        Set<String> wanted = new LinkedHashSet<>(chunks);
        Map<String, Set<String>> entries =
                teams.computeIfAbsent(team, t -> new LinkedHashMap<>());

        // Dirty only when the set differs, so re-registering the same chunks each tick writes
        // nothing.
        if (!wanted.equals(entries.get(entry))) {
            entries.put(entry, wanted);
            setDirty();
        }
    }

    public void unregister(UUID team, String entry) {
        Map<String, Set<String>> entries = teams.get(team);

        if (entries != null && entries.remove(entry) != null) {
            // Drops a team with no entries left, so teams never keeps empty maps.
            if (entries.isEmpty()) {
                teams.remove(team);
            }

            setDirty();
        }
    }

    public void unregister(UUID team, ServerLevel level, BlockPos pos) {
        unregister(team, key(level, pos));
    }

    private static EnderAnchorData fromEntries(List<TeamEntry> saved) {
        EnderAnchorData data = new EnderAnchorData();

        for (TeamEntry team : saved) {
            Map<String, Set<String>> entries =
                    data.teams.computeIfAbsent(team.team(), t -> new LinkedHashMap<>());

            // Legacy keys are read first. An Entries key with the same name then overwrites the
            // empty set.
            for (String key : team.legacy()) {
                entries.put(key, new LinkedHashSet<>());
            }

            for (LoaderEntry entry : team.entries()) {
                entries.put(entry.key(), new LinkedHashSet<>(entry.chunks()));
            }
        }

        return data;
    }

    private List<TeamEntry> teamEntries() {
        return teams.entrySet().stream()
                .map(team -> new TeamEntry(team.getKey(), List.of(), team.getValue().entrySet().stream()
                        .map(entry -> new LoaderEntry(entry.getKey(), List.copyOf(entry.getValue())))
                        .toList()))
                .toList();
    }
}
