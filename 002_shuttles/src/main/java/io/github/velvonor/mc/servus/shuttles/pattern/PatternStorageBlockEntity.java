/*
 * Holds encoded patterns in a slot array and keeps them in step with the level, the block's light
 * state and saved data. Writes go through set and clear, which mark the entity changed and
 * recompute how many lights show. The first pattern read on a server re-assembles every stored
 * pattern once; restore re-arms that step. The same sparse StoredPatterns form is used for NBT
 * saving and for the item component, so the patterns follow the block when it is broken and
 * placed.
 */
package io.github.velvonor.mc.servus.shuttles.pattern;

import io.github.velvonor.mc.servus.foundation.production.DataLink;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.production.DataLineBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class PatternStorageBlockEntity extends DataLineBlockEntity implements DataLink {
    public static final int MAX_SLOTS = 27;

    /**
     * May end up longer than slots(): set and restore grow it to fit higher slots, and it never
     * shrinks until restore replaces it.
     */
    private EncodedPattern[] patterns = new EncodedPattern[slots()];
    private boolean refreshed;

    public PatternStorageBlockEntity(BlockPos pos, BlockState state) {
        super(ServusShuttlesBlockEntities.PATTERN_STORAGE.get(), pos, state);
    }

    public static int slots() {
        // Configured count, clamped to 1..MAX_SLOTS.
        return Math.max(1, Math.min(MAX_SLOTS, ShuttlesStatsManager.INSTANCE.patternsPerBlock()));
    }

    /**
     * Covers slots loaded beyond the configured count; e.g. slots() 9 with a stored slot 20 gives
     * 21.
     */
    public int size() {
        return Math.max(slots(), patterns.length);
    }

    /**
     * The configured count only, unlike size(); firstFree and the light count measure against
     * this.
     */
    public int capacity() {
        return slots();
    }

    /**
     * Out-of-range slots read as empty instead of throwing.
     */
    public Optional<EncodedPattern> pattern(int slot) {
        refresh();
        return slot >= 0 && slot < patterns.length ? Optional.ofNullable(patterns[slot]) : Optional.empty();
    }

    public List<Integer> usedSlots() {
        List<Integer> used = new ArrayList<>();
        for (int slot = 0; slot < patterns.length; slot++) {
            if (patterns[slot] != null) {
                used.add(slot);
            }
        }
        return used;
    }

    /**
     * Returns -1 when every slot below capacity holds a pattern; filled slots above capacity are
     * never offered.
     */
    public int firstFree() {
        for (int slot = 0; slot < capacity(); slot++) {
            if (pattern(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * slot must be non-negative; any higher slot grows the array to fit it.
     */
    public void set(int slot, EncodedPattern pattern) {
        grow(slot + 1);
        // On the server, store the pattern already assembled against the level.
        this.patterns[slot] = level instanceof ServerLevel server ? pattern.assembled(server) : pattern;
        setChanged();
        updateLights();
    }

    public void clear(int slot) {
        if (slot < 0 || slot >= patterns.length) {
            return;
        }
        patterns[slot] = null;
        setChanged();
        updateLights();
    }

    /**
     * The cast requires that this ticker is only registered for server levels.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, PatternStorageBlockEntity storage) {
        storage.tickOnlineLamp((ServerLevel) level, state);
    }

    /**
     * Runs only on the server and only for block states that have the LIGHTS property. It writes
     * the block state only when the lit count changes, with a client update flag, so unchanged
     * calls cost no block update.
     */
    public void updateLights() {
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockState state = getBlockState();
        if (!state.hasProperty(PatternStorageBlock.LIGHTS)) {
            return;
        }
        int lit = PatternLights.lit(usedSlots().size(), capacity());
        if (state.getValue(PatternStorageBlock.LIGHTS) != lit) {
            level.setBlock(worldPosition, state.setValue(PatternStorageBlock.LIGHTS, lit), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Runs at most once per restore, and only on a server. A pattern is replaced only when
     * assembling returns a different instance, and only then is the entity marked changed.
     */
    private void refresh() {
        if (refreshed || !(level instanceof ServerLevel server)) {
            return;
        }
        refreshed = true;
        boolean changed = false;
        for (int slot = 0; slot < patterns.length; slot++) {
            if (patterns[slot] == null) {
                continue;
            }
            EncodedPattern real = patterns[slot].assembled(server);
            if (real != patterns[slot]) {
                patterns[slot] = real;
                changed = true;
            }
        }
        if (changed) {
            setChanged();
        }
    }

    private void grow(int length) {
        if (patterns.length < length) {
            patterns = Arrays.copyOf(patterns, length);
        }
    }

    /**
     * Keeps only filled slots with their indexes, so gaps survive a save and load.
     */
    private StoredPatterns stored() {
        List<StoredPatterns.Entry> entries = new ArrayList<>();
        for (int slot = 0; slot < patterns.length; slot++) {
            if (patterns[slot] != null) {
                entries.add(new StoredPatterns.Entry(slot, patterns[slot]));
            }
        }
        return new StoredPatterns(entries);
    }

    /**
     * Starts from an empty array of the configured size and clears refreshed so the next read
     * re-assembles the loaded patterns. null, for a missing or unreadable save, leaves every slot
     * empty. Entries outside 0 to MAX_SLOTS-1 are dropped; e.g. slot 30 is ignored, while slot 20
     * grows the array to 21.
     */
    private void restore(StoredPatterns stored) {
        patterns = new EncodedPattern[slots()];
        refreshed = false;
        if (stored == null) {
            return;
        }
        for (StoredPatterns.Entry entry : stored.entries()) {
            if (entry.slot() >= 0 && entry.slot() < MAX_SLOTS) {
                grow(entry.slot() + 1);
                patterns[entry.slot()] = entry.pattern();
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        HolderLookup.Provider registries = ValueIo.registries(this);
        // If encoding fails, the tag is written without a Patterns key and the next load restores
        // empty slots.
        StoredPatterns.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stored())
                .ifSuccess(saved -> tag.put("Patterns", saved));
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = ValueIo.whole(input);
        HolderLookup.Provider registries = input.lookup();
        // A missing key and a failed parse both become null.
        StoredPatterns saved = tag.contains("Patterns")
                ? StoredPatterns.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE),
                        tag.get("Patterns")).result().orElse(null)
                : null;
        restore(saved);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        // An absent component yields null, which restore treats as no patterns.
        restore(input.get(ServusShuttlesComponents.PATTERNS.get()));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        StoredPatterns stored = stored();
        // An empty storage gives its item no component.
        if (!stored.isEmpty()) {
            builder.set(ServusShuttlesComponents.PATTERNS.get(), stored);
        }
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The patterns travel as the item component, so their NBT copy is dropped here.
        output.discard("Patterns");
    }
}
