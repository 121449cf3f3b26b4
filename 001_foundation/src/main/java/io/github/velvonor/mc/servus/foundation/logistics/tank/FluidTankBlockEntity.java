package io.github.velvonor.mc.servus.foundation.logistics.tank;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlockEntities;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsComponents;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.NetworkBlockEntity;
import io.github.velvonor.mc.servus.foundation.network.NetworkManager;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyFluidHandler;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/**
 * A fluid tank block entity. While not part of a network the tank holds its
 * own content up to the per-block capacity. Once linked, content and capacity
 * come from the {@link TankNetwork}, and the stored fluid is this block's
 * share of it. The floor material is kept for display.
 */
public class FluidTankBlockEntity extends NetworkBlockEntity<FluidTankBlockEntity> {
    private static final String TAG_FLUID = "fluid";
    private static final String TAG_CAPACITY = "capacity";
    private static final String TAG_BOX = "box";
    private static final String TAG_FLOOR = "floor";

    private Block floor = Blocks.COPPER_BLOCK;

    /** The data stored in this block: the content while unlinked, the per-block share once part of a box. */
    private FluidStack share = FluidStack.EMPTY;

    /** The linked box as of the last save; stored as its six coordinates. */
    private TankShape savedBox;

    private final TankHandler handler = new TankHandler();

    /** Time of the last render sync, used to throttle updates to the client. */
    private long lastSync = Long.MIN_VALUE / 2;

    /** Capacity of this tank, mirrored from the server — the client's {@link #capacityPerBlock()} would read its own config. */
    private int clientCapacity = 16000;

    public FluidTankBlockEntity(final BlockPos pos, final BlockState blockState) {
        super(ServusLogisticsBlockEntities.FLUID_TANK.get(), pos, blockState);
    }

    @Override
    public NetworkType<FluidTankBlockEntity, ?, ?> networkType() {
        return TankNetwork.TYPE;
    }

    @Override
    public FluidTankBlockEntity networkNode() {
        return this;
    }

    public Optional<TankNetwork> network() {
        if (isInNetwork() && level instanceof ServerLevel server) {
            // The network is resolved only on a server level. On the client this is always empty,
            // so the content read there is the synced own share.
            return NetworkManager.of(server).set(TankNetwork.TYPE).networkAt(Conversions.toNodePos(worldPosition));
        }
        return Optional.empty();
    }

    private NodePos nodePos() {
        return Conversions.toNodePos(worldPosition);
    }

    // ----- network callbacks ---------------------------------------------

    /** The saved box of this block; null if none is stored. */
    public TankShape savedBox() {
        return savedBox;
    }

    void setSavedBox(final TankShape box) {
        // Only a real change marks the block dirty.
        if (!Objects.equals(box, savedBox)) {
            savedBox = box;
            setChanged(); // the geometry belongs in the save
        }
    }

    /** This block's share of the content; flushes a pending network content change first. */
    public FluidStack share() {
        // Flushing first makes the returned share include any content change the network has not
        // yet distributed.
        network().ifPresent(TankNetwork::flush);
        return share;
    }

    /** The share as currently stored, without flushing — for the flush logic itself. */
    public FluidStack rawShare() {
        return share;
    }

    /** Network flush: assigns the precise share without re-entering the network. */
    void setShareFromNetwork(final FluidStack share) {
        // Bypasses setShare so neither flush nor shareChangedOutside runs again while the network
        // is flushing.
        this.share = share;
        setChanged();
    }

    /** Replaces the share; linked, the network is notified, otherwise clients are updated. */
    public void setShare(final FluidStack share) {
        final Optional<TankNetwork> network = network();
        network.ifPresent(TankNetwork::flush); // the own share is about to be rewritten
        // A copy is stored, and empty input is normalised to FluidStack.EMPTY.
        this.share = share.isEmpty() ? FluidStack.EMPTY : share.copy();
        setChanged();
        if (network.isPresent()) {
            network.get().shareChangedOutside(this);
        } else {
            // Unlinked, clients are updated at once. The network is told about linked changes
            // instead.
            sendUpdate();
        }
    }

    // ----- tank data: the contract the network reads ----------------------

    /** Per-block capacity: the server's config, but the synced snapshot on the client. */
    public int capacityPerBlock() {
        if (level != null && level.isClientSide()) {
            return clientCapacity;
        }
        return TankStatsManager.INSTANCE.capacityPerBlock();
    }

    /** Network content; a copy of the own share while the tank is not part of a network. */
    public FluidStack tankContent() {
        // Unlinked, a copy is returned, so callers cannot alter the stored share.
        return network().map(network -> network.content(nodePos())).orElseGet(() -> share().copy());
    }

    /** Network capacity; per block while the tank is not part of a network. */
    public int tankCapacity() {
        return network().map(network -> network.capacity(nodePos())).orElseGet(this::capacityPerBlock);
    }

    public ResourceHandler<FluidResource> fluidHandler() {
        return handler;
    }

    // ----- synchronisation -------------------------------------------------

    /** Syncs at most once per interval — smooths out bursts of changes. */
    boolean trySync(final long now, final int interval) {
        // For example, with lastSync 100 and interval 10, now 105 is skipped and now 110 sends.
        if (now - lastSync < interval) {
            return false;
        }
        lastSync = now;
        sendUpdate();
        return true;
    }

    /** Pushes the current data to viewing clients immediately. */
    private void sendUpdate() {
        if (level != null && !level.isClientSide()) {
            // Old and new state are the same. UPDATE_CLIENTS only resends the block entity data to
            // clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ----- save and sync ----------------------------------------------------

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        writeFluidAndFloor(output);
        // The box is omitted when null. Loading treats any array not of length 6 as no box.
        if (savedBox != null) {
            output.putIntArray(TAG_BOX, new int[]{savedBox.minX(), savedBox.minY(), savedBox.minZ(),
                    savedBox.maxX(), savedBox.maxY(), savedBox.maxZ()});
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // A missing fluid tag means empty, which matches writeFluidAndFloor omitting an empty
        // share.
        share = input.read(TAG_FLUID, FluidStack.CODEC).orElse(FluidStack.EMPTY);
        final int[] box = input.getIntArray(TAG_BOX).orElse(new int[0]);
        savedBox = box.length == 6
                ? TankShape.box(box[0], box[1], box[2], box[3], box[4], box[5]) : null;
        // Capacity is written only into the update tag, so a load from disk leaves clientCapacity
        // unchanged.
        input.getInt(TAG_CAPACITY).ifPresent(capacity -> clientCapacity = capacity);
        floor = readFloor(input);
    }

    private static Block readFloor(final ValueInput input) {
        // A malformed or unregistered floor id falls back to the copper block.
        final Identifier id = Identifier.tryParse(input.getStringOr(TAG_FLOOR, ""));
        return id != null && BuiltInRegistries.BLOCK.containsKey(id)
                ? BuiltInRegistries.BLOCK.getValue(id) : Blocks.COPPER_BLOCK;
    }

    public Block floor() {
        return floor;
    }

    @Override
    protected void applyImplicitComponents(final DataComponentGetter input) {
        super.applyImplicitComponents(input);
        final SimpleFluidContent content = input.get(ServusLogisticsComponents.FLUID);
        // An empty or absent item fluid leaves the current share untouched. setShare notifies the
        // network or the clients.
        if (content != null && !content.isEmpty()) {
            setShare(content.copy());
        }
        final Block itemFloor = input.get(ServusLogisticsComponents.TANK_FLOOR);
        if (itemFloor != null) {
            floor = itemFloor;
        }
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // share() flushes, so the item receives the current content.
        final FluidStack current = share();
        if (!current.isEmpty()) {
            components.set(ServusLogisticsComponents.FLUID.get(), SimpleFluidContent.copyOf(current));
        }
        components.set(ServusLogisticsComponents.TANK_FLOOR.get(), floor);
    }

    @Override
    public void removeComponentsFromTag(final ValueOutput output) {
        super.removeComponentsFromTag(output);
        // Fluid and floor travel as item components, and the box is not carried. Capacity is never
        // in the saved tag, so it needs no discard.
        output.discard(TAG_FLUID);
        output.discard(TAG_BOX);
        output.discard(TAG_FLOOR);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        return ValueIo.write(this, registries, output -> {
            writeFluidAndFloor(output);
            // The server's capacity goes along so the client shows it rather than reading its own
            // config.
            output.putInt(TAG_CAPACITY, capacityPerBlock());
        });
    }

    private void writeFluidAndFloor(final ValueOutput output) {
        // share() flushes the network first, so the written content is current.
        final FluidStack current = share();
        if (!current.isEmpty()) {
            output.store(TAG_FLUID, FluidStack.CODEC, current);
        }
        output.putString(TAG_FLOOR, BuiltInRegistries.BLOCK.getKey(floor).toString());
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag, including the mirrored capacity.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Exposes the tank's fluid; every accessor resolves the network live. */
    private final class TankHandler extends LegacyFluidHandler {
        @Override
        public int getTanks() {
            // A single tank, so every tank index reads the same content and capacity.
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(final int tank) {
            return tankContent();
        }

        @Override
        public int getTankCapacity(final int tank) {
            return tankCapacity();
        }

        @Override
        public int fill(final FluidStack resource, final boolean simulate) {
            final Optional<TankNetwork> network = network();
            if (network.isPresent()) {
                // Linked, the network does the math for the whole box at this position.
                return network.get().fill(nodePos(), resource, simulate);
            }
            // not in a network: the tank does its own math with the per-block share
            if (resource.isEmpty()) {
                return 0;
            }
            final FluidStack own = share();
            // A different fluid or different components cannot be mixed into the share.
            if (!own.isEmpty() && !FluidStack.isSameFluidSameComponents(own, resource)) {
                return 0;
            }
            // For example, capacity 16000, holding 15000 and offered 2000 fills 1000. A share
            // above capacity gives a negative result, which returns 0.
            final int filled = Math.min(capacityPerBlock() - own.getAmount(), resource.getAmount());
            if (filled <= 0) {
                return 0;
            }
            if (!simulate) {
                setShare(own.isEmpty() ? resource.copyWithAmount(filled) : own.copyWithAmount(own.getAmount() + filled));
            }
            return filled;
        }

        @Override
        public FluidStack drain(final FluidStack resource, final boolean simulate) {
            final Optional<TankNetwork> network = network();
            if (network.isPresent()) {
                return network.get().drain(nodePos(), resource, simulate);
            }
            // Draining by stack requires the same fluid and components as the share. The amount
            // then goes through the amount-based drain.
            if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(share(), resource)) {
                return FluidStack.EMPTY;
            }
            return drain(resource.getAmount(), simulate);
        }

        @Override
        public FluidStack drain(final int maxDrain, final boolean simulate) {
            final Optional<TankNetwork> network = network();
            if (network.isPresent()) {
                return network.get().drain(nodePos(), maxDrain, simulate);
            }
            final FluidStack own = share();
            // A non-positive maxDrain or an empty share drains nothing.
            final int drained = Math.min(maxDrain, own.getAmount());
            if (drained <= 0) {
                return FluidStack.EMPTY;
            }
            final FluidStack result = own.copyWithAmount(drained);
            if (!simulate) {
                final int left = own.getAmount() - drained;
                // A fully drained tank stores FluidStack.EMPTY rather than a zero-amount stack.
                setShare(left == 0 ? FluidStack.EMPTY : own.copyWithAmount(left));
            }
            return result;
        }
    }
}
