/*
 * Holds the state of a warehouse controller block: site name, owning team, chunk span, anchor and
 * wireless upgrades, energy buffer and stock rules. On the server it reports changes to the
 * per-level SiteRegistry. The upgrade slots, energy store and stock rules call back into this
 * class. Each callback marks the block dirty and, depending on its source, re-syncs the registry
 * record, recomputes the ACTIVITY lamp property, or tells the attached network that wireless
 * status changed. Energy calls are stamped with level game time. Site name, energy and material
 * also travel on the dropped item as data components.
 */
package io.github.velvonor.mc.servus.shuttles.controller;

import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.production.StockProvider;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.upgrade.AnchorUpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.StockRules;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.site.SiteCapacity;
import io.github.velvonor.mc.servus.shuttles.site.SiteChunks;
import io.github.velvonor.mc.servus.shuttles.site.SiteName;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.SiteWakes;
import io.github.velvonor.mc.servus.shuttles.site.WakeMachine;
import io.github.velvonor.mc.servus.shuttles.site.WirelessCost;
import io.github.velvonor.mc.servus.shuttles.site.WirelessReach;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

public class WarehouseControllerBlockEntity extends StorageNodeBlockEntity implements MaterialHolder, MenuProvider {
    private final MaterialSlot materialSlot = new MaterialSlot(this);

    /**
     * Count read from the "Shuttles" key on load and never written back; onLoad pays it out once
     * as MK1 shuttle items on the server, then zeroes it.
     */
    private int legacyShuttles;
    private final StockRules rules = new StockRules();
    /**
     * Kept in cleaned form through SiteName.clean; empty means no name, and then no SITE_NAME
     * component is collected.
     */
    private String siteName = "";
    /**
     * Null means no team; team() wraps it, and the "Team" entry is saved only when it is set.
     */
    private UUID team;

    /**
     * Chunk keys from SiteChunks. The constructor, setSpan and loadAdditional each add homeChunk,
     * so the home chunk is always present. Insertion order carries into the saved "Span" array.
     */
    private final Set<Long> span = new LinkedHashSet<>();

    private final AnchorUpgradeSlots upgrades =
            new AnchorUpgradeSlots(ShuttlesStatsManager.INSTANCE.anchorUpgradeSlots(), this::upgradesChanged);

    private final WirelessUpgradeSlots wireless = new WirelessUpgradeSlots(this::wirelessUpgradeChanged);

    private final ControllerEnergy energy =
            new ControllerEnergy(ShuttlesStatsManager.INSTANCE.controllerEnergyCapacity(),
                    this::energyChanged);

    /**
     * Last values passed to the network; wirelessStateChanged compares against them so the network
     * is notified only on a change.
     */
    private boolean wasCapable;
    private boolean wasPowered;
    /**
     * When set, drawEnergy succeeds without touching the store; only setFreeDrawsForTests sets it.
     */
    private boolean freeDraws;

    /**
     * Starts true and is reset from noPower() in onLoad, so only real transitions repaint the
     * lamp.
     */
    private boolean wasNoPower = true;
    /**
     * Set during chunk unload so setRemoved keeps the registry record; onLoad clears it.
     */
    private boolean unloading;

    public WarehouseControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ServusShuttlesBlockEntities.WAREHOUSE_CONTROLLER.get(), pos, state);
        rules.onChanged(this::setChanged);
        // worldPosition is already set by super, so homeChunk is valid here.
        span.add(homeChunk());
    }

    public String siteName() {
        return siteName;
    }

    public String displayName() {
        return SiteName.display(siteName, worldPosition.getX(), worldPosition.getZ());
    }

    /**
     * Returns the cleaned name. If the typed text cleans to the current name, nothing is marked
     * dirty or re-synced.
     */
    public String setSiteName(String typed) {
        String cleaned = SiteName.clean(typed);
        if (!cleaned.equals(siteName)) {
            siteName = cleaned;
            setChanged();
            syncRecord();
        }
        return siteName;
    }

    public Optional<UUID> team() {
        return Optional.ofNullable(team);
    }

    /**
     * Unlike setSiteName, this always marks dirty and syncs, even when the team is unchanged; null
     * clears it.
     */
    public void setTeam(UUID team) {
        this.team = team;
        setChanged();
        syncRecord();
    }

    /**
     * Skips the client side and removed entities, so a dead controller cannot re-register itself.
     */
    private void syncRecord() {
        if (level instanceof ServerLevel server && !isRemoved()) {
            SiteRegistry.of(server).update(this);
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Flag first, so the removal that follows an unload is not taken as the block being
        // broken.
        unloading = true;
        if (level instanceof ServerLevel server) {
            SiteRegistry.of(server).updateEnergy(this);
        }
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel server) {
            // The record and wake state are dropped only if the position is loaded and holds a
            // block that is no longer a controller. Unloading keeps both, and so does a state
            // change that leaves the controller block in place.
            if (!unloading && server.isLoaded(worldPosition)
                    && !(server.getBlockState(worldPosition).getBlock() instanceof WarehouseControllerBlock)) {
                SiteRegistry.of(server).remove(server.dimension(), worldPosition);
                SiteWakes.forget(server, worldPosition);
            }
        }
        super.setRemoved();
    }

    public long homeChunk() {
        return SiteChunks.ofBlock(worldPosition.getX(), worldPosition.getZ());
    }

    public Set<Long> span() {
        return Collections.unmodifiableSet(span);
    }

    /**
     * Equality is checked before the home chunk is added. A set without it never matches, so the
     * span is rebuilt and re-synced each time. Example: resetSpan passes an empty set and the span
     * becomes {homeChunk}.
     */
    public void setSpan(Set<Long> chunks) {
        if (span.equals(chunks)) return;
        span.clear();
        span.addAll(chunks);
        span.add(homeChunk());
        setChanged();
        refreshSiteLamp();
        syncRecord();
    }

    public void resetSpan() {
        setSpan(Set.of());
    }

    public AnchorUpgradeSlots upgrades() {
        return upgrades;
    }

    /**
     * Chunk allowance from the upgrade count and the configured chunks per upgrade, as computed by
     * SiteCapacity.
     */
    public int capacity() {
        return SiteCapacity.capacity(upgrades.count(), ShuttlesStatsManager.INSTANCE.chunksPerUpgrade());
    }

    /**
     * Compares the current span size with that allowance; OVER blocks the lamp.
     */
    public SiteCapacity.State siteState() {
        return SiteCapacity.state(span.size(), upgrades.count(), ShuttlesStatsManager.INSTANCE.chunksPerUpgrade());
    }

    public Component wakeLine() {
        if (level == null) return Component.empty();
        return SiteWakes.line(level.dimension(), worldPosition).orElse(Component.empty());
    }

    /**
     * True only when a wake status exists and is WAITING; false without a level.
     */
    public boolean wakeAlert() {
        return level != null && SiteWakes.status(level.dimension(), worldPosition)
                .map(status -> status.state() == WakeMachine.State.WAITING)
                .orElse(false);
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(displayName());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new WarehouseControllerMenu(containerId, playerInventory, this);
    }

    public WirelessUpgradeSlots wirelessUpgrade() {
        return wireless;
    }

    public boolean hasWirelessUpgrade() {
        return wireless.held();
    }

    public ControllerEnergy energy() {
        return energy;
    }

    public int energyStored() {
        return energy.stored();
    }

    public void setEnergy(int amount) {
        energy.setStored(amount);
    }

    public void spendEnergy(long amount) {
        energy.spend(gameTime(), amount);
    }

    public void refuseEnergy() {
        energy.refused(gameTime());
        powerStateChanged();
    }

    /**
     * A refused draw re-checks power at once, so the lamp can turn BLOCKED without waiting for
     * tickPower.
     */
    public boolean drawEnergy(long amount) {
        if (freeDraws) {
            return true;
        }
        boolean paid = energy.draw(gameTime(), amount);
        if (!paid) {
            powerStateChanged();
        }
        return paid;
    }

    public boolean noPower() {
        return energy.noPower(gameTime());
    }

    public long usedLastSecond() {
        return energy.usedLastSecond(gameTime());
    }

    public void setFreeDrawsForTests(boolean free) {
        this.freeDraws = free;
    }

    public void tickPower() {
        powerStateChanged();
    }

    /**
     * Zero without a level, so energy calls made before placement all share time 0.
     */
    private long gameTime() {
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Server only, and the lamp is refreshed only when the no-power flag flips.
     */
    private void powerStateChanged() {
        if (level == null || level.isClientSide()) return;
        boolean now = noPower();
        if (now != wasNoPower) {
            wasNoPower = now;
            refreshSiteLamp();
        }
    }

    /**
     * Depends only on stored energy against the per-item wireless cost; capable also requires the
     * upgrade.
     */
    public boolean poweredForWireless() {
        return WirelessCost.powered(energy.stored(), ShuttlesStatsManager.INSTANCE.wirelessFePerItem());
    }

    public boolean capable() {
        return WirelessReach.capable(hasWirelessUpgrade(),
                energy.stored(),
                ShuttlesStatsManager.INSTANCE.wirelessFePerItem());
    }

    private void energyChanged() {
        setChanged();
        wirelessStateChanged();
        powerStateChanged();
    }

    /**
     * Always notifies the network when the slot changes. It refreshes wasCapable but not
     * wasPowered, so the next energy change may notify again.
     */
    private void wirelessUpgradeChanged() {
        setChanged();
        wasCapable = capable();
        tellNetworkWireless();
    }

    /**
     * Called from energyChanged; it stays silent while both the capability and powered flags are
     * unchanged.
     */
    private void wirelessStateChanged() {
        boolean now = capable();
        boolean powered = poweredForWireless();
        if (now == wasCapable && powered == wasPowered) return;
        wasCapable = now;
        wasPowered = powered;
        tellNetworkWireless();
    }

    private void tellNetworkWireless() {
        if (level == null || level.isClientSide()) return;
        network().ifPresent(WarehouseNetwork::wirelessChanged);
    }

    private void upgradesChanged() {
        setChanged();
        refreshSiteLamp();
        syncRecord();
    }

    /**
     * OVER capacity or no power give BLOCKED before wake status is checked; otherwise an awake
     * site is WORKING and anything else IDLE.
     */
    protected StorageNodeBlocks.Activity lampActivity() {
        if (siteState() == SiteCapacity.State.OVER || noPower()) return StorageNodeBlocks.Activity.BLOCKED;
        boolean awake = level != null && SiteWakes.isAwake(level.dimension(), worldPosition);
        return awake ? StorageNodeBlocks.Activity.WORKING : StorageNodeBlocks.Activity.IDLE;
    }

    /**
     * Writes only when the property exists, its value differs and the block in the world is still
     * this state's block. This avoids updating a replaced block or sending redundant client
     * updates.
     */
    public void refreshSiteLamp() {
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        var activity = lampActivity();
        if (state.hasProperty(StorageNodeBlocks.ACTIVITY)
                && state.getValue(StorageNodeBlocks.ACTIVITY) != activity
                && level.getBlockState(worldPosition).getBlock() == state.getBlock()) {
            level.setBlock(worldPosition, state.setValue(StorageNodeBlocks.ACTIVITY, activity), Block.UPDATE_CLIENTS);
        }
    }

    public StockRules rules() {
        return rules;
    }

    /**
     * unloading is cleared and wasNoPower seeded before refreshing the lamp, so a reload does not
     * register as a power transition.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        unloading = false;
        wasNoPower = noPower();
        refreshSiteLamp();
        syncRecord();
        if (legacyShuttles > 0 && level instanceof ServerLevel) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get(), legacyShuttles));
            legacyShuttles = 0;
            setChanged();
        }
    }

    /**
     * An attached network that is not ONLINE counts as absent.
     */
    private Optional<WarehouseNetwork> online() {
        return network().filter(network -> network.status() == WarehouseNetwork.Status.ONLINE);
    }

    public StockProvider stockProvider() {
        return new StockProvider() {
            @Override
            public long count(ItemStack like) {
                // An empty stack or an offline network counts 0; otherwise the count comes from
                // the network index keyed by ItemKey.
                return like.isEmpty() ? 0
                        : online()
                        .map(network -> network.index().count(ItemKey.of(like)))
                        .orElse(0L);
            }

            @Override
            public ItemStack extract(ItemStack like, int amount) {
                return ItemStack.EMPTY;
            }
        };
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        HolderLookup.Provider registries = ValueIo.registries(this);
        materialSlot.save(output);
        tag.put("StockRules", rules.save(registries));
        output.putString("SiteName", siteName);
        if (team != null) {
            tag.store("Team", UUIDUtil.CODEC, team);
        }
        tag.putLongArray("Span", span.stream().mapToLong(Long::longValue).toArray());
        tag.put("AnchorUpgrades", upgrades.serializeNBT(registries));
        tag.put("WirelessUpgrade", wireless.serializeNBT(registries));
        output.putInt("Energy", energy.stored());
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        var tag = ValueIo.whole(input);
        var registries = input.lookup();
        materialSlot.load(input);
        legacyShuttles = input.getIntOr("Shuttles", 0);
        if (tag.contains("StockRules")) {
            rules.load(tag.getCompoundOrEmpty("StockRules"), registries);
        }
        // Cleaned again on load, so names saved before cleaning rules still match setSiteName.
        siteName = SiteName.clean(input.getStringOr("SiteName", ""));
        team = tag.read("Team", UUIDUtil.CODEC).orElse(null);
        span.clear();
        for (long key : tag.getLongArray("Span").orElse(new long[0])) {
            span.add(key);
        }
        span.add(homeChunk());
        if (tag.contains("AnchorUpgrades")) {
            upgrades.fillFrom(registries, tag.getCompoundOrEmpty("AnchorUpgrades"),
                    new AnchorUpgradeSlots(0, null));
        }
        if (tag.contains("WirelessUpgrade")) {
            wireless.fillFrom(registries, tag.getCompoundOrEmpty("WirelessUpgrade"),
                    new WirelessUpgradeSlots(null));
        }
        energy.load(input.getIntOr("Energy", 0));
        wasCapable = capable();
        wasPowered = poweredForWireless();
    }

    @Override
    public MaterialSlot materialSlot() {
        return materialSlot;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        materialSlot.save(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
        String name = input.get(ServusShuttlesComponents.SITE_NAME.get());
        if (name != null) setSiteName(name);
        Integer carried = input.get(ServusShuttlesComponents.CONTROLLER_ENERGY.get());
        if (carried != null) {
            energy.setStored(carried);
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        materialSlot.collect(builder);
        if (!siteName.isEmpty()) {
            builder.set(ServusShuttlesComponents.SITE_NAME.get(), siteName);
        }
        if (energy.stored() > 0) {
            builder.set(ServusShuttlesComponents.CONTROLLER_ENERGY.get(), energy.stored());
        }
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        MaterialSlot.removeFromTag(output);
        output.discard("SiteName");
        output.discard("Energy");
    }

    public ModelData getModelData() {
        return materialSlot.modelData();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Upgrades pop out at the broken block's position before removal; the block entity state
        // is not needed afterwards.
        if (level != null) {
            dropUpgrades(level, pos);
        }
    }

    public void dropUpgrades(Level level, BlockPos pos) {
        upgrades.takeAll().forEach(stack -> Block.popResource(level, pos, stack));
        wireless.takeAll().forEach(stack -> Block.popResource(level, pos, stack));
    }
}
