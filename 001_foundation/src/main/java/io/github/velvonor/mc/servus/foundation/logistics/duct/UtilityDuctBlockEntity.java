/*
 * Block entity for a duct that can carry several lines (item, energy, fluid, data) in one block,
 * with a mode and channel per line and side, an item filter and priority per side, and facade
 * panels on any face. Edits go through configChanged and changed, which invalidate capabilities,
 * recompute per-line arm masks and endpoints, refresh the pose and push updates to clients and
 * adjacent ducts. On the server each held line joins a network through NetworkManager using inner
 * node adapters, joining on load and leaving on removal or chunk unload. The pose is worked out in
 * two stages, a base pose and then a resting pose that reads neighbouring ducts' poses, and
 * neighbours are told whenever either stage changes. State is written mostly as non-default values
 * and reloaded with defaults filled in, after which the network memberships are brought back in
 * line with the loaded lines.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import com.mojang.serialization.Codec;

import io.github.velvonor.mc.servus.foundation.data.CableTier;
import io.github.velvonor.mc.servus.foundation.data.CableTiersManager;
import io.github.velvonor.mc.servus.foundation.data.DataMembership;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNode;
import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ChannelLookup;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeItem;
import io.github.velvonor.mc.servus.foundation.logistics.menu.UtilityDuctMenu;
import io.github.velvonor.mc.servus.foundation.logistics.network.DuctEvent;
import io.github.velvonor.mc.servus.foundation.logistics.network.EnergyChannelNetwork;
import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.foundation.logistics.network.ItemChannelNetwork;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlockEntities;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.NetworkManager;
import io.github.velvonor.mc.servus.foundation.network.NetworkNode;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

public class UtilityDuctBlockEntity extends BlockEntity implements DataNode {
    /**
     * Slots per side filter; filterAllows scans every one of them.
     */
    public static final int FILTER_SLOTS = 9;
    /**
     * Inclusive priority range, enforced by clampPriority both on set and on load.
     */
    public static final int MIN_PRIORITY = -9;
    public static final int MAX_PRIORITY = 9;

    private static final int SIDES = Direction.values().length;
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Lines physically present in this duct; whether each is registered with a network is tracked
     * separately in joined.
     */
    private final EnumSet<Line> lines = EnumSet.noneOf(Line.class);
    /**
     * Indexed [line ordinal][direction ordinal]; the constructor and loadModesAndChannels fill it
     * with BOTH, the value treated as default when saving.
     */
    private final SideMode[][] modes = new SideMode[Line.VALUES.length][SIDES];
    private static final String CHANNELS_KEY = "ChannelIds";
    /**
     * Stored channel id per line and side, where 0 means unassigned; setChannel and loading clamp
     * negatives to 0.
     */
    private final int[][] channels = new int[Line.VALUES.length][SIDES];
    private final ItemSlots[] filters = new ItemSlots[SIDES];
    private final int[] priorities = new int[SIDES];

    /**
     * One six-bit mask per line, with one bit per direction from DuctModelData.bit, set where that
     * line connects.
     */
    private final int[] arms = new int[Line.VALUES.length];
    /**
     * Bit per side that has an arm on any line but whose neighbour is not a duct, such as a side
     * touching a chest.
     */
    private int endpoints;
    /**
     * Lines actually registered with NetworkManager; checking this set makes join and leave
     * idempotent, and it stays empty on the client because join needs a ServerLevel.
     */
    private final EnumSet<Line> joined = EnumSet.noneOf(Line.class);
    /**
     * One node adapter per line, created once so the same object is passed to join, refresh and
     * leave.
     */
    private final Map<Line, NetworkNode<?>> nodes = new EnumMap<>(Line.class);

    /**
     * Handlers are built lazily and cached per side, so repeated capability lookups on a side
     * return the same object.
     */
    private final Map<Direction, DuctItemHandler> itemHandlers = new EnumMap<>(Direction.class);
    private final Map<Direction, DuctFluidHandler> fluidHandlers = new EnumMap<>(Direction.class);

    /**
     * Null means no panel on that side; hollowPanels holds a bit for each side whose panel is
     * hollow.
     */
    private final BlockState[] panels = new BlockState[SIDES];
    private int hollowPanels;

    private Identifier dataTier = CableTiersManager.BASE_TIER;

    /**
     * basePose, pose and poseFaces come from DuctPose and are saved, so a reloaded duct keeps its
     * shape until refreshPose runs.
     */
    private int basePose = 0;
    private int pose = 0;
    private int poseFaces;

    public UtilityDuctBlockEntity(BlockPos pos, BlockState state) {
        super(ServusLogisticsBlockEntities.UTILITY_DUCT.get(), pos, state);
        // Every line and side starts in BOTH, matching what saving leaves out.
        for (SideMode[] row : modes) {
            Arrays.fill(row, SideMode.BOTH);
        }
        for (Direction side : DIRECTIONS) {
            // Any edit to a filter slot runs configChanged, so networks hear about filter changes
            // just as they do about mode changes.
            filters[side.ordinal()] = new ItemSlots(FILTER_SLOTS) {
                @Override
                protected void onContentsChanged(int slot) {
                    configChanged();
                }
            };
        }
        for (Line line : Line.VALUES) {
            // The data line needs a node typed on DataNode; the other lines share LineNode, whose
            // networkType picks the matching channel network.
            nodes.put(line, line == Line.DATA ? new DataLineNode() : new LineNode(line));
        }
    }

    public Set<Line> lines() {
        return lines;
    }

    public boolean has(Line line) {
        return lines.contains(line);
    }

    /**
     * Returns false for a line already present; join runs before changed so the new membership
     * exists when arms and neighbours are recomputed, and it does nothing on the client or once
     * the entity is removed.
     */
    public boolean addLine(Line line) {
        if (!lines.add(line)) {
            return false;
        }
        join(line);
        changed();
        return true;
    }

    public boolean addDataLine(Identifier tier) {
        if (has(Line.DATA)) {
            return false;
        }
        // The tier is set before addLine joins the data network, so the node joins with the chosen
        // tier; null falls back to the base tier.
        dataTier = tier == null ? CableTiersManager.BASE_TIER : tier;
        return addLine(Line.DATA);
    }

    public Identifier dataTierId() {
        return dataTier;
    }

    /**
     * Null maps to the base tier; an unchanged tier returns early, and clients and the data
     * network are updated only on the server, the latter only while the data line is joined.
     */
    public void setDataTier(Identifier tier) {
        var next = tier == null ? CableTiersManager.BASE_TIER : tier;
        if (next.equals(dataTier)) {
            return;
        }
        dataTier = next;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            if (level instanceof ServerLevel && joined.contains(Line.DATA)) {
                dataNetwork().ifPresent(n -> n.tierChanged(Conversions.toNodePos(worldPosition)));
            }
        }
    }

    /**
     * For the data line, the item registered under the tier id is used when it is a DataCableItem;
     * an unknown or other item falls back to the generic line item.
     */
    public Item lineItem(Line line) {
        if (line == Line.DATA
                && BuiltInRegistries.ITEM.getOptional(dataTier).orElse(null) instanceof DataCableItem cable) {
            return cable;
        }
        return ServusLogisticsItems.lineItem(line);
    }

    /**
     * Returns false when the line was absent; leaving before changed drops the membership before
     * arms are recomputed without it.
     */
    public boolean removeLine(Line line) {
        if (!lines.remove(line)) {
            return false;
        }
        leave(line);
        changed();
        return true;
    }

    public SideMode mode(Line line, Direction side) {
        return modes[line.ordinal()][side.ordinal()];
    }

    public void setMode(Line line, Direction side, SideMode mode) {
        // AUTO is not kept as a stored mode and becomes BOTH.
        if (mode == SideMode.AUTO) {
            mode = SideMode.BOTH;
        }
        // The data line only supports BOTH or DISABLED, so for example INPUT requested on the data
        // line is stored as BOTH.
        if (line == Line.DATA && mode != SideMode.DISABLED) {
            mode = SideMode.BOTH;
        }
        // An unchanged value returns early and triggers no update.
        if (modes[line.ordinal()][side.ordinal()] == mode) {
            return;
        }
        modes[line.ordinal()][side.ordinal()] = mode;
        configChanged();
    }

    /**
     * Steps BOTH, then INPUT, OUTPUT, DISABLED and back to BOTH; AUTO joins the loop at INPUT,
     * while PULL and PUSH return to BOTH.
     */
    public static SideMode cycle(SideMode mode) {
        return switch (mode) {
            case BOTH, AUTO -> SideMode.INPUT;
            case INPUT -> SideMode.OUTPUT;
            case OUTPUT -> SideMode.DISABLED;
            case DISABLED, PULL, PUSH -> SideMode.BOTH;
        };
    }

    // A stored channel that no longer exists reads as unassigned.
    public int channel(Line line, Direction side) {
        int stored = channels[line.ordinal()][side.ordinal()];
        // Without a level, the stored id is returned unchecked, since there is no channel lookup
        // to ask.
        return stored == 0 || level == null || ChannelLookup.of(level).exists(stored) ? stored : 0;
    }

    public void setChannel(Line line, Direction side, int channel) {
        // A negative request such as -3 is stored as 0, the unassigned value.
        int id = Math.max(0, channel);
        if (channels[line.ordinal()][side.ordinal()] == id) {
            return;
        }
        channels[line.ordinal()][side.ordinal()] = id;
        configChanged();
    }

    /**
     * Reads raw stored ids, not the existence-checked value from channel, so ids whose channel is
     * gone still match.
     */
    public boolean storesChannel(Set<Integer> ids) {
        for (Line line : Line.VALUES) {
            for (Direction side : DIRECTIONS) {
                if (ids.contains(channels[line.ordinal()][side.ordinal()])) {
                    return true;
                }
            }
        }
        return false;
    }

    public int arms(Line line) {
        return arms[line.ordinal()];
    }

    public int[] armMasks() {
        // Returns a copy so callers cannot change the duct's masks.
        return arms.clone();
    }

    public boolean hasArm(Line line, Direction side) {
        return (arms[line.ordinal()] & DuctModelData.bit(side)) != 0;
    }

    public int endpoints() {
        return endpoints;
    }

    public boolean isEndpoint(Direction side) {
        return (endpoints & DuctModelData.bit(side)) != 0;
    }

    /**
     * ORs the masks of all lines; for example item arms 0b000011 plus energy arms 0b000100 give
     * 0b000111.
     */
    public int connections() {
        int mask = 0;
        for (int value : arms) {
            mask |= value;
        }
        return mask;
    }

    /**
     * No arm if the line is absent, the side is DISABLED, a solid panel covers it, or there is no
     * level; the instanceof check also rules out a null level.
     */
    public boolean computeArm(Line line, Direction side) {
        if (!has(line) || mode(line, side) == SideMode.DISABLED || closed(side)
                || !(level instanceof Level world)) {
            return false;
        }
        BlockPos neighbourPos = worldPosition.relative(side);

        // Duct to duct, only the neighbour's line and its facing panel are checked; the
        // neighbour's mode for that side is not consulted here.
        if (world.getBlockEntity(neighbourPos) instanceof UtilityDuctBlockEntity neighbour) {
            return neighbour.has(line) && !neighbour.closed(side.getOpposite());
        }

        // For other blocks, the line's capability, or data membership, on the neighbour's facing
        // side decides the arm.
        return switch (line) {
            case ITEM -> world.getCapability(Capabilities.Item.BLOCK, neighbourPos, side.getOpposite()) != null;
            case ENERGY -> world.getCapability(Capabilities.Energy.BLOCK, neighbourPos, side.getOpposite()) != null;
            case FLUID -> world.getCapability(Capabilities.Fluid.BLOCK, neighbourPos, side.getOpposite()) != null;
            case DATA -> DataMembership.isMember(world, neighbourPos, side.getOpposite());
        };
    }

    /**
     * Server only; it returns true when any mask or the endpoint mask changed and leaves marking
     * dirty and client updates to callers.
     */
    public boolean recomputeArms() {
        if (level == null || level.isClientSide()) {
            return false;
        }
        boolean changedMask = false;
        int newEndpoints = 0;
        for (Line line : Line.VALUES) {
            int mask = 0;
            for (Direction side : DIRECTIONS) {
                if (computeArm(line, side)) {
                    mask |= DuctModelData.bit(side);
                }
            }
            if (arms[line.ordinal()] != mask) {
                arms[line.ordinal()] = mask;
                changedMask = true;
            }
        }
        // Endpoints are worked out after every line's mask is stored, because connections() reads
        // the updated masks.
        for (Direction side : DIRECTIONS) {
            if ((connections() & DuctModelData.bit(side)) != 0
                    && !(level.getBlockEntity(worldPosition.relative(side)) instanceof UtilityDuctBlockEntity)) {
                newEndpoints |= DuctModelData.bit(side);
            }
        }
        if (endpoints != newEndpoints) {
            endpoints = newEndpoints;
            changedMask = true;
        }
        return changedMask;
    }

    /**
     * Runs when a neighbour may have changed; a changed arm marks the entity dirty and lets the
     * block refresh its connection state.
     */
    public void neighbourChanged() {
        if (level == null || level.isClientSide() || isRemoved()) {
            return;
        }
        boolean armsChanged = recomputeArms();
        if (armsChanged) {
            setChanged();
            if (getBlockState().getBlock() instanceof UtilityDuctBlock duct) {
                duct.refreshConnections(level, worldPosition);
            }
        }
        // refreshPose is evaluated first so it runs even when arms are unchanged, for example when
        // the block below stops being sturdy.
        if (refreshPose() || armsChanged) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public int pose() {
        return pose;
    }

    public int poseFaces() {
        return poseFaces;
    }

    /**
     * Selects whether neighbourPoses reads neighbours' base or resting pose.
     */
    private enum PoseStage {
        BASE, RESTING
    }

    private boolean refreshPose() {
        // Skipped on the client, once removed, or while any adjacent position is unloaded, so the
        // pose is never computed against missing neighbours.
        if (!(level instanceof ServerLevel) || isRemoved() || !neighboursLoaded()) {
            return false;
        }
        int base = DuctPose.base(connections(), endpoints, sturdyBelow(), hasPanels());
        boolean baseChanged = base != basePose;
        basePose = base;
        if (baseChanged) {
            setChanged();
        }
        return updateResting(baseChanged);
    }

    /**
     * The resting pose depends on the base pose and the neighbours' base and resting poses; faces
     * are recomputed afterwards from the final resting pose.
     */
    private boolean updateResting(boolean baseChanged) {
        int resting = DuctPose.resting(basePose, connections(), ductArms(),
                neighbourPoses(PoseStage.BASE), neighbourPoses(PoseStage.RESTING));
        boolean restingChanged = resting != pose;
        pose = resting;
        boolean changed = updateFaces() || restingChanged;
        if (changed) {
            setChanged();
        }
        // Neighbours are told only when the base or resting pose changed, not faces alone; since a
        // neighbour re-tells its own neighbours only when its resting pose changes, the chain
        // stops where poses stop changing.
        if (baseChanged || restingChanged) {
            tellNeighbours();
        }
        return changed;
    }

    private boolean updateFaces() {
        int faces = DuctPose.faces(pose, connections(), endpoints, neighbourPoses(PoseStage.RESTING));
        boolean changed = faces != poseFaces;
        poseFaces = faces;
        return changed;
    }

    /**
     * Entry point for an adjacent duct whose pose changed; base is treated as unchanged and a
     * client update goes out only if resting pose or faces changed.
     */
    public void neighbourPoseChanged() {
        if (level instanceof ServerLevel && !isRemoved() && updateResting(false)) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Only sides with an arm to another duct are notified.
     */
    private void tellNeighbours() {
        int ductArms = ductArms();
        for (Direction side : DIRECTIONS) {
            if ((ductArms & DuctModelData.bit(side)) != 0
                    && level.getBlockEntity(worldPosition.relative(side)) instanceof UtilityDuctBlockEntity neighbour) {
                neighbour.neighbourPoseChanged();
            }
        }
    }

    /**
     * Removing endpoint bits from all connections leaves the sides whose arm leads into another
     * duct.
     */
    private int ductArms() {
        return connections() & ~endpoints;
    }

    /**
     * Array indexed by direction ordinal; sides without a duct arm stay 0.
     */
    private int[] neighbourPoses(PoseStage stage) {
        int[] poses = new int[SIDES];
        int ductArms = ductArms();
        for (Direction side : DIRECTIONS) {
            if ((ductArms & DuctModelData.bit(side)) != 0
                    && level.getBlockEntity(worldPosition.relative(side)) instanceof UtilityDuctBlockEntity neighbour) {
                poses[side.ordinal()] = stage == PoseStage.BASE ? neighbour.basePose : neighbour.pose;
            }
        }
        return poses;
    }

    private boolean sturdyBelow() {
        BlockPos belowPos = worldPosition.below();
        BlockState below = level.getBlockState(belowPos);
        // A duct below never counts as support, even if its top face is sturdy.
        return !(below.getBlock() instanceof UtilityDuctBlock)
                && below.isFaceSturdy(level, belowPos, Direction.UP);
    }

    private boolean neighboursLoaded() {
        for (Direction side : DIRECTIONS) {
            if (!level.isLoaded(worldPosition.relative(side))) {
                return false;
            }
        }
        return true;
    }

    public BlockState panel(Direction side) {
        return panels[side.ordinal()];
    }

    public boolean isHollow(Direction side) {
        return (hollowPanels & DuctModelData.bit(side)) != 0;
    }

    public boolean hasPanels() {
        for (BlockState panel : panels) {
            if (panel != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a solid panel closes a side; a hollow panel leaves it open for arms, handlers and the
     * data network.
     */
    public boolean closed(Direction side) {
        return panels[side.ordinal()] != null && !isHollow(side);
    }

    public int solidPanelMask() {
        int mask = 0;
        for (Direction side : DIRECTIONS) {
            if (closed(side)) {
                mask |= DuctModelData.bit(side);
            }
        }
        return mask;
    }

    public int hollowPanelMask() {
        return hollowPanels;
    }

    /**
     * Refuses an occupied side, so a panel must be removed before a new one is placed; the hollow
     * bit is set or cleared to match the new panel.
     */
    public boolean setPanel(Direction side, BlockState block, boolean hollow) {
        if (panels[side.ordinal()] != null) {
            return false;
        }
        panels[side.ordinal()] = block;
        hollowPanels = hollow ? hollowPanels | DuctModelData.bit(side) : hollowPanels & ~DuctModelData.bit(side);
        panelsChanged();
        return true;
    }

    public ItemStack removePanel(Direction side) {
        BlockState panel = panels[side.ordinal()];
        if (panel == null) {
            return ItemStack.EMPTY;
        }
        // The item is built before the slot is cleared because panelItem reads both the panel and
        // its hollow bit.
        ItemStack item = panelItem(side);
        panels[side.ordinal()] = null;
        hollowPanels &= ~DuctModelData.bit(side);
        panelsChanged();
        return item;
    }

    /**
     * Networks of joined non-data lines are refreshed so they re-read side openness; the data line
     * is refreshed through refreshData inside configChanged.
     */
    private void panelsChanged() {
        configChanged();
        if (level instanceof ServerLevel server) {
            for (Line line : joined) {
                if (line != Line.DATA) {
                    NetworkManager.of(server).refresh(worldPosition, nodes.get(line));
                }
            }
        }
    }

    /**
     * Static adapter that turns a graph Side into a Direction and reports whether no solid panel
     * covers it.
     */
    public static boolean sideOpen(UtilityDuctBlockEntity duct, Side side) {
        return !duct.closed(Conversions.toDirection(side));
    }

    /**
     * Clears every panel and returns its facade items without marking the entity changed or
     * refreshing networks; in this class it is used only when the block is being removed.
     */
    public List<ItemStack> dropPanels() {
        List<ItemStack> items = new ArrayList<>();
        for (Direction side : DIRECTIONS) {
            if (panels[side.ordinal()] != null) {
                items.add(panelItem(side));
                panels[side.ordinal()] = null;
            }
        }
        hollowPanels = 0;
        return items;
    }

    private ItemStack panelItem(Direction side) {
        return FacadeItem.of(panels[side.ordinal()].getBlock(), 1, isHollow(side));
    }

    @Override
    public ModelData getModelData() {
        // Channels are flattened through DuctModelData.channelIndex, using raw stored ids rather
        // than existence-checked ones.
        int[] channelData = new int[Line.VALUES.length * SIDES];
        for (Line line : Line.VALUES) {
            for (Direction side : DIRECTIONS) {
                channelData[DuctModelData.channelIndex(line, side)] = channels[line.ordinal()][side.ordinal()];
            }
        }
        var builder = ModelData.builder()
                .with(DuctModelData.LINES, linesMask())
                .with(DuctModelData.ARMS, arms.clone())
                .with(DuctModelData.ENDPOINTS, endpoints)
                .with(DuctModelData.CHANNELS, channelData)
                .with(DuctModelData.POSE, pose)
                .with(DuctModelData.FACES, poseFaces);
        if (hasPanels()) {
            builder.with(DuctModelData.PANELS, new PanelSet(panels, hollowPanels));
        }
        // A data skin is attached only when the tier item is a DataCableItem with a non-empty
        // skin.
        if (has(Line.DATA) && lineItem(Line.DATA) instanceof DataCableItem cable && !cable.skin().isEmpty()) {
            builder.with(DuctModelData.DATA_SKIN, cable.skin());
        }
        return builder.build();
    }

    /**
     * One bit per held line at its ordinal; for example a line with ordinal 2 sets bit 4.
     */
    public int linesMask() {
        int mask = 0;
        for (Line line : lines) {
            mask |= 1 << line.ordinal();
        }
        return mask;
    }

    public ItemSlots filter(Direction side) {
        return filters[side.ordinal()];
    }

    /**
     * A filter with no entries allows everything; otherwise an item passes if any non-empty slot
     * holds the same item, so a filter holding only stone passes stone and rejects dirt.
     */
    public boolean filterAllows(Direction side, ItemStack stack) {
        ItemSlots filter = filters[side.ordinal()];
        boolean any = false;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            ItemStack entry = filter.getStackInSlot(i);
            if (!entry.isEmpty()) {
                any = true;
                // isSameItem compares only the item type, so stacks that differ in components
                // still match.
                if (ItemStack.isSameItem(entry, stack)) {
                    return true;
                }
            }
        }
        return !any;
    }

    public int priority(Direction side) {
        return priorities[side.ordinal()];
    }

    public void setPriority(Direction side, int priority) {
        // Out-of-range values are clamped, so 15 is stored as 9 and -20 as -9.
        int clamped = clampPriority(priority);
        if (priorities[side.ordinal()] == clamped) {
            return;
        }
        priorities[side.ordinal()] = clamped;
        configChanged();
    }

    private static int clampPriority(int priority) {
        return Math.max(MIN_PRIORITY, Math.min(MAX_PRIORITY, priority));
    }

    /**
     * Does the full change pass, then posts ConfigChanged to each held line's network; network()
     * is empty for the data line, which is refreshed through refreshData instead.
     */
    private void configChanged() {
        changed();
        for (Line line : lines) {
            network(line).ifPresent(network -> network.post(new DuctEvent.ConfigChanged(
                    Conversions.toNodePos(worldPosition))));
        }
        refreshData();
    }

    private void refreshData() {
        // Only while the data line is joined; the node is refreshed and DataNetwork is told this
        // position's open sides may have changed.
        if (level instanceof ServerLevel server && joined.contains(Line.DATA)) {
            NetworkManager.of(server).refresh(worldPosition, nodes.get(Line.DATA));
            DataNetwork.sidesChanged(server, worldPosition);
        }
    }

    /**
     * Marks the entity dirty, and on the server re-derives everything that depends on lines, modes
     * and panels.
     */
    private void changed() {
        setChanged();
        if (level == null || level.isClientSide()) {
            return;
        }
        // Capabilities are invalidated first so neighbours querying this block see handlers that
        // match the new lines and panels.
        level.invalidateCapabilities(worldPosition);
        recomputeArms();
        refreshPose();
        if (getBlockState().getBlock() instanceof UtilityDuctBlock duct) {
            duct.refreshConnections(level, worldPosition);
        }
        // A client update and a neighbour update are sent each time, even when arms and pose came
        // out the same.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        // Adjacent ducts recompute as well, since their arms depend on this duct's lines and
        // panels.
        for (Direction side : DIRECTIONS) {
            if (level.getBlockEntity(worldPosition.relative(side)) instanceof UtilityDuctBlockEntity neighbour) {
                neighbour.neighbourChanged();
            }
        }
    }

    /**
     * Null when there is no item line, no side, or a solid panel on that side; unlike
     * fluidHandler, the side mode is not checked here.
     */
    public ResourceHandler<ItemResource> itemHandler(Direction side) {
        if (!has(Line.ITEM) || side == null || closed(side)) {
            return null;
        }
        return itemHandlers.computeIfAbsent(side, s -> new DuctItemHandler(this, s));
    }

    public ResourceHandler<FluidResource> fluidHandler(Direction side) {
        // Fluid access also requires a side mode that allows insertion, so an OUTPUT or DISABLED
        // side exposes no fluid handler.
        if (!has(Line.FLUID) || side == null || closed(side)
                || !mode(Line.FLUID, side).allowsInsert()) {
            return null;
        }
        return fluidHandlers.computeIfAbsent(side, s -> new DuctFluidHandler(this, s));
    }

    @SuppressWarnings("unchecked")
    public <T extends ServusNetwork<UtilityDuctBlockEntity, DuctEvent>> Optional<T> network(Line line) {
        // Empty on the client and for the data line, which belongs to the data network; the cast
        // is unchecked, so the caller picks the network subclass it expects.
        if (!(level instanceof ServerLevel server) || line == Line.DATA) {
            return Optional.empty();
        }
        var type = (NetworkType<UtilityDuctBlockEntity, DuctEvent, T>) typeOf(line);
        return NetworkManager.of(server).set(type).networkAt(Conversions.toNodePos(worldPosition));
    }

    /**
     * Throws for DATA; network() filters DATA out first, and the constructor never gives the data
     * line a LineNode.
     */
    private static NetworkType<UtilityDuctBlockEntity, DuctEvent, ?> typeOf(Line line) {
        return switch (line) {
            case ITEM -> ItemChannelNetwork.TYPE;
            case ENERGY -> EnergyChannelNetwork.TYPE;
            case FLUID -> FluidChannelNetwork.TYPE;
            case DATA -> throw new IllegalArgumentException(
                    "The data line joins the data network, see dataNetwork()");
        };
    }

    public Optional<DataNetwork> dataNetwork() {
        // Empty on the client or when the duct holds no data line.
        if (!(level instanceof ServerLevel server) || !has(Line.DATA)) {
            return Optional.empty();
        }
        return NetworkManager.of(server).set(DataNetwork.TYPE).networkAt(Conversions.toNodePos(worldPosition));
    }

    @Override
    public Level dataLevel() {
        return level;
    }

    @Override
    public boolean dataRemoved() {
        return isRemoved();
    }

    @Override
    public boolean dataSideOpen(Direction side) {
        // A side is open to the data network only when the data line exists, its mode there is not
        // DISABLED, and no solid panel covers it.
        return has(Line.DATA) && mode(Line.DATA, side) != SideMode.DISABLED && !closed(side);
    }

    @Override
    public CableTier dataTier() {
        return CableTiersManager.INSTANCE.tier(dataTier);
    }

    private void join(Line line) {
        // No join on the client, after removal, or when the line is already joined.
        if (!(level instanceof ServerLevel server) || isRemoved() || !this.joined.add(line)) {
            return;
        }
        NetworkManager.of(server).join(worldPosition, nodes.get(line));
    }

    private void leave(Line line) {
        // Unlike join there is no removed check, so leaving still works from setRemoved and chunk
        // unload.
        if (!(level instanceof ServerLevel server) || !this.joined.remove(line)) {
            return;
        }
        NetworkManager.of(server).leave(worldPosition, nodes.get(line));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The client only registers with DuctTracker; network membership is server-only.
        if (level != null && level.isClientSide()) {
            DuctTracker.add(this);
            return;
        }
        // Lines loaded from save are joined here, once the entity has a ServerLevel.
        for (Line line : lines) {
            join(line);
        }
        if (refreshPose()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void setRemoved() {
        // Networks are left before the entity is marked removed.
        leaveAll();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        leaveAll();
    }

    private void leaveAll() {
        DuctTracker.remove(this);
        // Every line is left, not just held ones, since leave is a no-op for lines that were never
        // joined.
        for (Line line : Line.VALUES) {
            leave(line);
        }
    }

    /**
     * Adapter that places this duct into the channel network for one non-data line.
     */
    private final class LineNode implements NetworkNode<UtilityDuctBlockEntity> {
        private final Line line;

        private LineNode(Line line) {
            this.line = line;
        }

        @Override
        public NetworkType<UtilityDuctBlockEntity, ?, ?> networkType() {
            return typeOf(line);
        }

        @Override
        public UtilityDuctBlockEntity networkNode() {
            return UtilityDuctBlockEntity.this;
        }
    }

    /**
     * Adapter that places this duct into the data network as a DataNode.
     */
    private final class DataLineNode implements NetworkNode<DataNode> {
        @Override
        public NetworkType<DataNode, ?, ?> networkType() {
            return DataNetwork.TYPE;
        }

        @Override
        public DataNode networkNode() {
            return UtilityDuctBlockEntity.this;
        }
    }

    /**
     * Name of the block next to the given side, or an empty component before a level is attached.
     */
    public Component touchedBlockName(Direction side) {
        if (level == null) {
            return Component.empty();
        }
        return level.getBlockState(worldPosition.relative(side)).getBlock().getName();
    }

    /**
     * Menu title combines a translated side name with the neighbouring block's name; the menu is
     * bound to this duct and side.
     */
    public MenuProvider menuProvider(Direction side) {
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("gui.servus_foundation.utility_duct.title",
                        Component.translatable("gui.servus_foundation.side." + side.getSerializedName()),
                        touchedBlockName(side));
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
                return new UtilityDuctMenu(containerId, playerInventory, UtilityDuctBlockEntity.this, side);
            }
        };
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Without a level nothing can be dropped, so lines and panels are neither dropped nor
        // cleared.
        if (level == null) {
            return;
        }
        // One line item per held line, with the tier item for the data line, plus one facade per
        // panel, all dropped at the block's position.
        for (Line line : lines()) {
            Block.popResource(level, pos, new ItemStack(lineItem(line)));
        }
        for (ItemStack panel : dropPanels()) {
            Block.popResource(level, pos, panel);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Lines are stored by id rather than ordinal.
        output.store("Lines", Codec.STRING.listOf(), lines.stream().map(Line::id).toList());
        saveModesAndChannels(output);
        saveFiltersAndPriorities(output);
        output.putIntArray("Arms", arms.clone());
        output.putInt("Endpoints", endpoints);
        output.putInt("RestBase", basePose);
        output.putInt("Rest", pose);
        output.putInt("RestFaces", poseFaces);
        if (hasPanels()) {
            savePanels(output);
        }
        // The tier is written only for a held data line with a non-base tier; loading treats a
        // missing entry as the base tier.
        if (has(Line.DATA) && !dataTier.equals(CableTiersManager.BASE_TIER)) {
            output.putString("DataTier", dataTier.toString());
        }
    }

    /**
     * Only non-default values are written: modes other than BOTH and channels other than 0, with a
     * line's entry left out when nothing on it is set.
     */
    private void saveModesAndChannels(ValueOutput output) {
        CompoundTag modeTag = new CompoundTag();
        CompoundTag channelTag = new CompoundTag();
        for (Line line : Line.VALUES) {
            CompoundTag perSideModes = new CompoundTag();
            CompoundTag perSideChannels = new CompoundTag();
            for (Direction side : DIRECTIONS) {
                SideMode mode = mode(line, side);
                if (mode != SideMode.BOTH) {
                    perSideModes.putString(side.getSerializedName(), mode.name().toLowerCase(Locale.ROOT));
                }
                // This reads through channel(), so with a level attached a channel that no longer
                // exists is saved as unassigned and is gone after reload.
                int channel = channel(line, side);
                if (channel != 0) {
                    perSideChannels.putInt(side.getSerializedName(), channel);
                }
            }
            if (!perSideModes.isEmpty()) {
                modeTag.put(line.id(), perSideModes);
            }
            if (!perSideChannels.isEmpty()) {
                channelTag.put(line.id(), perSideChannels);
            }
        }
        ValueIo.putTag(output, "Modes", modeTag);
        ValueIo.putTag(output, CHANNELS_KEY, channelTag);
    }

    private void saveFiltersAndPriorities(ValueOutput output) {
        ValueOutput filterOut = output.child("Filters");
        CompoundTag priorityTag = new CompoundTag();
        for (Direction side : DIRECTIONS) {
            ItemSlots filter = filters[side.ordinal()];
            boolean empty = true;
            // The loop stops at the first non-empty slot; a filter is written only when at least
            // one slot holds an item.
            for (int i = 0; i < FILTER_SLOTS && empty; i++) {
                empty = filter.getStackInSlot(i).isEmpty();
            }
            if (!empty) {
                filter.save(filterOut, side.getSerializedName());
            }
            if (priorities[side.ordinal()] != 0) {
                priorityTag.putInt(side.getSerializedName(), priorities[side.ordinal()]);
            }
        }
        ValueIo.putTag(output, "Priorities", priorityTag);
    }

    /**
     * Each panel is saved as its full block state plus its hollow flag, keyed by side name.
     */
    private void savePanels(ValueOutput output) {
        CompoundTag panelTag = new CompoundTag();
        for (Direction side : DIRECTIONS) {
            BlockState panel = panels[side.ordinal()];
            if (panel != null) {
                CompoundTag entry = new CompoundTag();
                entry.put("State", NbtUtils.writeBlockState(panel));
                entry.putBoolean("Hollow", isHollow(side));
                panelTag.put(side.getSerializedName(), entry);
            }
        }
        ValueIo.putTag(output, "Panels", panelTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Everything is cleared and rebuilt from the input; unknown line ids are dropped.
        lines.clear();
        for (String id : input.read("Lines", Codec.STRING.listOf()).orElse(List.of())) {
            Line line = Line.byId(id);
            if (line != null) {
                lines.add(line);
            }
        }
        loadModesAndChannels(input);
        ValueInput filterIn = input.childOrEmpty("Filters");
        CompoundTag priorityTag = ValueIo.getTag(input, "Priorities");
        for (Direction side : DIRECTIONS) {
            // Every side's filter is loaded even when absent, and priorities are clamped again in
            // case stored values are out of range.
            filters[side.ordinal()].load(filterIn, side.getSerializedName());
            priorities[side.ordinal()] = clampPriority(priorityTag.getIntOr(side.getSerializedName(), 0));
        }
        // Copies only as many masks as both arrays hold: a shorter saved array leaves remaining
        // lines at 0 and a longer one is cut off.
        int[] savedArms = input.getIntArray("Arms").orElse(new int[0]);
        Arrays.fill(arms, 0);
        System.arraycopy(savedArms, 0, arms, 0, Math.min(arms.length, savedArms.length));
        endpoints = input.getIntOr("Endpoints", 0);
        basePose = input.getIntOr("RestBase", 0);
        pose = input.getIntOr("Rest", 0);
        poseFaces = input.getIntOr("RestFaces", 0);
        loadPanels(input);
        Identifier savedTier = input.getString("DataTier").map(Identifier::tryParse).orElse(null);
        dataTier = savedTier == null ? CableTiersManager.BASE_TIER : savedTier;
        // On the client, the new data is pushed into model data and the block is re-rendered.
        if (level != null && level.isClientSide()) {
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
        // On the server, loaded lines can differ from current memberships, so they are reconciled.
        if (level instanceof ServerLevel) {
            reconcileMemberships();
        }
    }

    /**
     * Modes are reset to BOTH first because absent entries mean BOTH; an unknown mode name is
     * ignored and leaves BOTH, and the normalisation done in setMode is not applied here.
     */
    private void loadModesAndChannels(ValueInput input) {
        for (SideMode[] row : modes) {
            Arrays.fill(row, SideMode.BOTH);
        }
        CompoundTag modeTag = ValueIo.getTag(input, "Modes");
        CompoundTag channelTag = ValueIo.getTag(input, CHANNELS_KEY);
        for (Line line : Line.VALUES) {
            CompoundTag perSideModes = modeTag.getCompoundOrEmpty(line.id());
            CompoundTag perSideChannels = channelTag.getCompoundOrEmpty(line.id());
            for (Direction side : DIRECTIONS) {
                String name = perSideModes.getStringOr(side.getSerializedName(), "");
                if (!name.isEmpty()) {
                    try {
                        modes[line.ordinal()][side.ordinal()] = SideMode.valueOf(name.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                channels[line.ordinal()][side.ordinal()] = Math.max(0,
                        perSideChannels.getIntOr(side.getSerializedName(), 0));
            }
        }
    }

    /**
     * A stored state that reads back as air is skipped, leaving that side without a panel.
     */
    private void loadPanels(ValueInput input) {
        Arrays.fill(panels, null);
        hollowPanels = 0;
        CompoundTag panelTag = ValueIo.getTag(input, "Panels");
        for (Direction side : DIRECTIONS) {
            if (!panelTag.contains(side.getSerializedName())) {
                continue;
            }
            CompoundTag entry = panelTag.getCompoundOrEmpty(side.getSerializedName());
            BlockState panel = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, entry.getCompoundOrEmpty("State"));
            if (!panel.isAir()) {
                panels[side.ordinal()] = panel;
                if (entry.getBooleanOr("Hollow", false)) {
                    hollowPanels |= DuctModelData.bit(side);
                }
            }
        }
    }

    /**
     * Leaves lines no longer held and joins held ones, then posts ConfigChanged so networks
     * re-read this duct; the data line gets refreshData instead, since network() is empty for it.
     */
    private void reconcileMemberships() {
        for (Line line : Line.VALUES) {
            if (!lines.contains(line)) {
                leave(line);
            } else {
                join(line);
                network(line).ifPresent(n -> n.post(new DuctEvent.ConfigChanged(
                        Conversions.toNodePos(worldPosition))));
                if (line == Line.DATA) {
                    refreshData();
                }
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same custom data that is saved.
        return saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
