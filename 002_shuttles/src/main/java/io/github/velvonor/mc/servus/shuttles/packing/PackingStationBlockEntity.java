package io.github.velvonor.mc.servus.shuttles.packing;

import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.data.packet.RateBudget;
import io.github.velvonor.mc.servus.foundation.production.DataLink;
import io.github.velvonor.mc.servus.foundation.production.TransferGate;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.menu.PackingStationMenu;
import io.github.velvonor.mc.servus.shuttles.network.DeliveryTarget;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseEvent;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.ProductionLedger;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.WirelessCost;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;

/**
 * Station that sends items from its output slots to their targets, either as a
 * bulk move over the data line or by wireless transfer to another packing station.
 * Each {@link Shipment} is tracked as a {@link ProductionLedger} transfer.
 *
 * <p>{@link #shipments} lists the open shipments, oldest first, and {@link #outgoing}
 * holds the items waiting to be sent.
 */
public class PackingStationBlockEntity extends InboundStationBlockEntity implements DeliveryTarget, DataLink,
        TransferGate {

    /** One shipment: its ledger transfer, the item it carries and where it goes. */
    public static final class Shipment {

        private final BlockPos target;
        private final ItemKey key;
        private final ProductionLedger.Transfer transfer;
        private final boolean wireless;
        private final String site;
        private final BlockPos terminal;
        /**
         * A feed of -1 means no feed transfer; relay() is true only for feed >= 0.
         */
        private final long feed;

        Shipment(BlockPos target, ItemKey key, ProductionLedger.Transfer transfer,
                 boolean wireless, String site, BlockPos terminal, long feed) {
            this.target = target;
            this.key = key;
            this.transfer = transfer;
            this.wireless = wireless;
            // A null site becomes "", so site() and saving never see null.
            this.site = site == null ? "" : site;
            this.terminal = terminal;
            this.feed = feed;
        }

        /** The terminal recorded for a wireless shipment, if any. */
        public Optional<BlockPos> terminal() {return Optional.ofNullable(terminal);}

        /** True when this shipment is fed by another ledger transfer. */
        public boolean relay() {return feed >= 0;}

        /** True when this shipment is sent wirelessly. */
        public boolean wireless() {return wireless;}

        /** The remote site id ({@link #wireless()} shipments only). */
        public String site() {return site;}

        /** The shipment's ledger id. */
        public long id() {return transfer.id();}

        public BlockPos target() {return target;}

        public ItemKey key() {return key;}

        /** Items asked for by the ledger transfer. */
        public int planned() {return transfer.asked();}

        /** Items already credited as delivered. */
        public int delivered() {return transfer.delivered();}

        /** True once the ledger ended the transfer. */
        public boolean ended() {return transfer.ended();}

        int missing() {return transfer.missing();}
    }

    /** NBT snapshot of a shipment awaiting reconciliation with the ledger after loading. */
    private record SavedShipment(long id, BlockPos target, ItemKey key,
                                 boolean wireless, String site,
                                 BlockPos terminal, long feed) {}

    /** Ring of per-tick item counts over the last {@link #SENDING_TICKS} ticks. */
    private static final class Window {

        /**
         * The slot advances and is zeroed at the start of each tick, so add() fills the current
         * tick and sum() spans the last SENDING_TICKS ticks. Example: 3 items every tick for 20
         * ticks sums to 60.
         */
        private final int[] ticks = new int[SENDING_TICKS];
        private int slot;

        void tick() {
            slot = (slot + 1) % ticks.length;
            ticks[slot] = 0;
        }

        void add(int items) {
            ticks[slot] += Math.max(0, items);
        }

        int sum() {
            int total = 0;
            for (int value : ticks) {
                total += value;
            }
            return total;
        }
    }

    /** Ticks a wireless send stays shown as sending; also the throughput window. */
    private static final int SENDING_TICKS = 20;

    /** Lang prefix for the live status readout. */
    private static final String STATUS = "gui.servus_shuttles.packing_station.status.";

    /** Output slots holding the items waiting to be sent. */
    private final LockedSlots outgoing = new LockedSlots(
            ShuttlesStatsManager.INSTANCE.inboundBufferSlots()) {
        protected void onContentsChanged(int slot) {
            PackingStationBlockEntity.this.setChanged();
            network().ifPresent(net -> net.post(new WarehouseEvent.OutputChanged(worldPosition)));
        }

        @Override
        protected void onLocksChanged() {PackingStationBlockEntity.this.setChanged();}
    };

    /**
     * Open shipments, oldest first. Output items no open shipment wants are
     * returned to the buffer by {@link #returnOrphans()}.
     */
    private final List<Shipment> shipments = new ArrayList<>();

    /** Shipments awaiting the ledger reconciliation after an NBT load. */
    private final List<SavedShipment> unresolved = new ArrayList<>();

    /** The running data-line delivery, and the shipment it serves. */
    private Delivery running;
    /** The level whose ledger {@link #finished} credits. */
    private ServerLevel shippingLevel;
    private Shipment runningFor;

    /** Counts ticks up to the push interval, then runs a data-line push. */
    private int sendTimer;

    /** Per-tick item budgets for the flow into storage and the flow toward the network. */
    private final RateBudget toStorage = new RateBudget(
            ShuttlesStatsManager.INSTANCE.packingItemsPerSecond());
    private final RateBudget toNetwork = new RateBudget(
            ShuttlesStatsManager.INSTANCE.packingItemsPerSecond());
    /** Items through each flow over the last {@link #SENDING_TICKS} ticks — the UI's
     *  throughput readout. */
    private final Window usedIn = new Window();
    private final Window usedOut = new Window();

    /** Performance tier. */
    private final UpgradeSlots upgrades = new UpgradeSlots(
            ShuttlesStatsManager.INSTANCE.packingUpgradeSlots(), this::setChanged);

    // --- Wireless status ------------------------------------------------------- //

    private long wirelessId = -1;
    private Component wirelessTo;
    private ItemKey wirelessKey;
    /**
     * Starting past SENDING_TICKS keeps wirelessSending() false until the first wireless send sets
     * this to 0.
     */
    private int sentAgo = SENDING_TICKS + 1;

    /** Why the wireless send is waiting, if it is. */
    private Component wirelessWaiting;
    /** Whether that reason is shown as an alert. */
    private boolean wirelessWaitingAlert;

    public PackingStationBlockEntity(BlockPos pos, BlockState state) {
        super(ServusShuttlesBlockEntities.PACKING_STATION.get(), pos, state);
    }

    @Override
    public LockedSlots deliveries() {
        return outgoing;
    }

    public LockedSlots outgoing() {
        return outgoing;
    }

    @Override
    public List<LockedSlots> lockedSlots() {
        return List.of(buffer(), outgoing);
    }

    /** How many items the given flow may still move this tick. */
    public int allowance(Flow flow) {
        return budget(flow).allowance();
    }

    /** Charge moved items against the flow's budget and count them toward the
     *  throughput readout. */
    public void consume(Flow flow, int items) {
        budget(flow).consume(items);
        (flow == Flow.IN ? usedIn : usedOut).add(items);
    }

    private RateBudget budget(Flow flow) {
        return flow == Flow.IN ? toStorage : toNetwork;
    }

    public UpgradeSlots upgrades() {
        return upgrades;
    }

    /** Items per second this station currently moves: the config base rate, scaled by
     *  the performance upgrades sitting in it. */
    public double rate() {
        return ShuttlesStatsManager.INSTANCE.packingItemsPerSecond() * upgrades.multiplier();
    }

    /** Items through one flow over the last {@link #SENDING_TICKS} ticks. */
    public int used(Flow flow) {
        return flow == Flow.IN ? usedIn.sum() : usedOut.sum();
    }

    protected void tickBudgets() {
        usedIn.tick();
        usedOut.tick();
        double rate = rate();
        // Both budgets always share one rate, so only toStorage is compared. Rates are reset only
        // when the upgrade multiplier or the config changes.
        if (toStorage.rate() != rate) {
            toStorage.setRate(rate);
            toNetwork.setRate(rate);
        }
        toStorage.tick();
        toNetwork.tick();
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new PackingStationMenu(containerId, playerInventory, this);
    }

    /**
     * The station's current status line, derived from live state, with an alert flag
     * and the current rate.
     */
    public PackingStatusPayload status() {
        Optional<WarehouseNetwork> network = network();
        if (network.isEmpty()) {
            return status(Component.translatable(STATUS + "no_rail"), true);
        }
        switch (network.get().status()) {
            case NO_CONTROLLER -> {
                return status(Component.translatable("gui.servus_shuttles.terminal.no_controller"), true);
            }
            case MULTIPLE_CONTROLLERS -> {
                return status(Component.translatable("gui.servus_shuttles.terminal.multiple_controllers"), true);
            }
            default -> {}
        }
        if (!(level instanceof ServerLevel server)) {
            return status(Component.translatable(STATUS + "no_data_line"), true);
        }
        boolean dataLine = DataNetworks.networkAt(server, worldPosition).isPresent();
        boolean capable = network.get().controller().map(WarehouseControllerBlockEntity::capable).orElse(false);
        // Neither a data line nor a wireless-capable controller: nothing can be sent.
        if (!dataLine && !capable && wirelessWaiting == null && !wirelessSending()) {
            return status(Component.translatable(STATUS + "no_data_line"), true);
        }
        if (wirelessSending() && wirelessKey != null) {
            return status(Component.translatable(STATUS + "sending", wirelessKey.stack(1).getHoverName(), wirelessTo), false);
        }
        if (dataSending() && runningFor != null) {
            return status(Component.translatable(STATUS + "sending", runningFor.key.stack(1).getHoverName(),
                    targetName(server, runningFor.target)), false);
        }
        if (blockedReason() != null) {
            String item = blockedStack().getHoverName().getString();
            // The reason name is the lang key suffix; no room without a zone uses
            // the general wording.
            String reason = blockedReason().name().toLowerCase(Locale.ROOT);
            // The lower-cased enum name is used as the lang key suffix, so renaming a reason
            // constant changes the key it looks up.
            String key = reason.equals("no_room") && blockedZone().isEmpty()
                    ? "no_room_general" : reason;
            return status(Component.translatable(
                    "gui.servus_shuttles.station.blocked." + key, item, blockedZone()), true);
        }
        if (wirelessWaiting != null) {
            return status(wirelessWaiting, wirelessWaitingAlert);
        }
        if (toStorageFull()) {
            return status(Component.translatable(STATUS + "to_storage_full"), true);
        }
        // An open shipment whose items are not all here yet is waiting on a shuttle.
        for (Shipment shipment : shipments) {
            // Relay shipments are skipped because they are filled from a feed transfer.
            if (!shipment.ended() && !shipment.relay()
                    && shipment.missing() > outgoingCount(shipment.key)) {
                return status(Component.translatable(STATUS + "waiting_shuttle",
                        shipment.key.stack(1).getHoverName()), false);
            }
        }
        return status(Component.translatable(STATUS + (dataLine ? "idle" : "wireless_only")), false);
    }

    private PackingStatusPayload status(Component line, boolean alert) {
        return new PackingStatusPayload(line, alert, (float) rate());
    }

    /** Where a send is headed: the target's block name when its chunk is loaded,
     *  coordinates otherwise. */
    private static Component targetName(ServerLevel level, BlockPos target) {
        if (!level.isLoaded(target)) {
            return Component.literal(target.toShortString());
        }
        return level.getBlockState(target).getBlock().getName();
    }

    private boolean toStorageFull() {
        for (int slot = 0; slot < buffer().getSlots(); slot++) {
            ItemStack stack = buffer().getStackInSlot(slot);
            // The buffer counts as full only when every slot holds a max-size stack. A buffer with
            // no slots counts as full.
            if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) {
                return false;
            }
        }
        return true;
    }

    public List<Shipment> shipments() {return List.copyOf(shipments);}

    /** Open a data-line shipment of {@code planned} items of {@code key} to {@code target}. */
    public Shipment addShipment(BlockPos target, ItemKey key, int planned) {
        Shipment shipment = new Shipment(target.immutable(), key,
                ledger().open(planned), false, "", null, -1);
        shipments.add(shipment);
        setChanged();
        return shipment;
    }

    /** Open a relay shipment to {@code terminal}, fed by the ledger transfer {@code feed}. */
    public Shipment addRelay(BlockPos terminal, ItemKey key, int planned, long feed) {
        Shipment shipment = new Shipment(terminal.immutable(), key,
                ledger().open(planned), false, "", null, feed);
        shipments.add(shipment);
        setChanged();
        return shipment;
    }

    /** True while some open shipment is fed by {@code feed}. */
    private boolean relays(long feed) {
        for (Shipment shipment : shipments) {
            if (shipment.feed == feed && !shipment.ended()) {
                return true;
            }
        }
        return false;
    }

    /** Open a wireless shipment to the packing station at {@code target} on {@code site}. */
    public Shipment addWirelessShipment(BlockPos target, String site, ItemKey key, int planned,
                                        BlockPos terminal) {
        Shipment shipment = new Shipment(target.immutable(), key,
                ledger().open(planned), true, site,
                terminal == null ? null : terminal.immutable(), -1);
        shipments.add(shipment);
        // Registered with the receiver. pruneEnded() and setRemoved() remove it again.
        WirelessIncoming.add(level.dimension(), shipment.target, shipment.id());
        setChanged();
        return shipment;
    }

    private ProductionLedger ledger() {
        // The cast requires a server-side level; every ledger call goes through here.
        return ProductionLedger.get((ServerLevel) level);
    }

    /** Declare {@code count} of {@code key} missing, oldest shipment first. */
    public void shortfall(ItemKey key, int count) {
        for (Shipment shipment : shipments) {
            // Shortfall is assigned oldest shipment first. Any count left over after all matching
            // shipments is dropped.
            if (count <= 0) {
                break;
            }
            if (shipment.ended() || !shipment.key.equals(key)) {
                continue;
            }
            // missing() can reach 0 here, and endIfComplete then ends the transfer.
            int cut = Math.min(count, shipment.missing());
            ledger().shortfall(shipment.transfer, cut);
            count -= cut;
            endIfComplete(shipment);
        }
        setChanged();
    }

    /** True for either send mechanism, data-line or wireless. */
    public boolean sending() {
        return dataSending() || wirelessSending();
    }

    private boolean dataSending() {
        return running != null && !running.ended();
    }

    private boolean wirelessSending() {
        return sentAgo <= SENDING_TICKS;
    }

    /** Whether the given shipment is being sent right now, by either mechanism. */
    public boolean isSending(long shipmentId) {
        return (dataSending() && runningFor != null && runningFor.id() == shipmentId)
                || (wirelessSending() && wirelessId == shipmentId);
    }

    /** Credit delivered items to a shipment. */
    private void credit(Shipment shipment, int count) {
        ledger().delivered(shipment.transfer, count);
        endIfComplete(shipment);
        setChanged();
    }

    /** Give up on a shipment by ending its ledger transfer. */
    private void endShipment(Shipment shipment) {
        ledger().end(shipment.transfer);
        setChanged();
    }

    /** Forget ended shipments, unregistering wireless ones at their receivers. */
    private void pruneEnded() {
        Iterator<Shipment> it = shipments.iterator();
        while (it.hasNext()) {
            Shipment shipment = it.next();
            if (shipment.ended()) {
                forgetIncoming(shipment);
                it.remove();
            }
        }
    }

    private void forgetIncoming(Shipment shipment) {
        if (shipment.wireless && level != null) {
            WirelessIncoming.remove(level.dimension(), shipment.target, shipment.id());
        }
    }

    @Override
    public void setRemoved() {
        // Unregister this station's wireless shipments at their receivers.
        shipments.forEach(this::forgetIncoming);
        super.setRemoved();
    }

    /** End a fully delivered transfer. */
    private void endIfComplete(Shipment shipment) {
        if (shipment.missing() == 0) {
            ledger().end(shipment.transfer);
        }
    }

    /** Abandon a shipment by ending its transfer. */
    public void cancel(long shipmentId) {
        // Ended shipments stay in the list until pruneEnded() removes them.
        for (Shipment shipment : shipments) {
            if (shipment.id() == shipmentId && !shipment.ended()) {
                ledger().end(shipment.transfer);
                setChanged();
            }
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PackingStationBlockEntity point) {
        InboundStationBlockEntity.serverTick(level, pos, state, point);
        point.tickBudgets();
        if (level instanceof ServerLevel server) {
            // Wireless sends run every tick; the data-line push only every push interval.
            point.shipWireless(server);
            // sendTimer counts up to pushInterval() and then resets, so with an interval of 10 the
            // data-line push runs on every 10th tick.
            if (++point.sendTimer >= ShuttlesStatsManager.INSTANCE.pushInterval()) {
                point.sendTimer = 0;
                point.ship(server);
            }
        }
    }

    /**
     * Walk the data-line shipments oldest first and start a bulk move for the first
     * one with items on hand. A shipment whose move cannot be started has its
     * transfer ended. Afterwards unwanted output items go back to the buffer.
     */
    private void ship(ServerLevel server) {
        if (!unresolved.isEmpty()) {
            resolve();
        }
        // Only one data-line delivery runs at a time. While it runs, pruning, relay capping and
        // the orphan return are all skipped.
        if (dataSending()) {
            return;
        }
        pruneEnded();
        capRelays();
        for (Shipment shipment : shipments) {
            if (shipment.wireless) {
                continue;
            }
            // Send only what is both still missing and on hand.
            int count = Math.min(shipment.missing(), outgoingCount(shipment.key));
            if (count <= 0) {
                continue;
            }
            Optional<Delivery> started = DataPackets.move(server, worldPosition, shipment.target,
                    shipment.key.stack(1), count, new ItemView(outgoing));
            // A move that comes back already ended in FAILED is treated the same as one that could
            // not be started.
            if (started.isEmpty() || (started.get().ended() && started.get().state() == Delivery.State.FAILED)) {
                // Unroutable: end the transfer.
                ledger().end(shipment.transfer);
                continue;
            }
            running = started.get();
            runningFor = shipment;
            shippingLevel = server;
            // The callback captures this shipment. finished() uses it even if runningFor has moved
            // on, and it reads the ledger through shippingLevel, set just above.
            running.onEnd(delivery -> finished(shipment, delivery));
            showSending(true);
            // Returning here skips returnOrphans(), so unwanted output only goes back to the
            // buffer on a pass that starts no delivery.
            return;
        }
        returnOrphans();
        if (!sending()) {
            showSending(false);
        }
    }

    /** Cut open relay shipments down to what their feed transfers can still supply. */
    private void capRelays() {
        ProductionLedger ledger = ledger();
        for (Shipment shipment : shipments) {
            if (!shipment.relay() || shipment.ended()) {
                continue;
            }
            ProductionLedger.Transfer feed = ledger.transfer(shipment.feed);
            // Without a feed transfer, only what is delivered or on hand counts.
            int cut = feed == null
                    ? ShipmentCap.relayCut(shipment.planned(), shipment.delivered()
                    + outgoingCount(shipment.key), 0, false)
                    : ShipmentCap.relayCut(shipment.planned(), feed.asked(),
                    feed.delivered(), feed.ended());
            if (cut > 0) {
                ledger.shortfall(shipment.transfer, cut);
                endIfComplete(shipment);
                setChanged();
            }
        }
    }

    /** The controller in charge of this station, when the network is online. */
    private Optional<WarehouseControllerBlockEntity> controller() {
        return network().filter(net -> net.status() == WarehouseNetwork.Status.ONLINE)
                .flatMap(WarehouseNetwork::controller);
    }

    /** A site's display name, or its id when it is unknown. */
    private static Component siteName(ServerLevel level, String site) {
        return Component.literal(SiteRegistry.of(level).site(site)
                .map(SiteRecord::name).orElse(site));
    }

    /** How many of {@code max} this station's intake would accept, simulated. */
    private int intakeRoom(ItemKey key, int max) {
        if (max <= 0) {
            return 0;
        }
        return max - Transfer.insertItemStacked((ResourceHandler) intake(),
                key.stack(max), true).getCount();
    }

    /** How many of {@code max} the outgoing slots would accept, simulated. */
    private int outgoingRoom(ItemKey key, int max) {
        if (max <= 0) {
            return 0;
        }
        return max - outgoing.insertItemStacked(key.stack(max), true).getCount();
    }

    /** Record why the wireless send is waiting. */
    private void waitWireless(Component why, boolean alert) {
        wirelessWaiting = why;
        wirelessWaitingAlert = alert;
    }

    /**
     * Send the first wireless shipment that can be handled this tick, when this
     * network's controller is wireless-capable; otherwise record why not.
     */
    private void shipWireless(ServerLevel server) {
        // This counts ticks since the last wireless send. The waiting reason is cleared every
        // tick, so the status only ever shows a reason found on this tick.
        sentAgo++;
        wirelessWaiting = null;
        if (!unresolved.isEmpty()) {
            resolve();
        }
        pruneEnded();
        boolean waiting = false;
        for (Shipment shipment : shipments) {
            waiting |= shipment.wireless && shipment.missing() > 0;
        }
        if (!waiting) {
            return;
        }
        Optional<WarehouseControllerBlockEntity> here = controller();
        if (here.isEmpty() || !here.get().capable()) {
            boolean upgrade = here.map(WarehouseControllerBlockEntity::hasWirelessUpgrade).orElse(false);
            waitWireless(Component.translatable(STATUS + (upgrade ? "no_power_here" : "no_wireless_here")), true);
            return;
        }
        // Oldest first; stop at the first shipment handled this tick.
        for (Shipment shipment : new ArrayList<>(shipments)) {
            if (!shipment.wireless || shipment.ended()) {
                continue;
            }
            if (shipWireless(server, shipment, here.get())) {
                return;
            }
        }
    }

    /** Send one wireless shipment; true when it was handled this tick (sent or held),
     *  false when the next shipment should be tried. */
    private boolean shipWireless(ServerLevel server, Shipment shipment,
                                 WarehouseControllerBlockEntity here) {
        int ready = Math.min(shipment.missing(), outgoingCount(shipment.key));
        if (ready <= 0) {
            return false;
        }
        Component name = siteName(server, shipment.site);
        // An unloaded receiver only records a wait and returns false, so the next wireless
        // shipment still gets a try this tick.
        if (!server.isLoaded(shipment.target)) {
            waitWireless(Component.translatable(STATUS + "receiver_asleep", name), false);
            return false;
        }
        // A target that is no longer a packing station, or that is this station, ends the shipment
        // for good.
        if (!(server.getBlockEntity(shipment.target) instanceof PackingStationBlockEntity to) || to == this) {
            // The target is no longer another packing station.
            endShipment(shipment);
            return false;
        }
        Optional<WarehouseControllerBlockEntity> receiver = to.controller();
        if (receiver.isEmpty()) {
            waitWireless(Component.translatable(STATUS + "receiver_asleep", name), false);
            return false;
        }
        WarehouseControllerBlockEntity there = receiver.get();
        // Both controllers must belong to the same team.
        if (here.team().isEmpty() || !here.team().equals(there.team())) {
            endShipment(shipment);
            return false;
        }
        if (!there.capable()) {
            waitWireless(Component.translatable(
                    STATUS + (there.hasWirelessUpgrade() ? "no_power_there" : "no_wireless_there"), name), true);
            return false;
        }
        // The cost per item depends on the distance between the two controllers.
        BlockPos from = here.getBlockPos();
        BlockPos dest = there.getBlockPos();
        // Distance is measured between the two controllers, not between the two stations.
        double distance = Math.sqrt(from.distSqr(dest));
        double feMax = ShuttlesStatsManager.INSTANCE.wirelessFePerItem();
        double perItem = WirelessCost.perItem(distance,
                feMax, ShuttlesStatsManager.INSTANCE.wirelessFePerItemPerBlock());
        // A shipment counts as relayed only when it has a terminal and the receiver holds an open
        // relay whose feed is this shipment's id. Those items go to the receiver's output slots,
        // not its intake.
        boolean relayed = shipment.terminal != null && to.relays(shipment.id());
        int room = relayed ? to.outgoingRoom(shipment.key, ready) : to.intakeRoom(shipment.key, ready);
        // When nothing can move, this returns true and so holds every later wireless shipment
        // until the next tick. A wait reason is recorded only for missing energy or missing room.
        // A zero budget allowance leaves no reason shown.
        int paid = WirelessCost.affordable(there.energyStored(), perItem, ready);
        // The moved count is derived from the ready, still-missing, both flow allowances, receiver
        // room and affordable-by-energy limits.
        int moved = WirelessCost.movable(ready, shipment.missing(),
                allowance(TransferGate.Flow.OUT), to.allowance(TransferGate.Flow.IN), room, paid);
        if (moved <= 0) {
            if (paid <= 0) {
                there.refuseEnergy();
                waitWireless(Component.translatable(STATUS + "no_power_there", name), true);
            } else if (room <= 0) {
                waitWireless(Component.translatable(STATUS + "receiver_full", name), true);
            }
            return true;
        }
        ItemStack shipped = takeOutgoing(shipment.key, moved);
        // Relayed shipments land in the receiver's outgoing slots, others in its intake.
        ItemStack remainder = relayed ? to.outgoing.insertItemStacked(shipped, false)
                : Transfer.insertItemStacked((ResourceHandler) to.intake(), shipped, false);
        int delivered = shipped.getCount() - remainder.getCount();
        // Items the receiver refused come back here, and can end up in the buffer or dropped in
        // the world if there is no room.
        keep(remainder);
        if (delivered > 0) {
            // Energy is spent only for the items that arrived.
            there.spendEnergy(WirelessCost.cost(delivered, perItem));
            consume(TransferGate.Flow.OUT, delivered);
            to.consume(TransferGate.Flow.IN, delivered);
            credit(shipment, delivered);
            wirelessId = shipment.id();
            wirelessTo = name;
            wirelessKey = shipment.key;
            sentAgo = 0;
            showSending(true);
        }
        return true;
    }

    /** Keep what found no room: into the output slots, then the buffer, then the world. */
    private void keep(ItemStack stack) {
        ItemStack left = outgoing.insertItemStacked(stack, false);
        left = buffer().insertItemStacked(left, false);
        if (!left.isEmpty() && level != null) {
            Block.popResource(level, worldPosition, left);
        }
    }

    /** Pull up to {@code count} of {@code key} out of the output slots. */
    private ItemStack takeOutgoing(ItemKey key, int count) {
        ItemStack result = ItemStack.EMPTY;
        // The loop stops once count is reached. With too few matching items, the result holds
        // fewer than count, possibly none.
        for (int slot = 0; slot < outgoing.getSlots()
                && result.getCount() < count; slot++) {
            ItemStack stack = outgoing.getStackInSlot(slot);
            if (stack.isEmpty() || !key.matches(stack)) {
                continue;
            }
            ItemStack taken = outgoing.extractItem(slot, count - result.getCount(), false);
            // The first extracted stack becomes the result, so later matches only grow its count.
            if (result.isEmpty()) {
                result = taken;
            } else {
                result.grow(taken.getCount());
            }
        }
        return result;
    }

    /**
     * True when the open wireless shipment waits on a controller that is not
     * wireless-capable, here or at a loaded receiver.
     */
    public boolean waitsForPower(long shipmentId) {
        if (!(level instanceof ServerLevel server)) {
            return false;
        }
        for (Shipment shipment : shipments) {
            if (shipment.id() != shipmentId || !shipment.wireless || shipment.ended()) {
                continue;
            }
            if (controller().filter(WarehouseControllerBlockEntity::capable).isEmpty()) {
                return true;
            }
            return server.isLoaded(shipment.target)
                    && server.getBlockEntity(shipment.target) instanceof PackingStationBlockEntity to
                    && to.controller().filter(controller -> !controller.capable()).isPresent();
        }
        return false;
    }

    /** Credit a finished data-line delivery; end the transfer on failure or completion. */
    private void finished(Shipment shipment, Delivery delivery) {
        ProductionLedger ledger = ProductionLedger.get(shippingLevel);
        ledger.delivered(shipment.transfer, delivery.delivered());
        // Items from a failed delivery are still credited before the transfer is ended, so a
        // partial delivery counts.
        if (delivery.state() == Delivery.State.FAILED || shipment.missing() == 0) {
            ledger.end(shipment.transfer);
        }
        // Only clear the running state when this delivery is still the tracked one.
        if (runningFor == shipment) {
            running = null;
            runningFor = null;
        }
        setChanged();
    }

    /** Return output items no open shipment wants to the buffer. */
    protected void returnOrphans() {
        for (int slot = 0; slot < outgoing.getSlots(); slot++) {
            ItemStack stack = outgoing.getStackInSlot(slot);
            // Locked slots are never returned.
            if (stack.isEmpty() || outgoing.isLocked(slot) || wanted(ItemKey.of(stack))) {
                continue;
            }
            // A copy is inserted, and whatever the buffer could not take is written back to the
            // slot.
            ItemStack left = buffer().insertItemStacked(stack.copy(), false);
            outgoing.setStackInSlot(slot, left);
        }
    }

    private boolean wanted(ItemKey key) {
        for (Shipment shipment : shipments) {
            if (!shipment.ended() && shipment.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Match shipments reloaded from NBT with the ledger. Shipments whose transfer is
     * gone or ended are dropped. Then, per item, the output items not reserved for
     * relay shipments are split over the other shipments, and whatever is not
     * covered is declared a shortfall.
     */
    private void resolve() {
        ProductionLedger ledger = ledger();
        for (SavedShipment saved : unresolved) {
            ProductionLedger.Transfer transfer = ledger.transfer(saved.id());
            if (transfer == null || transfer.ended()) {
                continue;
            }
            shipments.add(new Shipment(saved.target(), saved.key(), transfer,
                    saved.wireless(), saved.site(), saved.terminal(), saved.feed()));
            // Wireless shipments restored from NBT are registered again at their receivers, as on
            // open.
            if (shipments.get(shipments.size() - 1).wireless) {
                Shipment fresh = shipments.get(shipments.size() - 1);
                WirelessIncoming.add(level.dimension(), fresh.target, fresh.id());
            }
        }
        unresolved.clear();
        List<ItemKey> keys = new ArrayList<>();
        for (Shipment shipment : shipments) {
            if (!keys.contains(shipment.key)) {
                keys.add(shipment.key);
            }
        }
        for (ItemKey key : keys) {
            // Items already fed to relay shipments but not yet delivered stay reserved.
            int reserved = 0;
            for (Shipment shipment : shipments) {
                if (!shipment.key.equals(key) || !shipment.relay()) {
                    continue;
                }
                ProductionLedger.Transfer feed = ledger.transfer(shipment.feed);
                reserved += feed == null ? shipment.missing()
                        : Math.min(shipment.missing(),
                        Math.max(0, feed.delivered() - shipment.delivered()));
            }
            List<Shipment> ofKey = shipments.stream()
                    .filter(shipment -> shipment.key.equals(key) && !shipment.relay()).toList();
            // The available count is the output on hand minus the relay reservation, and it can be
            // negative. The cuts come back in the same order as ofKey, so index i pairs each cut
            // with its shipment.
            List<Integer> cuts = ShipmentCap.shortfalls(
                    ofKey.stream().map(Shipment::missing).toList(),
                    outgoingCount(key) - reserved);
            for (int i = 0; i < ofKey.size(); i++) {
                ledger.shortfall(ofKey.get(i).transfer, cuts.get(i));
                endIfComplete(ofKey.get(i));
            }
        }
        setChanged();
    }

    /** Number of items in the output buffer matching {@code key}. */
    protected int outgoingCount(ItemKey key) {
        return countOf(outgoing, key);
    }

    /** Show the working activity, or clear the blocked state, while the station is empty. */
    protected void showSending(boolean working) {
        // Activity is only changed while the station is empty, and only on the server.
        if (level != null && !level.isClientSide() && isEmpty()) {
            if (working) {
                setActivity(StorageNodeBlocks.Activity.WORKING);
            } else {
                clearBlocked();
            }
        }
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        super.dropContents(level, pos);
        upgrades.takeAll().forEach(stack -> Block.popResource(level, pos, stack));
        outgoing.dropAll(level, pos);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        HolderLookup.Provider registries = ValueIo.registries(this);
        tag.put("Outgoing", outgoing.serializeNBT(registries));
        tag.put("OutgoingLocks", outgoing.saveLocks(registries));
        tag.put("Upgrades", upgrades.serializeNBT(registries));
        ListTag list = new ListTag();
        for (Shipment shipment : shipments) {
            // Ended shipments are not saved, so they are gone after a reload.
            if (!shipment.ended()) {
                list.add(savedShipment(new SavedShipment(shipment.id(), shipment.target, shipment.key,
                        shipment.wireless, shipment.site, shipment.terminal, shipment.feed), registries));
            }
        }
        // Shipments still awaiting reconciliation are saved as they are.
        for (SavedShipment saved : unresolved) {
            list.add(savedShipment(saved, registries));
        }
        tag.put("Shipments", list);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = ValueIo.whole(input);
        HolderLookup.Provider registries = input.lookup();
        if (tag.contains("Outgoing")) {
            outgoing.fillFrom(registries, tag.getCompoundOrEmpty("Outgoing"));
            outgoing.loadLocks(registries, tag.getListOrEmpty("OutgoingLocks"));
        }
        if (tag.contains("Upgrades")) {
            upgrades.fillFrom(registries, tag.getCompoundOrEmpty("Upgrades"));
        }
        shipments.clear();
        unresolved.clear();
        // Park the saved shipments for resolve() to match against the ledger on a later tick.
        for (Tag raw : tag.getListOrEmpty("Shipments")) {
            CompoundTag entry = (CompoundTag) raw;
            Optional<BlockPos> target = ValueIo.readPos(entry, "Target");
            ItemStack item = ValueIo.parseStack(registries, entry.getCompoundOrEmpty("Item"));
            // Entries missing a target, an item or an Id are dropped on load.
            if (target.isPresent() && !item.isEmpty() && entry.contains("Id")) {
                unresolved.add(new SavedShipment(entry.getLongOr("Id", 0), target.get(),
                        ItemKey.of(item), entry.getBooleanOr("Wireless", false),
                        entry.getStringOr("Site", ""),
                        ValueIo.readPos(entry, "Terminal").orElse(null),
                        entry.getLongOr("Feed", -1)));
            }
        }
    }

    private static CompoundTag savedShipment(SavedShipment s, HolderLookup.Provider registries) {
        CompoundTag entry = new CompoundTag();
        entry.putLong("Id", s.id());
        entry.put("Target", ValueIo.posTag(s.target()));
        entry.put("Item", ValueIo.saveStack(registries, s.key().stack(1)));
        // Site is only written for wireless shipments; on load it defaults to "".
        if (s.wireless()) {
            entry.putBoolean("Wireless", true);
            entry.putString("Site", s.site());
        }
        if (s.terminal() != null) {
            entry.put("Terminal", ValueIo.posTag(s.terminal()));
        }
        // Feed is only written for relays, to match the -1 default on load.
        if (s.feed() >= 0) {
            entry.putLong("Feed", s.feed());
        }
        return entry;
    }

}
