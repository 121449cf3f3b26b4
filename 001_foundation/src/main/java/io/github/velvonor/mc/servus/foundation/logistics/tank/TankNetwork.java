package io.github.velvonor.mc.servus.foundation.logistics.tank;

import io.github.velvonor.mc.servus.foundation.graph.ConnectionRule;
import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The group layer of the fluid tank network.
 *
 * <p>What it stores is a body of fluid per {@linkplain TankShape box} of its
 * members, not the content of each block. Filling and draining change the
 * total of a box; {@link #flush} then spreads it across the blocks of the box.
 *
 * <p>Each tank is still told what it holds ({@link
 * FluidTankBlockEntity#setShareFromNetwork}), which is what it syncs and
 * draws. {@link TankBoxes} derives the boxes from the members.
 */
public final class TankNetwork extends ServusNetwork<FluidTankBlockEntity, Void> {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_foundation", "fluid_tank");

    public static final NetworkType<FluidTankBlockEntity, Void, TankNetwork> TYPE =
            new NetworkType<>(ID, ConnectionRule.always(), TankNetwork::new);

    /** How often a changed share is sent out, in ticks. */
    public static final int SYNC_INTERVAL = 10;

    /** Ticks between two rechecks of members whose box could not be decided yet. */
    private static final int RECHECK_INTERVAL = 20;

    /**
     * Insertion order, so topologyChanged and pushStates visit members in the order they joined.
     */
    private final Map<NodePos, FluidTankBlockEntity> nodes = new LinkedHashMap<>();
    /**
     * Members whose share changed but was not yet sent; a member leaves once trySync reports it
     * sent or the member is removed.
     */
    private final Set<FluidTankBlockEntity> waitingSync = new LinkedHashSet<>();

    /** The cuboids the members fill, and the members that could not be decided yet. */
    private final TankBoxes boxes = new TankBoxes(new Rules());

    /** The server level of the members, used to read the blocks for the boxes. */
    private ServerLevel level;

    /**
     * The body of fluid held by each box, as a whole.
     *
     * <p>Fill and drain change it here; {@link #flush} spreads it across the
     * blocks of the box.
     */
    private final Map<TankShape, FluidStack> totals = new HashMap<>();

    /** Boxes whose total still has to be written into their blocks by {@link #flush}. */
    private final Set<TankShape> layoutPending = new LinkedHashSet<>();

    /** The totals are re-read lazily, on the next access after something changed. */
    private boolean totalsDirty = true;

    /**
     * Set with every change of membership or boxes; pushStates clears it.
     */
    private boolean statesDirty;
    /**
     * Advances only while members wait, so a recheck runs every RECHECK_INTERVAL ticks of waiting.
     */
    private int recheckCooldown;

    public TankNetwork(int id, NetworkSet<FluidTankBlockEntity, Void, ?> owner) {
        super(id, owner);
    }

    @Override
    protected void handle(Void event) {
        // no events
    }

    @Override
    protected void onNodeAdded(NodePos pos, FluidTankBlockEntity node) {
        // Until a server level is known, Rules accepts every member and onTick does nothing.
        if (node.getLevel() instanceof ServerLevel serverLevel) {
            this.level = serverLevel;
        }
        // Write the pending totals into the blocks before the boxes change.
        flush();
        // Without that flush, totals from fill and drain not yet written would be lost, as
        // topologyChanged makes ensureTotals re-read them from the shares.
        this.nodes.put(pos, node);
        // The box this member remembered from topologyChanged, or null for a single.
        this.boxes.add(pos, node.savedBox());
        topologyChanged();
    }

    @Override
    protected void onNodeRemoved(NodePos pos, FluidTankBlockEntity node) {
        // Write the pending totals into the blocks, the leaving one included.
        flush();
        this.nodes.remove(pos);
        // The leaving member is no longer synced by this network.
        this.waitingSync.remove(node);
        this.boxes.remove(pos);
        topologyChanged();
    }

    @Override
    protected void onAbsorb(ServusNetwork<FluidTankBlockEntity, Void> other) {
        if (other instanceof TankNetwork otherTank) {
            // Both sides write their totals into the blocks first, so the merged totals, re-read
            // from the shares, keep fluid poured into either network.
            otherTank.flush();
            flush();
            this.nodes.putAll(otherTank.nodes);
            this.waitingSync.addAll(otherTank.waitingSync);
            // The own level is kept; the other's is taken only when none is known.
            if (this.level == null) {
                this.level = otherTank.level;
            }
            this.boxes.absorb(otherTank.boxes);
            topologyChanged();
        }
    }

    @Override
    protected void onDisposed() {
        this.nodes.clear();
        this.waitingSync.clear();
        this.totals.clear();
        this.layoutPending.clear();
    }

    /**
     * The membership or the boxes changed: totals and block states are to be
     * recomputed.
     */
    private void topologyChanged() {
        this.totalsDirty = true;
        this.statesDirty = true;
        // Each decided member remembers its formed box (none for a single);
        // waiting members keep what they had.
        for (Map.Entry<NodePos, FluidTankBlockEntity> member : this.nodes.entrySet()) {
            if (this.boxes.isWaiting(member.getKey())) {
                continue;
            }
            TankShape box = this.boxes.boxOf(member.getKey());
            // A one-block box is stored as null, so a single remembers no box.
            member.getValue().setSavedBox(box != null && box.volume() > 1L ? box : null);
        }
    }

    /* ---------------------------------------------------------------------
     * Reading the world for the boxes
     * --------------------------------------------------------------------- */

    private final class Rules implements TankBoxes.Rules {

        @Override
        public boolean mayArrive(NodePos pos) {
            if (level == null) {
                // No level yet: accept the member.
                return true;
            }
            BlockPos blockPos = Conversions.toBlockPos(pos);
            if (!level.isLoaded(blockPos)) {
                // An unloaded position cannot be checked: accept the member.
                return true;
            }
            // Only a fluid tank block at a loaded position counts as arrived.
            return level.getBlockState(blockPos).getBlock() instanceof FluidTankBlock;
        }

        @Override
        public boolean mayMerge(TankShape a, TankShape b) {
            // Two boxes may merge only if one is empty or both hold the same fluid with the same
            // components, so a merged box holds one kind of fluid. These are block shares, not
            // totals, so pending totals have to be flushed before a recheck.
            FluidStack fluidA = fluidOf(a);
            FluidStack fluidB = fluidOf(b);
            return fluidA.isEmpty()
                    || fluidB.isEmpty()
                    || FluidStack.isSameFluidSameComponents(fluidA, fluidB);
        }
    }

    /** The fluid currently held by a box: the share of the first block that has one. */
    private FluidStack fluidOf(TankShape box) {
        for (NodePos pos : box.positions()) {
            FluidTankBlockEntity node = nodes.get(pos);
            if (node != null && !node.rawShare().isEmpty()) {
                return node.rawShare();
            }
        }
        return FluidStack.EMPTY;
    }

    /** Reads the members' shares, if anything happened since the last read. */
    private void ensureTotals() {
        if (!totalsDirty) {
            return;
        }
        totalsDirty = false;
        totals.clear();
        // The totals are rebuilt from the shares, so anything still pending would refer to old
        // totals; callers flush before setting totalsDirty.
        layoutPending.clear();
        for (TankShape box : boxes.boxes()) {
            FluidStack sum = FluidStack.EMPTY;
            for (NodePos pos : box.positions()) {
                FluidTankBlockEntity node = nodes.get(pos);
                FluidStack share = node == null ? FluidStack.EMPTY : node.rawShare();
                if (share.isEmpty()) {
                    continue;
                }
                // A share of another fluid than the first one found is skipped, not added. Shares
                // of 4000, 0 and 2000 mB of water give 6000 mB of water.
                if (sum.isEmpty()) {
                    sum = share.copy();
                } else if (FluidStack.isSameFluidSameComponents(sum, share)) {
                    sum.grow(share.getAmount());
                }
            }
            totals.put(box, sum);
            // A single block's share already is its total, so it needs no layout.
            if (box.volume() > 1L) {
                // Formed boxes get their content spread out again on the next flush.
                layoutPending.add(box);
            }
        }
    }

    /** The box a member belongs to — the tank itself, before it has met another. */
    public TankShape boxAt(NodePos pos) {
        TankShape box = boxes.boxOf(pos);
        // A member the boxes have no box for reports itself as a one-block box.
        return box == null ? TankShape.single(pos) : box;
    }

    /** Whether this tank is part of a formed tank, a box of more than one block. */
    public boolean isFormed(NodePos pos) {
        return boxAt(pos).volume() > 1L;
    }

    /* ---------------------------------------------------------------------
     * The body of fluid, and the layout it is written down with
     * --------------------------------------------------------------------- */

    /** Spreads the total of every pending box across its blocks. */
    public void flush() {
        if (layoutPending.isEmpty()) {
            return;
        }
        int capacity = capacityPerBlock();
        for (TankShape box : layoutPending) {
            FluidStack total = totals.getOrDefault(box, FluidStack.EMPTY);
            // The total is clamped to what the layers can hold.
            TankLayers layers = TankLayers.of(
                    box.blocksPerLayer(), box.height(), capacity, total.getAmount());
            // When the layers hold less than the total, the excess is dropped from the total too;
            // none left makes it empty.
            if (layers.total() != total.getAmount()) {
                total = layers.total() == 0L
                        ? FluidStack.EMPTY : total.copyWithAmount((int) layers.total());
                totals.put(box, total);
            }
            for (NodePos pos : box.positions()) {
                FluidTankBlockEntity node = nodes.get(pos);
                if (node == null) {
                    continue;
                }
                // Each block takes the amount of its layer and its place in that layer.
                int amount = layers.amount(box.layer(pos), box.indexInLayer(pos));
                FluidStack share = amount == 0 ? FluidStack.EMPTY : total.copyWithAmount(amount);
                // Only blocks whose share actually changes are written and queued for sync.
                if (!FluidStack.matches(share, node.rawShare())) {
                    node.setShareFromNetwork(share);
                    waitingSync.add(node);
                }
            }
        }
        layoutPending.clear();
    }

    private static int capacityPerBlock() {
        return TankStatsManager.INSTANCE.capacityPerBlock();
    }

    /* ---------------------------------------------------------------------
     * The operations the tank block entities ask of the network
     * --------------------------------------------------------------------- */

    /** The capacity of the block's box, in millibuckets. */
    public int capacity(NodePos pos) {
        // The product is taken as a long and clamped: 200000 blocks times 16000 mB would be 3.2
        // billion and becomes Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, boxAt(pos).volume() * capacityPerBlock());
    }

    /** What the block's box holds. */
    public FluidStack content(NodePos pos) {
        ensureTotals();
        // A copy, so callers cannot change the stored total.
        return totals.getOrDefault(boxAt(pos), FluidStack.EMPTY).copy();
    }

    /** The kind of fluid held anywhere in the network, or nothing. */
    public FluidStack groupFluid() {
        ensureTotals();
        for (FluidStack total : totals.values()) {
            if (!total.isEmpty()) {
                // The stored stack itself, the first non-empty one in map order; fill keeps every
                // box to this one fluid.
                return total;
            }
        }
        return FluidStack.EMPTY;
    }

    /**
     * Pours into a block's box; returns what fit.
     *
     * <p>Only the total of the box changes here; the blocks follow on the
     * next {@link #flush}.
     */
    public int fill(NodePos pos, FluidStack resource, boolean simulate) {
        ensureTotals();
        if (resource.isEmpty()) {
            return 0;
        }
        FluidStack group = groupFluid();
        // The whole network holds one kind of fluid: another fluid is refused even by an empty
        // box.
        if (!group.isEmpty() && !FluidStack.isSameFluidSameComponents(group, resource)) {
            return 0;
        }
        TankShape box = boxAt(pos);
        FluidStack total = totals.getOrDefault(box, FluidStack.EMPTY);
        // With capacity 32000, total 30000 and 5000 offered, 2000 fit.
        int filled = Math.min(capacity(pos) - total.getAmount(), resource.getAmount());
        if (filled <= 0) {
            return 0;
        }
        if (!simulate) {
            // An empty box takes the kind of fluid from the resource.
            totals.put(box, total.isEmpty()
                    ? resource.copyWithAmount(filled) : total.copyWithAmount(total.getAmount() + filled));
            layoutPending.add(box);
        }
        return filled;
    }

    /** Drains at most {@code maxDrain} from the block's box. */
    public FluidStack drain(NodePos pos, int maxDrain, boolean simulate) {
        ensureTotals();
        TankShape box = boxAt(pos);
        FluidStack total = totals.getOrDefault(box, FluidStack.EMPTY);
        // A maxDrain of zero or less, or an empty box, drains nothing.
        int drained = Math.min(maxDrain, total.getAmount());
        if (drained <= 0) {
            return FluidStack.EMPTY;
        }
        FluidStack result = total.copyWithAmount(drained);
        if (!simulate) {
            int left = total.getAmount() - drained;
            // A box drained to zero becomes empty, so it no longer decides the group fluid.
            totals.put(box, left == 0 ? FluidStack.EMPTY : total.copyWithAmount(left));
            layoutPending.add(box);
        }
        return result;
    }

    /** Drains the block's box, if it holds that kind of fluid. */
    public FluidStack drain(NodePos pos, FluidStack resource, boolean simulate) {
        ensureTotals();
        if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(totals.getOrDefault(boxAt(pos), FluidStack.EMPTY), resource)) {
            return FluidStack.EMPTY;
        }
        return drain(pos, resource.getAmount(), simulate);
    }

    /**
     * A member's share was changed from outside the network: the totals are
     * re-read from the shares on the next access.
     */
    void shareChangedOutside(FluidTankBlockEntity node) {
        // The other boxes' pending totals reach their blocks before the re-read drops them.
        flush();
        totalsDirty = true;
        waitingSync.add(node);
    }

    /* ---------------------------------------------------------------------
     * The work a network does between ticks
     * --------------------------------------------------------------------- */

    @Override
    protected void onTick() {
        if (level == null) {
            return;
        }
        if (boxes.hasWaiting() && ++recheckCooldown >= RECHECK_INTERVAL) {
            recheckCooldown = 0;
            // Settle the pending totals before the boxes may change.
            flush();
            if (boxes.recheck()) {
                topologyChanged();
            }
        }
        // Formed boxes re-read here get their layout in the same tick.
        ensureTotals();
        flush();
        if (statesDirty) {
            pushStates();
        }
        if (!waitingSync.isEmpty()) {
            long gameTime = level.getGameTime();
            // trySync is throttled to SYNC_INTERVAL ticks; a member stays queued until it reports
            // success.
            waitingSync.removeIf(node -> node.isRemoved() || node.trySync(gameTime, SYNC_INTERVAL));
        }
    }

    /**
     * Pushes the members' connections down into their blockstates — that is
     * how the model sees which faces of it to join across the boxes.
     */
    private void pushStates() {
        // Cleared first: members skipped as unloaded are only revisited after the next topology
        // change.
        statesDirty = false;
        for (NodePos member : nodes.keySet()) {
            BlockPos pos = Conversions.toBlockPos(member);
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof FluidTankBlock)) {
                continue;
            }
            TankShape box = boxAt(member);
            BlockState updated = state;
            for (Direction side : Direction.values()) {
                NodePos neighbour = Conversions.toNodePos(pos.relative(side));
                // Joined only toward members of the same formed box.
                boolean joined = box.volume() > 1L && box.contains(neighbour) && nodes.containsKey(neighbour);
                updated = updated.setValue(FluidTankBlock.property(side), joined);
            }
            // Written only when some side changed, so an unchanged member sets off no block
            // update.
            if (updated != state) {
                // Clients are told; UPDATE_KNOWN_SHAPE keeps neighbours from getting shape
                // updates.
                level.setBlock(pos, updated, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }
}
