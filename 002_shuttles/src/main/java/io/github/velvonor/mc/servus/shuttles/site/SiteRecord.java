/*
 * Holds one warehouse site and turns it into an NBT compound and back. Dimension and position are
 * fixed at construction and make up the string key. The other fields are package-private and
 * written directly by code in the same package, while outside callers get getters and read-only
 * views. Capacity figures pair the upgrade count with the chunks-per-upgrade value from
 * ShuttlesStatsManager through SiteCapacity. save and load share the same tag names, and load
 * falls back to defaults for any missing entry.
 */
package io.github.velvonor.mc.servus.shuttles.site;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;

/** One warehouse site: its location, name, team, chunk span, upgrades, stock and state.
 *  A new record starts with empty span, stock and flags. */
public final class SiteRecord {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;

    String name = "";
    UUID team;
    /**
     * Insertion-ordered, so the saved Span array keeps the order chunks were added.
     */
    final Set<Long> span = new LinkedHashSet<>();
    int upgrades;
    /**
     * One entry per item kind; load sums any duplicate kinds it reads.
     */
    final Map<ItemKey, Long> stock = new LinkedHashMap<>();
    boolean upgrade;
    boolean powered;
    boolean packing;
    /** Stored energy level; saved and loaded, never negative after loading. */
    int energy;
    long lastSeen;

    public SiteRecord(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        // Taken as an immutable copy so a mutable position passed in cannot later shift this
        // site's key.
        this.pos = pos.immutable();
    }

    /** The registry key: dimension and packed position. */
    public static String key(ResourceKey<Level> dimension, BlockPos pos) {
        // The dimension identifier, then "@", then the packed position, so two sites share a key
        // only when both match.
        return dimension.identifier() + "@" + pos.asLong();
    }

    public String key() {
        return key(dimension, pos);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockPos pos() {
        return pos;
    }

    public String name() {
        return name;
    }

    /** The team this site belongs to; absent when none is set. */
    public Optional<UUID> team() {
        return Optional.ofNullable(team);
    }

    /** The site's chunk span, as packed chunk positions. */
    public Set<Long> span() {
        // An unmodifiable view over the live set, so later changes to span show through it.
        return Collections.unmodifiableSet(span);
    }

    /** Number of installed capacity upgrades. */
    public int upgrades() {
        return upgrades;
    }

    /** Chunk span the fitted upgrades cover. */
    public int capacity() {
        // For example, 3 upgrades at 16 chunks each give 48; negative inputs count as zero.
        return SiteCapacity.capacity(upgrades, ShuttlesStatsManager.INSTANCE.chunksPerUpgrade());
    }

    /** The span against the fitted upgrades' coverage. */
    public SiteCapacity.State capacityState() {
        // For example, a 50-chunk span with 3 upgrades at 16 chunks each is OVER; with zero
        // upgrades the state is NO_UPGRADE whatever the span.
        return SiteCapacity.state(span.size(), upgrades, ShuttlesStatsManager.INSTANCE.chunksPerUpgrade());
    }

    /** Stocked item counts per item kind. */
    public Map<ItemKey, Long> stock() {
        // An unmodifiable view over the live map, so callers see updates but cannot write through
        // it.
        return Collections.unmodifiableMap(stock);
    }

    /** Has the wireless upgrade. */
    public boolean hasUpgrade() {
        return upgrade;
    }

    public boolean powered() {
        return powered;
    }

    /** Has a packing station. */
    public boolean hasPacking() {
        return packing;
    }

    /** Trading needs both the wireless upgrade and power. */
    public boolean canTrade() {
        return upgrade && powered;
    }

    public int energy() {
        return energy;
    }

    CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dim", dimension.identifier().toString());
        tag.putLong("Pos", pos.asLong());
        tag.putString("Name", name);
        if (team != null) {
            // Written only when a team is set; load turns a missing Team back into null.
            tag.store("Team", UUIDUtil.CODEC, team);
        }
        tag.putLongArray("Span", span.stream().mapToLong(Long::longValue).toArray());
        tag.putInt("Upgrades", upgrades);
        tag.putLong("Seen", lastSeen);

        ListTag items = new ListTag();
        stock.forEach((key, count) -> {
            CompoundTag entry = new CompoundTag();
            // The item is saved as a one-count stack and the real amount as a separate long, so
            // counts larger than a stack survive.
            entry.put("Item", ValueIo.saveStack(registries, key.stack(1)));
            entry.putLong("Count", count);
            items.add(entry);
        });
        tag.put("Stock", items);
        tag.putBoolean("Wireless", upgrade);
        tag.putBoolean("Powered", powered);
        tag.putBoolean("Packing", packing);
        tag.putInt("Energy", energy);
        return tag;
    }

    static SiteRecord load(CompoundTag tag, HolderLookup.Provider registries) {
        Identifier dim = Identifier.tryParse(tag.getStringOr("Dim", ""));
        if (dim == null) return null; // unparsable dimension: no record
        SiteRecord record = new SiteRecord(ResourceKey.create(Registries.DIMENSION, dim),
                BlockPos.of(tag.getLongOr("Pos", 0L)));
        record.name = tag.getStringOr("Name", "");
        record.team = tag.read("Team", UUIDUtil.CODEC).orElse(null);
        // A missing Span yields an empty array, leaving the span empty.
        for (long packed : tag.getLongArray("Span").orElse(new long[0])) record.span.add(packed);
        record.upgrades = tag.getIntOr("Upgrades", 0);
        record.lastSeen = tag.getLongOr("Seen", 0L);
        record.upgrade = tag.getBooleanOr("Wireless", false);
        record.powered = tag.getBooleanOr("Powered", false);
        record.packing = tag.getBooleanOr("Packing", false);
        // Negative stored energy is raised to zero.
        record.energy = Math.max(0, tag.getIntOr("Energy", 0));

        ListTag items = tag.getListOrEmpty("Stock");
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompoundOrEmpty(i);
            ItemStack stack = ValueIo.parseStack(registries, entry.getCompoundOrEmpty("Item"));
            // Entries whose item cannot be parsed come back as empty stacks and are dropped;
            // repeated kinds add their counts together.
            if (!stack.isEmpty()) record.stock.merge(ItemKey.of(stack), entry.getLongOr("Count", 0L), Long::sum);
        }
        return record;
    }
}
