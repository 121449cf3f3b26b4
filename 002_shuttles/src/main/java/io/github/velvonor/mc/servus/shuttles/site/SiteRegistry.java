/*
 * Keeps one server-wide table of warehouse sites in the overworld's saved data, keyed by a string
 * built from dimension and controller position. Live controllers push their name, team, chunk
 * span, upgrade count, stock, wireless flags and energy through the update methods, each of which
 * first upserts the identity via update and marks the data dirty only when a stored value differs.
 * The remember methods instead build a record outright from given values. Lookups return Optional,
 * and load and save round-trip the records as a "Sites" list.
 */
package io.github.velvonor.mc.servus.shuttles.site;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved map of warehouse sites, kept in the overworld's data storage and keyed
 * by dimension and controller position. Records are summaries refreshed by
 * live controllers.
 */
public final class SiteRegistry extends SavedData {
    private static final String NAME = "servus_shuttles_sites";
    /**
     * Pairs the constructor for a fresh, empty registry with load for saved data and save for
     * writing it back.
     */
    private static final SavedDataType<SiteRegistry> FACTORY = ValueIo.tagSavedData(NAME, SiteRegistry::new,
            SiteRegistry::load, (registry, tag, registries) -> registry.save(tag, registries));

    /**
     * Insertion order is kept, so save writes records in the order they were first added.
     */
    private final Map<String, SiteRecord> sites = new LinkedHashMap<>();

    public static SiteRegistry get(MinecraftServer server) {
        // Always reads from the overworld's storage whatever level asks, so every dimension shares
        // this one instance; computeIfAbsent creates an empty registry when none is saved yet.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY);
    }

    public static SiteRegistry of(ServerLevel level) {
        return get(level.getServer());
    }

    public Optional<SiteRecord> site(ResourceKey<Level> dimension, BlockPos pos) {
        return Optional.ofNullable(sites.get(SiteRecord.key(dimension, pos)));
    }

    public Optional<SiteRecord> site(String key) {
        return Optional.ofNullable(sites.get(key));
    }

    /** Every site across dimensions, in name order. */
    public List<SiteRecord> all() {
        // Sorts a copy, leaving map order untouched; names equal ignoring case, such as "Depot"
        // and "depot", fall back to key order.
        List<SiteRecord> list = new ArrayList<>(sites.values());
        list.sort(Comparator.comparing(SiteRecord::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(site -> site.key()));
        return list;
    }

    /** One team's sites in one dimension. */
    public List<SiteRecord> ofTeam(UUID team, ResourceKey<Level> dimension) {
        // A site with no team never matches, since its null team is never equal to the given one.
        return all().stream().filter(site -> team.equals(site.team) && site.dimension().equals(dimension)).toList();
    }

    /** Upserts the controller's identity; dirty only on change. */
    public SiteRecord update(WarehouseControllerBlockEntity controller) {
        ResourceKey<Level> dimension = controller.getLevel().dimension();
        BlockPos pos = controller.getBlockPos();
        // The mapping function runs only when the key is absent, so a new record marks the data
        // dirty once and an existing one does not.
        SiteRecord record = sites.computeIfAbsent(SiteRecord.key(dimension, pos), key -> {
            setDirty();
            return new SiteRecord(dimension, pos);
        });
        String name = controller.displayName();
        UUID team = controller.team().orElse(null);
        // Copied into a set so the comparison below is set equality, independent of the order the
        // controller reports chunks in.
        Set<Long> span = new LinkedHashSet<>(controller.span());
        int upgrades = controller.upgrades().count();
        // Writes only when a field differs, so a controller that calls this every tick with
        // unchanged data leaves the save clean.
        if (!name.equals(record.name) || !Objects.equals(team, record.team) || !span.equals(record.span)
                || upgrades != record.upgrades) {
            record.name = name;
            record.team = team;
            // Clearing and refilling keeps the record's own set instance rather than replacing it.
            record.span.clear();
            record.span.addAll(span);
            record.upgrades = upgrades;
            setDirty();
        }
        return record;
    }

    /** Upserts a live site's stock summary. */
    public void updateStock(WarehouseControllerBlockEntity controller, List<Map.Entry<ItemKey, Long>> entries,
            long gameTime) {
        SiteRecord record = update(controller);
        // Rebuilt as a map so it can be compared with the stored stock; if an item key repeats,
        // the later entry's count wins.
        Map<ItemKey, Long> stock = new LinkedHashMap<>();
        entries.forEach(entry -> stock.put(entry.getKey(), entry.getValue()));
        // Set on every call but does not dirty the data alone, so it reaches disk only alongside
        // some other change.
        record.lastSeen = gameTime;
        if (!stock.equals(record.stock)) {
            record.stock.clear();
            record.stock.putAll(stock);
            setDirty();
        }
    }

    /** Upserts this site's wireless upgrade, power and packing flags. */
    public void updateWireless(WarehouseControllerBlockEntity controller, boolean upgrade, boolean powered,
            boolean packing) {
        SiteRecord record = update(controller);
        if (record.upgrade != upgrade || record.powered != powered || record.packing != packing) {
            record.upgrade = upgrade;
            record.powered = powered;
            record.packing = packing;
            setDirty();
        }
    }

    /** Upserts the controller's stored energy summary. */
    public void updateEnergy(WarehouseControllerBlockEntity controller) {
        SiteRecord record = update(controller);
        int energy = controller.energyStored();
        if (record.energy != energy) {
            record.energy = energy;
            setDirty();
        }
    }

    /** Like the other {@code remember}, also storing the energy summary. */
    public SiteRecord remember(ResourceKey<Level> dimension, BlockPos pos, String name, UUID team, Set<Long> span,
            int upgrades, Map<ItemKey, Long> stock, boolean upgrade, boolean powered, boolean packing, int energy) {
        SiteRecord record = remember(dimension, pos, name, team, span, upgrades, stock, upgrade, powered, packing);
        // Negative energy is clamped, so -5 is stored as 0; this always marks dirty, since the
        // record was just replaced.
        record.energy = Math.max(0, energy);
        setDirty();
        return record;
    }

    /** Replaces the site's record wholesale. */
    public SiteRecord remember(ResourceKey<Level> dimension, BlockPos pos, String name, UUID team, Set<Long> span,
            int upgrades, Map<ItemKey, Long> stock, boolean upgrade, boolean powered, boolean packing) {
        // A fresh record replaces any old one, so fields not passed here, such as lastSeen, are
        // not carried over.
        SiteRecord record = new SiteRecord(dimension, pos);
        record.name = name;
        record.team = team;
        record.span.addAll(span);
        record.upgrades = upgrades;
        record.stock.putAll(stock);
        record.upgrade = upgrade;
        record.powered = powered;
        record.packing = packing;
        sites.put(record.key(), record);
        setDirty();
        return record;
    }

    public void remove(ResourceKey<Level> dimension, BlockPos pos) {
        // Marks dirty only when a record was actually removed; an unknown position changes
        // nothing.
        SiteRecord removed = sites.remove(SiteRecord.key(dimension, pos));
        if (removed != null) {
            setDirty();
        }
    }

    private static SiteRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        SiteRegistry registry = new SiteRegistry();
        // A missing list reads as empty; entries SiteRecord.load rejects with null are skipped,
        // and a repeated key keeps the later record.
        ListTag list = tag.getListOrEmpty("Sites");
        for (int i = 0; i < list.size(); i++) {
            SiteRecord record = SiteRecord.load(list.getCompoundOrEmpty(i), registries);
            if (record != null) {
                registry.sites.put(record.key(), record);
            }
        }
        return registry;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Each record serialises itself; the list follows map insertion order.
        sites.values().forEach(record -> list.add(record.save(registries)));
        tag.put("Sites", list);
        return tag;
    }
}
