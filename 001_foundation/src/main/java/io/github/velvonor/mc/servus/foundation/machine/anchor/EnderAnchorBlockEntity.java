package io.github.velvonor.mc.servus.foundation.machine.anchor;

import com.mojang.serialization.Codec;

import io.github.velvonor.mc.servus.foundation.config.ServusFoundationConfig;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineDefaults;
import io.github.velvonor.mc.servus.foundation.machine.MachineStats;
import io.github.velvonor.mc.servus.foundation.machine.OwnedMachine;
import io.github.velvonor.mc.servus.foundation.machine.PoweredMachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.menu.EnderAnchorMenu;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.upgrade.AnchorUpgradeSlots;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Keeps a square of chunks around itself force-loaded, sized by the {@link AnchorArea}
 * the upgrades in its slots give it. The energy cost scales with that size.
 *
 * <p>Whoever places it owns it, and the chunks it holds count against the
 * owner's team cap.
 */
public class EnderAnchorBlockEntity extends PoweredMachineBlockEntity implements OwnedMachine {
    /**
     * Menu data indices. DATA_STATUS sits among the base machine's indices, and 19 to 24 are this
     * anchor's own.
     */
    public static final int DATA_STATUS = 6;
    public static final int STATUS_NO_POWER = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_TEAM_LIMIT = 2;
    public static final int STATUS_FTB_CHUNKS = 3;
    public static final int STATUS_NO_OWNER = 4;

    public static final int UPGRADE_SLOTS = 2;

    public static final int DATA_RADIUS = 19;
    public static final int DATA_OFFSET_X = 20;
    public static final int DATA_OFFSET_Z = 21;
    public static final int DATA_TEAM_LOAD = 22;
    public static final int DATA_TEAM_CAP = 23;
    public static final int DATA_UPKEEP = 24;
    public static final int DATA_COUNT_ANCHOR = 25;

    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "servus_foundation", "ender_anchor");
    private static final MachineStats DEFAULTS = MachineDefaults.stats(ID.toString());

    /** Whether chunk loading is left to FTB Chunks; replaceable with a fixed answer for tests. */
    private BooleanSupplier leavesToFtbChunks = ServusFoundationConfig::leavesChunkLoadingToFtbChunks;
    /** The machine owner (the placer), or null while the machine is unowned. */
    private UUID owner;
    private int status = STATUS_NO_POWER;
    /** East/north pan of the area off the anchor. */
    private int offsetX;
    private int offsetZ;
    /** Chunks this anchor currently force-loads; rebuilt against the area each tick. */
    private final Set<Long> held = new LinkedHashSet<>();
    private boolean keepUpgrades;
    /** The radius the client was last synced. */
    private int syncedRadius;
    private final AnchorUpgradeSlots upgrades = new AnchorUpgradeSlots(UPGRADE_SLOTS, this::upgradesChanged);
    private final EyeView eyeView = new EyeView();

    public EnderAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(MachineContent.ENDER_ANCHOR_ENTITY.get(), pos, state, 0);
    }

    @Override
    public Optional<UUID> owner() {
        return Optional.ofNullable(owner);
    }

    @Override
    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /**
     * Test hook. It swaps the config lookup for one fed a fixed answer, so the verdict no longer
     * follows the live config.
     */
    void respectFtbChunksAs(boolean respects) {
        leavesToFtbChunks = () -> ServusFoundationConfig.leavesChunkLoadingToFtbChunks(respects);
    }

    /** The last allowance verdict, one of the {@code STATUS_} constants. */
    public int status() {
        return status;
    }

    /** The client-side animation state of the eye. */
    public EyeView eyeView() {
        return eyeView;
    }

    /** Whether this anchor currently holds force-load tickets on its area. */
    public boolean ticketHeld() {
        return !held.isEmpty();
    }

    /** The chunks this anchor currently holds. */
    public Set<Long> heldChunks() {
        return Set.copyOf(held);
    }

    public AnchorUpgradeSlots upgrades() {
        return upgrades;
    }

    /**
     * The square this anchor keeps alive. Server-authoritative; the client mirrors
     * it off the update tag.
     */
    public AnchorArea area() {
        // On the client the radius comes from the update tag.
        int radius = level != null && level.isClientSide() ? syncedRadius : upgrades.count();
        // AnchorArea.of fits the stored pan to the radius, so a pan can come back smaller than
        // offsetX/offsetZ.
        return AnchorArea.of(radius, offsetX, offsetZ);
    }

    public List<Long> areaChunks() {
        ChunkPos own = ChunkPos.containing(worldPosition);
        return area().chunks(own.x(), own.z());
    }

    /**
     * Pans the area one step, keeping the size. Returns false when the area
     * doesn't move.
     */
    public boolean shift(AnchorArea.Shift shift) {
        // Returns false when the step changes nothing. Then nothing is saved and no update goes to
        // clients.
        AnchorArea before = area();
        AnchorArea after = before.shift(shift);
        if (after.equals(before)) {
            return false;
        }
        offsetX = after.offsetX();
        offsetZ = after.offsetZ();
        areaChanged();
        return true;
    }

    private void upgradesChanged() {
        // Writes the fitted pan back, so the saved offsets never exceed what the new size allows.
        AnchorArea area = area(); // re-fits the pan to the new size
        offsetX = area.offsetX();
        offsetZ = area.offsetZ();
        areaChanged();
    }

    private void areaChanged() {
        setChanged(); // persists the pan
        if (level != null && !level.isClientSide()) {
            // Resend the area to clients.
            BlockState state = getBlockState();
            // The block update makes clients reload the update tag, which carries Radius and the
            // pan.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected int energyPerTickNow() {
        // Upkeep grows with the area. For example, a base of 10 per tick and a size of 9 costs 90
        // per tick.
        return stats().energyPerTick() * area().size();
    }

    /** The power/owner/quota verdict; registers or drops this anchor's chunks in the team data to match. */
    private int allowance() {
        // An unowned anchor returns before touching the team data, since there is no team to
        // charge.
        if (owner == null) {
            return STATUS_NO_OWNER;
        }

        if (!(level instanceof ServerLevel server)) {
            return STATUS_NO_POWER;
        }

        EnderAnchorData data = EnderAnchorData.get(server.getServer());
        String key = EnderAnchorData.key(server, worldPosition);

        // Each non-active verdict unregisters the anchor, so its chunks stop counting against the
        // team cap at once.
        if (leavesToFtbChunks.getAsBoolean()) {
            data.unregister(owner, key);
            return STATUS_FTB_CHUNKS;
        }

        if (energy.getEnergyStored() < energyPerTickNow()) {
            data.unregister(owner, key);
            return STATUS_NO_POWER;
        }

        Set<String> chunks = EnderAnchorData.chunks(server.dimension(), areaChunks());

        // An anchor already registered with exactly this set stays active without rechecking the
        // cap.
        if (data.chunksOf(owner, key).equals(chunks)) {
            return STATUS_ACTIVE;
        }

        // fits leaves this anchor's own old entry out of the count, so re-sizing is judged on the
        // new set alone.
        if (!data.fits(owner, key, chunks, ServusFoundationConfig.maxLoadedChunksPerTeam())) {
            data.unregister(owner, key);
            return STATUS_TEAM_LIMIT;
        }

        data.register(owner, key, chunks);
        return STATUS_ACTIVE;
    }

    /** Works only while the allowance is active; otherwise records why not. */
    @Override
    protected boolean canWork() {
        // Only a failure writes status here; tick() sets STATUS_ACTIVE once the work actually ran.
        int allowance = allowance();

        if (allowance != STATUS_ACTIVE) {
            status = allowance;
            return false;
        }

        return true;
    }

    /** Nothing to produce: holding the chunks is the work. */
    @Override
    protected void finishWork() {
    }

    /** Holds the area's tickets while working and releases them otherwise. Returns whether it worked. */
    @Override
    protected boolean tick() {
        // super.tick() consults canWork(), so allowance() runs, and updates the team data, before
        // the tickets move.
        boolean charged = super.tick();

        if (charged) {
            status = STATUS_ACTIVE;
        } else if (status == STATUS_ACTIVE) {
            status = STATUS_NO_POWER;
        }

        // An empty wanted list releases every held chunk.
        syncTickets(charged ? areaChunks() : List.of());
        return charged;
    }

    /**
     * Forces each chunk on and off as the wanted set changes, marking the
     * entity changed only when the held set moved.
     */
    private void syncTickets(List<Long> wanted) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        // The unchanged case returns early, so a steady anchor doesn't mark itself changed every
        // tick.
        if (held.size() == wanted.size() && held.containsAll(wanted)) {
            return;
        }

        // Works on a copy so held can be modified during the loop. Old chunks are released before
        // new ones are forced.
        for (Long chunk : List.copyOf(held)) {
            if (!wanted.contains(chunk)) {
                force(server, chunk, false);
                held.remove(chunk);
            }
        }

        for (Long chunk : wanted) {
            // add is true only for chunks not yet held, so each chunk is forced once.
            if (held.add(chunk)) {
                force(server, chunk, true);
            }
        }

        setChanged();
    }

    private void force(ServerLevel server, long chunk, boolean add) {
        // The anchor's position owns the ticket. The last argument asks for a ticking ticket.
        EnderAnchorTickets.CONTROLLER.forceChunk(
                server, worldPosition,
                AnchorArea.unpackX(chunk), AnchorArea.unpackZ(chunk), add, true);
    }

    @Override
    public void setRemoved() {
        // A removed anchor releases its tickets and its share of the team quota.
        if (level instanceof ServerLevel server) {
            // Tickets and the quota entry are released before super.setRemoved(), while level is
            // still usable.
            syncTickets(List.of());

            if (owner != null) {
                EnderAnchorData.get(server.getServer()).unregister(owner, server, worldPosition);
            }
        }

        super.setRemoved();
    }

    /** Stops {@link #dropContents()} from dropping the upgrades. */
    public void keepUpgradesOnRemove() {
        keepUpgrades = true;
    }

    @Override
    public void dropContents() {
        super.dropContents();

        if (level != null && !keepUpgrades) {
            List<ItemStack> taken = upgrades.takeAll();

            if (!taken.isEmpty()) {
                NonNullList<ItemStack> stacks = NonNullList.create();
                stacks.addAll(taken);
                Containers.dropContents(level, worldPosition, stacks);
            }
        }
    }

    @Override
    protected Identifier machineId() {
        return ID;
    }

    @Override
    protected MachineStats defaultStats() {
        return DEFAULTS;
    }

    @Override
    protected int dataCount() {
        // 25 slots, indices 0 to 24, ending at DATA_UPKEEP. This matches DATA_COUNT_ANCHOR.
        return DATA_COUNT_ANCHOR;
    }

    @Override
    protected int getData(int index) {
        return switch (index) {
            case DATA_STATUS -> status;
            case DATA_RADIUS -> area().radius();
            case DATA_OFFSET_X -> area().offsetX();
            case DATA_OFFSET_Z -> area().offsetZ();
            // The team load reads 0 on the client and for an unowned anchor.
            case DATA_TEAM_LOAD -> owner != null && level instanceof ServerLevel srv
                    ? EnderAnchorData.get(srv.getServer()).load(owner) : 0;
            case DATA_TEAM_CAP -> ServusFoundationConfig.maxLoadedChunksPerTeam();
            case DATA_UPKEEP -> energyPerTickNow();
            default -> super.getData(index);
        };
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        if (owner != null) {
            ValueIo.putUuid(output, "Owner", owner);
        }

        upgrades.save(output, "Upgrades");
        output.putInt("OffsetX", offsetX);
        output.putInt("OffsetZ", offsetZ);
        // The ticket list is tagged with the position it was saved at, so it is
        // only trusted when loaded back at the same place.
        output.putLong("TicketsAt", worldPosition.asLong());
        // For example, a tag saved at one position and loaded at another starts with no held
        // chunks.
        output.store("Tickets", Codec.LONG.listOf(), List.copyOf(held));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        owner = ValueIo.getUuid(input, "Owner");

        // A tag without Upgrades leaves the current slots as they are.
        if (input.child("Upgrades").isPresent()) {
            upgrades.load(input, "Upgrades");
        }

        offsetX = input.getIntOr("OffsetX", 0);
        offsetZ = input.getIntOr("OffsetZ", 0);
        // Radius is written only by getUpdateTag, so a tag loaded from disk gives 0. The server
        // ignores syncedRadius anyway.
        syncedRadius = input.getIntOr("Radius", 0);
        held.clear();

        // Long.MIN_VALUE stands in for a missing TicketsAt and sends the load to the older Ticket
        // flag.
        if (input.getLongOr("TicketsAt", Long.MIN_VALUE) == worldPosition.asLong()) {
            held.addAll(input.read("Tickets", Codec.LONG.listOf()).orElse(List.of()));
        } else if (input.getBooleanOr("Ticket", false)) {
            // The old format held the anchor's own chunk and nothing else.
            held.add(ChunkPos.pack(worldPosition));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        AnchorArea area = area();
        // The client takes its radius from this value, because it cannot count the upgrades
        // itself.
        tag.putInt("Radius", area.radius());
        tag.putInt("OffsetX", area.offsetX());
        tag.putInt("OffsetZ", area.offsetZ());
        return tag;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new EnderAnchorMenu(containerId, playerInventory, this);
    }
}
