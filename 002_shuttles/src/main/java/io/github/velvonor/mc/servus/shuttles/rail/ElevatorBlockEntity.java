/*
 * Block entity for one elevator shaft segment, which joins the storage network as an elevator
 * node. It keeps the lift's parked height, a set of speed-upgrade slots, a material, and whether
 * it replaced a rail and which wood that rail used. A change to the upgrade slots marks the entity
 * changed and, on the server, posts a lift-upgrades event to the network, except while the entity
 * is loading. On removal it schedules the replaced rail to be put back. It then hands its upgrades
 * to the heir segment chosen by LiftUpgrades and drops whatever does not fit.
 */
package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.menu.ElevatorMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseConnectionRule;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseEvent;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.shuttle.LiftUpgrades;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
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

import org.jspecify.annotations.Nullable;

/**
 * An elevator shaft piece. Keeps the parked lift height, the lift's speed
 * upgrades, its material and the rail it replaced.
 */
public class ElevatorBlockEntity extends StorageNodeBlockEntity implements MenuProvider, MaterialHolder {

    /**
     * Tag keys shared by the save, load and client update paths.
     */
    private static final String LIFT_Y = "LiftY";
    private static final String UPGRADES = "Upgrades";
    private static final String REPLACED_RAIL = "ReplacedRail";
    private static final String RAIL_WOOD = "RailWood";

    /** Where the lift is parked; NaN when unknown. */
    private float liftY = Float.NaN;

    /** Set while loading, so filling the upgrade slots raises no change notice. */
    private boolean loading;

    /**
     * The material is written to the client update tag, the full save and the item data
     * components.
     */
    private final MaterialSlot materialSlot = new MaterialSlot(this);

    /** The rail this shaft replaced, put back when the shaft is removed. */
    private boolean replacedRail;
    /**
     * The wood of the replaced rail. It is null when no wood was given or when the saved id fails
     * to parse.
     */
    private @Nullable Identifier railWood;

    /**
     * The slot count is read from the stats manager when the entity is built. Every slot change
     * runs upgradesChanged.
     */
    private final LiftUpgradeSlots upgrades =
            new LiftUpgradeSlots(ShuttlesStatsManager.INSTANCE.liftUpgradeSlots(), this::upgradesChanged);

    public ElevatorBlockEntity(final BlockPos pos, final BlockState state) {
        super(ServusShuttlesBlockEntities.ELEVATOR.get(), pos, state);
    }

    @Override
    public WarehouseConnectionRule.NodeKind kind() {
        return WarehouseConnectionRule.NodeKind.ELEVATOR;
    }

    /** The lift's upgrade slots; only speed upgrades fit. */
    public LiftUpgradeSlots upgrades() {
        return upgrades;
    }

    /** Number of occupied upgrade slots. */
    public int upgradeCount() {
        // Counts the non-empty slots. The removal path checks this count and skips the upgrade
        // transfer when it is 0.
        int count = 0;

        for (int slot = 0; slot < upgrades.getSlots(); slot++) {
            if (!upgrades.getStackInSlot(slot).isEmpty()) count++;
        }

        return count;
    }

    private void upgradesChanged() {
        // Skipped during loadAdditional, so refilling the slots from disk neither marks the entity
        // changed nor posts an event.
        if (loading) return;

        setChanged();

        // Only the server posts the event, and only when the node is attached to a network, since
        // network() is optional.
        if (level != null && !level.isClientSide()) {
            network().ifPresent(net -> net.post(new WarehouseEvent.LiftUpgradesChanged(worldPosition)));
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(final int containerId, final Inventory playerInventory,
                                            final Player player) {
        return new ElevatorMenu(containerId, playerInventory, this);
    }

    /**
     * NaN until parkLift is called or a saved or synced height is loaded.
     */
    public float liftY() {
        return liftY;
    }

    public void parkLift(final float y) {
        this.liftY = y;
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final CompoundTag tag = super.getUpdateTag(registries);
        materialSlot.save(tag);
        // The height is written only when known, so clients never receive NaN.
        if (!Float.isNaN(liftY)) tag.putFloat(LIFT_Y, liftY);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Remembers that this shaft replaced a rail of the given wood, so the
     * rail can be put back when the shaft is removed.
     */
    public void rememberRail(final @Nullable Identifier woodId) {
        // The flag is set even when woodId is null, so a rail is still put back later, with a null
        // wood.
        this.replacedRail = true;
        this.railWood = woodId;
        setChanged();
    }

    public boolean replacedRail() {
        return replacedRail;
    }

    @Override
    public MaterialSlot materialSlot() {
        return materialSlot;
    }

    @Override
    protected void applyImplicitComponents(final DataComponentGetter input) {
        super.applyImplicitComponents(input);
        materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        materialSlot.collect(components);
    }

    @Override
    public void removeComponentsFromTag(final ValueOutput output) {
        super.removeComponentsFromTag(output);
        MaterialSlot.removeFromTag(output);
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);

        final CompoundTag tag = new CompoundTag();
        // The upgrade stacks need registry access to serialize.
        final HolderLookup.Provider registries = ValueIo.registries(this);
        tag.put(UPGRADES, upgrades.serializeNBT(registries));
        materialSlot.save(tag);
        // The rail keys are written only when a rail was replaced. On load, absent keys fall back
        // to false and null.
        if (replacedRail) {
            tag.putBoolean(REPLACED_RAIL, true);
            if (railWood != null) tag.putString(RAIL_WOOD, railWood.toString());
        }
        output.store(tag);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);

        // The whole input is read as one compound tag.
        final CompoundTag tag = ValueIo.whole(input);
        final HolderLookup.Provider registries = input.lookup();

        materialSlot.load(input);
        replacedRail = tag.getBooleanOr(REPLACED_RAIL, false);
        railWood = tag.getString(RAIL_WOOD).map(Identifier::tryParse).orElse(null);
        // The height is overwritten only when the key is present, so an absent key leaves the
        // current value, which is NaN for a fresh entity.
        if (tag.contains(LIFT_Y)) liftY = input.getFloatOr(LIFT_Y, 0f);

        // Filling the slots fires the change callback, which the loading flag mutes.
        if (tag.contains(UPGRADES)) {
            loading = true;
            upgrades.fillFrom(registries, tag.getCompoundOrEmpty(UPGRADES));
            loading = false;
        }
    }

    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState oldState) {
        super.preRemoveSideEffects(pos, oldState);

        final Level level = this.level;

        // The flag is cleared before scheduling, so a repeated call cannot schedule a second rail.
        // The wood is copied to a local so the task keeps the value from this moment.
        if (replacedRail && level instanceof ServerLevel serverLevel) {
            replacedRail = false;
            final Identifier wood = railWood;
            // The rail is put back on a scheduled server task.
            final MinecraftServer server = serverLevel.getServer();
            // The task is queued on the server with the current tick count, so the rail is placed
            // after the removal instead of during it.
            server.schedule(new TickTask(server.getTickCount(),
                    () -> ElevatorBlock.putRailBack(serverLevel, pos, wood)));
        }

        // Upgrades move to the heir segment if it survives; whatever is left drops.
        if (level != null && upgradeCount() > 0) {
            // takeAll empties the slots. From here on, the stacks exist only in this list.
            List<ItemStack> drops = upgrades().takeAll();

            OptionalInt heir = LiftUpgrades.heirOnRemove(
                    pos.getY(), ElevatorBlock.isSegment(level, pos));

            // heirPos is null when LiftUpgrades names no heir height, and then every stack drops.
            BlockPos heirPos = heir.isPresent() ? pos.atY(heir.getAsInt()) : null;

            // Upgrades move only if the heir block can survive and its block entity is an elevator
            // segment.
            if (heirPos != null
                    && level.getBlockState(heirPos).canSurvive(level, heirPos)
                    && level.getBlockEntity(heirPos) instanceof ElevatorBlockEntity next) {
                // insertAll returns only the stacks that did not fit, so these become the drops.
                drops = next.upgrades().insertAll(drops);
            }

            // Leftovers spawn as items at the removed segment's position.
            drops.forEach(stack -> Block.popResource(level, pos, stack));
        }
    }
}
