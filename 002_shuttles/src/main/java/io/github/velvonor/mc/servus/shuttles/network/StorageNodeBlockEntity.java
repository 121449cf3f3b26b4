package io.github.velvonor.mc.servus.shuttles.network;

import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.NetworkBlockEntity;
import io.github.velvonor.mc.servus.foundation.network.NetworkManager;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneDefinition;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneFilter;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The common base of every block entity that joins a warehouse network: its
 * position, its optional zone, and the network state it carries across unloads.
 *
 * <p>
 * The owning network is always looked up through {@link #network()}, never stored.
 */
public abstract class StorageNodeBlockEntity extends NetworkBlockEntity<StorageNodeBlockEntity> {

    /**
     * Null when no zone is assigned; the getters turn null into empty values.
     */
    private ZoneDefinition zone;

    /**
     * Network state held by this node while it is not part of a network, e.g. just
     * loaded from disk; written back on save when the node is outside a network.
     */
    private CompoundTag warehouseState = new CompoundTag();

    /** Set by {@link #setRemoved()}, cleared again by {@link #clearRemoved()}. */
    private boolean leavingForGood;

    protected StorageNodeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // The raw cast lets any subtype's block entity type reach the generic super constructor.
        super((BlockEntityType) type, pos, state);
    }

    /** The zone name of this node; empty if none. */
    public String zone() {
        return zone == null ? "" : zone.name();
    }

    /** The zone key of this node; empty if none. */
    public String zoneKey() {
        return zone == null ? "" : zone.key();
    }

    /** The full zone definition, or null when no zone is assigned. */
    public ZoneDefinition zoneDefinition() {
        return zone;
    }

    /** The zone's item filter — empty when the node carries no zone. */
    public ZoneFilter zoneFilter() {
        return zone == null ? ZoneFilter.EMPTY : zone.filter();
    }

    /** The storage this node offers to the network; null by default. */
    public @Nullable ItemView stock() {
        return null;
    }

    /** Whether a zone may be assigned to this node; no by default. */
    public boolean zonable() {
        return false;
    }

    /**
     * Assigns the zone ({@code null} clears it). On the server the block is updated
     * for clients and a {@link WarehouseEvent.ZoneChanged} is posted to the network.
     */
    public void setZone(ZoneDefinition definition) {
        // An equal definition returns early, so there is no save mark, client update or event.
        if (Objects.equals(definition, zone)) return;
        zone = definition;
        setChanged();
        // On the client the zone is only stored; clients and the network are told from the server.
        if (level != null && !level.isClientSide()) {
            BlockState blockState = getBlockState();
            level.sendBlockUpdated(worldPosition, blockState, blockState, Block.UPDATE_CLIENTS);
            network().ifPresent(network -> network.post(new WarehouseEvent.ZoneChanged(worldPosition)));
        }
    }

    protected void writeZone(CompoundTag tag, HolderLookup.Provider registries) {
        // No zone writes no key, which loading reads back as null.
        if (zone != null) tag.put("Zone", zone.save(registries));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        HolderLookup.Provider registries = ValueIo.registries(this);
        writeZone(tag, registries);
        // In a network, the network supplies this node's state; otherwise the stash is written.
        CompoundTag state = isInNetwork()
                ? network().map(network -> network.saveState(this)).orElse(warehouseState)
                : warehouseState;
        // An empty state writes no Warehouse key. If the node counts as in a network but none is
        // found, the stash is written.
        if (!state.isEmpty()) tag.put("Warehouse", state);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Reads back the single tag that saveAdditional stored.
        CompoundTag tag = ValueIo.whole(input);
        HolderLookup.Provider registries = input.lookup();
        zone = tag.contains("Zone")
                ? ZoneDefinition.load(tag.getCompoundOrEmpty("Zone"), registries)
                : null;
        // A missing key gives an empty stash, the same as a node that never stashed anything.
        warehouseState = tag.getCompoundOrEmpty("Warehouse");
    }

    @Override
    public void setRemoved() {
        // The flag is raised before super, so anything super.setRemoved triggers already sees it.
        leavingForGood = true;
        super.setRemoved();
    }

    @Override
    public void clearRemoved() {
        // Lowered before super, mirroring setRemoved.
        leavingForGood = false;
        super.clearRemoved();
    }

    /**
     * True from setRemoved until clearRemoved.
     */
    public boolean leavingForGood() {
        return leavingForGood;
    }

    /** Holds the given state until it is taken; see {@link #warehouseState}. */
    public void stashWarehouseState(CompoundTag state) {
        // Replaces any stash not yet taken.
        warehouseState = state;
    }

    /** Hands the stashed state over, leaving the stash empty. */
    public CompoundTag takeWarehouseState() {
        // The caller gets the old tag and the node starts a new one, so the two are never shared.
        CompoundTag state = warehouseState;
        warehouseState = new CompoundTag();
        return state;
    }

    public NetworkType<StorageNodeBlockEntity, ?, ?> networkType() {
        return WarehouseNetwork.TYPE;
    }

    @Override
    public StorageNodeBlockEntity networkNode() {
        return this;
    }

    /** Whether a rail may attach on the given side; always yes here. */
    public boolean acceptsRail(Side side) {
        return true;
    }

    /** What kind of node this is. */
    public WarehouseConnectionRule.NodeKind kind() {
        return WarehouseConnectionRule.NodeKind.STOCK;
    }

    /** Whether rails dock at this node: stock, station, garage, rack and gantry nodes do. */
    public final boolean docksRail() {
        // The same kinds as WarehouseConnectionRule.railOnly, plus STOCK.
        var kind = kind();
        return kind == WarehouseConnectionRule.NodeKind.STOCK
                || kind == WarehouseConnectionRule.NodeKind.STATION
                || kind == WarehouseConnectionRule.NodeKind.GARAGE
                || kind == WarehouseConnectionRule.NodeKind.RACK
                || kind == WarehouseConnectionRule.NodeKind.GANTRY;
    }

    /** Whether this node shows a dock; follows {@link #docksRail()} by default. */
    public boolean showsDock() {
        return docksRail();
    }

    /** Whether a rail passing this node may bend; yes by default. */
    public boolean bendsRail() {
        return true;
    }

    /** Whether this node holds stock: stock and rack nodes do. */
    public final boolean holdsStock() {
        // Unlike docksRail, stations, garages and gantries do not count.
        return kind() == WarehouseConnectionRule.NodeKind.STOCK
                || kind() == WarehouseConnectionRule.NodeKind.RACK;
    }

    /** Whether this node links towards the given neighbour on that side; yes by default. */
    public boolean linksTowards(Side side, StorageNodeBlockEntity neighbour) {
        return true;
    }

    /** Refreshes this node's network connections. */
    public void refreshLinks() {
        refreshNetworkConnections();
    }

    /**
     * The network this node belongs to — a lookup, never a field, because networks
     * split and merge and their instances die. Empty on the client.
     */
    public Optional<WarehouseNetwork> network() {
        // Only a ServerLevel has networks; on the client or with no level the result is empty.
        if (level instanceof ServerLevel server) {
            return NetworkManager.of(server)
                    .set(WarehouseNetwork.TYPE)
                    .networkAt(Conversions.toNodePos(worldPosition));
        }
        return Optional.empty();
    }

    /** Posts a {@link WarehouseEvent.Dirty} for this node to its network. */
    protected void postDirty() {
        // Nothing is posted while the node is outside a network or on the client.
        network().ifPresent(network -> network.post(new WarehouseEvent.Dirty(worldPosition)));
    }
}
