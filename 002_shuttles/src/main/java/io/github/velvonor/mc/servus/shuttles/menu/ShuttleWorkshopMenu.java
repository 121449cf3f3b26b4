/*
 * Builds the shuttle workshop's container menu. On the server it wraps the handlers returned by
 * the block entity and exposes the hand-build flag and step as read-only data slots. On the
 * client, fromNetwork builds it from the payload that writeOpening wrote, with detached handlers
 * and standalone data slots that sync fills in. Upgrades go through install, which edits a copy of
 * the held shuttle's module data and writes it back into the shuttle slot; the remove buttons
 * reverse that. Install, removal and the slot checks all consult building(), so a hand build
 * freezes the workshop contents.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleBuild;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleTiers;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleUpgrades;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleWorkshopBlockEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The shuttle workshop screen. The shuttle sits in its own slot ({@link #SHUTTLE_SLOT});
 * upgrades are fed from the player's inventory, dropped on the install slot which consumes
 * them immediately. The build supplies live in the machine's own handler, shift-clicked there
 * from the inventory. Menu buttons remove upgrades and start the build, either at once or by
 * hand. The open block entity lives only on the server; on the client the menu is rebuilt from
 * the network with a null machine and detached handlers, and turns read-only while the server
 * reports a hand build.
 */
public class ShuttleWorkshopMenu extends AbstractContainerMenu {

    /**
     * Slot positions in screen pixels; the supply slots step 18 pixels to the right from SUPPLY_X.
     */
    public static final int SHUTTLE_X = 8, SHUTTLE_Y = 22;
    public static final int INSTALL_X = 8, INSTALL_Y = 50;
    public static final int SUPPLY_X = 8, SUPPLY_Y = 90;
    public static final int INVENTORY_Y = 122, HOTBAR_Y = 180;

    /**
     * Menu slot indices, matching the order the constructor adds slots: shuttle 0, install 1,
     * supplies 2 to 7, then the player inventory from 8 to the end. The ranges in quickMoveStack
     * rely on this order.
     */
    public static final int SHUTTLE_SLOT = 0, INSTALL_SLOT = 1, SUPPLY_START = 2, INVENTORY_START = 8;

    /**
     * Button ids dispatched in clickMenuButton; the first three each remove one counted upgrade or
     * the tool.
     */
    public static final int BUTTON_REMOVE_SPEED = 0;
    public static final int BUTTON_REMOVE_HANDLING = 1;
    public static final int BUTTON_REMOVE_TOOL = 2;
    public static final int BUTTON_BUILD_NOW = 3;
    public static final int BUTTON_BUILD_BY_HAND = 4;
    public static final int BUTTON_CANCEL = 5;

    /**
     * Resolves level and position for stillValid and pos(); on the client it uses the position
     * read from the opening payload.
     */
    private final ContainerLevelAccess access;
    /**
     * Null on the client; each use of it in this class is null-guarded.
     */
    private final ShuttleWorkshopBlockEntity workshop;
    private final ItemSlots shuttle;
    private final ItemSlots supplies;
    private final ShuttleTiers tiers;
    private final Player player;
    /**
     * Hand-build flag (1 or 0) and current step. On the server they read the workshop live; on the
     * client they hold the last synced value.
     */
    private final DataSlot building;
    private final DataSlot step;

    public ShuttleWorkshopMenu(int containerId, Inventory playerInventory, ShuttleWorkshopBlockEntity workshop, ShuttleTiers tiers) {
        // Server-side path: the slots operate on the shuttle and supply handlers the block entity
        // returns, so slot edits reach the workshop.
        this(containerId, playerInventory, workshop, workshop.shuttle(), workshop.supplies(), tiers,
                ContainerLevelAccess.create(workshop.getLevel(), workshop.getBlockPos()));
    }

    /** Client-side reopen: the opening payload carries the block position and the tiers. */
    public static ShuttleWorkshopMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Reads in the same order writeOpening writes: position first, then the tiers.
        BlockPos pos = buf.readBlockPos();
        ShuttleTiers tiers = TIERS_CODEC.decode(buf);
        // Client menus get empty handlers of the same sizes, one shuttle slot and six supplies,
        // which slot sync from the server fills.
        return new ShuttleWorkshopMenu(containerId, playerInventory, null, new ItemSlots(1), new ItemSlots(6), tiers,
                ContainerLevelAccess.create(playerInventory.player.level(), pos));
    }

    private ShuttleWorkshopMenu(int containerId, Inventory playerInventory, ShuttleWorkshopBlockEntity workshop,
                                 ItemSlots shuttle, ItemSlots supplies, ShuttleTiers tiers, ContainerLevelAccess access) {
        super(ServusShuttlesMenus.SHUTTLE_WORKSHOP.get(), containerId);
        this.access = access;
        this.workshop = workshop;
        this.shuttle = shuttle;
        this.supplies = supplies;
        this.tiers = tiers;
        this.player = playerInventory.player;
        // On the server, WorkshopSlot only reads, so the flag is 1 exactly while
        // workshop.handBuild() is true.
        this.building = workshop == null ? DataSlot.standalone() : new WorkshopSlot(() -> workshop.handBuild() ? 1 : 0);
        this.step = workshop == null ? DataSlot.standalone() : new WorkshopSlot(workshop::buildStep);

        // Slots are added in index order so they line up with SHUTTLE_SLOT, INSTALL_SLOT and
        // SUPPLY_START; the handler's set method serves as the index modifier for writes.
        addSlot(new ShuttleSlot(this, shuttle, shuttle::set, SHUTTLE_SLOT, SHUTTLE_X, SHUTTLE_Y));
        addSlot(new InstallSlot(INSTALL_X, INSTALL_Y));
        for (int i = 0; i < 6; i++) {
            addSlot(new SupplySlot(this, supplies, supplies::set, i, SUPPLY_X + i * 18, SUPPLY_Y));
        }
        // Added after the six supplies, so the inventory occupies indices from INVENTORY_START to
        // the end.
        PlayerInventorySlots.add(this::addSlot, playerInventory, 8, INVENTORY_Y);

        // Syncs the hand-build flag and step to the client.
        addDataSlot(building);
        addDataSlot(step);
    }

    /** A read-only data slot backed by the workshop on the server. */
    private static final class WorkshopSlot extends DataSlot {
        /**
         * Read on each change check; the value sent to the client is whatever the workshop reports
         * at that moment.
         */
        private final java.util.function.IntSupplier source;

        WorkshopSlot(java.util.function.IntSupplier source) {
            this.source = source;
        }

        @Override
        public int get() {
            return source.getAsInt();
        }

        /**
         * Ignored, because the server-side value is owned by the workshop and cannot be
         * overwritten through the menu.
         */
        @Override
        public void set(int value) {
        }
    }

    // --- opening payload: position, then the tier data the screen needs on the client ------

    public static final StreamCodec<RegistryFriendlyByteBuf, ShuttleTiers> TIERS_CODEC = StreamCodec.of(
            (buf, tiers) -> writeTiers(buf, tiers),
            buf -> readTiers(buf)
    );

    /**
     * Writes what fromNetwork reads: the block position, then the tiers through TIERS_CODEC.
     */
    public static void writeOpening(RegistryFriendlyByteBuf buf, BlockPos pos, ShuttleTiers tiers) {
        buf.writeBlockPos(pos);
        TIERS_CODEC.encode(buf, tiers);
    }

    /**
     * The field order must match readTiers exactly: five global values, a tier count, then for
     * each tier its three limits, a length-prefixed supply list and a length-prefixed step list.
     */
    private static void writeTiers(RegistryFriendlyByteBuf buf, ShuttleTiers tiers) {
        buf.writeDouble(tiers.baseSpeed());
        buf.writeDouble(tiers.speedPerCount());
        buf.writeVarInt(tiers.stopTicks());
        buf.writeVarInt(tiers.stackTicks());
        buf.writeDouble(tiers.handlingFactor());
        buf.writeVarInt(tiers.tiers().size());
        for (ShuttleTiers.Tier tier : tiers.tiers()) {
            buf.writeVarInt(tier.stacks());
            buf.writeVarInt(tier.maxSpeed());
            buf.writeVarInt(tier.maxHandling());
            buf.writeVarInt(tier.build().size());
            for (ShuttleTiers.Supply supply : tier.build()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, supply.id());
                buf.writeVarInt(supply.count());
            }
            buf.writeVarInt(tier.steps().size());
            for (io.github.velvonor.mc.servus.shuttles.shuttle.module.build.BuildStep step : tier.steps()) {
                // Step kinds travel as enum ordinals, so both sides must share the same StepKind
                // order.
                buf.writeVarInt(step.kind().ordinal());
                buf.writeVarInt(step.count());
            }
        }
    }

    private static ShuttleTiers readTiers(RegistryFriendlyByteBuf buf) {
        double base = buf.readDouble();
        double step = buf.readDouble();
        int stop = buf.readVarInt();
        int stack = buf.readVarInt();
        double factor = buf.readDouble();
        int count = buf.readVarInt();
        var list = new java.util.ArrayList<ShuttleTiers.Tier>();
        for (int i = 0; i < count; i++) {
            int stacks = buf.readVarInt();
            int maxSpeed = buf.readVarInt();
            int maxHandling = buf.readVarInt();
            int supplies = buf.readVarInt();
            var build = new java.util.ArrayList<ShuttleTiers.Supply>();
            for (int j = 0; j < supplies; j++) {
                // Java evaluates constructor arguments left to right, so the id is decoded before
                // the count, matching the write order.
                build.add(new ShuttleTiers.Supply(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readVarInt()));
            }
            int stepCount = buf.readVarInt();
            var steps = new java.util.ArrayList<io.github.velvonor.mc.servus.shuttles.shuttle.module.build.BuildStep>();
            for (int j = 0; j < stepCount; j++) {
                var kinds = io.github.velvonor.mc.servus.shuttles.shuttle.module.build.StepKind.values();
                int kind = buf.readVarInt();
                steps.add(new io.github.velvonor.mc.servus.shuttles.shuttle.module.build.BuildStep(
                        kinds[Math.max(0, Math.min(kinds.length - 1, kind))], buf.readVarInt()));
            }
            list.add(new ShuttleTiers.Tier(stacks, maxSpeed, maxHandling, build, steps));
        }
        return new ShuttleTiers(base, step, stop, stack, factor, list);
    }

    // --- screen data ----------------------------------------------------------------------

    public ItemStack shuttle() {
        return shuttle.getStackInSlot(SHUTTLE_SLOT);
    }

    public ShuttleTiers tiers() {
        return tiers;
    }

    /** The supplies needed to build the shuttle's next tier. */
    public List<ShuttleTiers.Supply> sheet() {
        // An empty shuttle slot gives an empty list; otherwise the list depends only on the held
        // shuttle's tier.
        ItemStack held = shuttle();
        return held.isEmpty() ? List.of() : tiers.nextBuild(io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem.tier(held));
    }

    public boolean building() {
        // Any nonzero synced value counts as building.
        return building.get() != 0;
    }

    /** The hand build's current step, synced from the server. */
    public int buildStep() {
        return step.get();
    }

    /** The build steps of the shuttle's next tier. */
    public List<io.github.velvonor.mc.servus.shuttles.shuttle.module.build.BuildStep> steps() {
        ItemStack held = shuttle();
        return held.isEmpty() ? List.of() : tiers.nextSteps(ShuttleItem.tier(held));
    }

    /** The workshop's position, or the origin when the level access has none. */
    public BlockPos pos() {
        // Falls back to BlockPos.ZERO when the access yields no level and position, so that result
        // can also mean no position.
        return access.evaluate((level, pos) -> pos, BlockPos.ZERO);
    }

    /** Forwards a reported build step to the workshop; ignored without one. */
    public void reportStep(int reported) {
        if (workshop != null) {
            // broadcastChanges pushes the new step and any slot changes to the client right away.
            workshop.reportStep(reported);
            broadcastChanges();
        }
    }

    /** Passes an engraving name to the workshop; ignored without one. */
    public void engrave(String name) {
        if (workshop != null) {
            workshop.engrave(name);
            broadcastChanges();
        }
    }

    /**
     * Needs a held shuttle, an item for the next tier, and supplies that satisfy the sheet; for
     * example, a tier 2 shuttle can only be built if ofTier(3) is not null.
     */
    public boolean canBuild() {
        ItemStack held = shuttle();
        return !held.isEmpty()
                && io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem.ofTier(ShuttleItem.tier(held) + 1) != null
                && ShuttleBuild.ready(sheet(), ShuttleWorkshopBlockEntity
                        .countSupplies(supplies));
    }

    /** How many of the given item id the supplies hold. */
    public int supplied(String id) {
        // Recounts the supply slots on every call; an id that is absent gives 0.
        return ShuttleWorkshopBlockEntity
                .countSupplies(supplies)
                .getOrDefault(id, 0);
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block at the position is no longer a shuttle workshop or the player has
        // moved out of reach.
        return stillValid(access, player, ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get());
    }

    // --- install --------------------------------------------------------------------------

    /** Installs as much as fits and consumes it; returns the count taken. */
    public int install(ItemStack offered) {
        // The amount is capped by both the room the upgrade rules report and the offered count;
        // room 2 with 5 offered installs 2 and leaves 3 in the offered stack.
        if (building()) return 0;
        ItemStack held = shuttle();
        int room = ShuttleUpgrades.room(held, offered, tiers);
        int amount = Math.min(room, offered.getCount());
        if (amount <= 0) return 0;

        ItemStack edited = held.copy();
        var modules = ShuttleModules.of(held);
        var install = ShuttleUpgrades.kind(offered);
        // A present kind means a counted upgrade that adds to its count; an empty one means the
        // offered item becomes the shuttle's tool.
        var kind = ShuttleUpgrades.counted(install);
        if (kind.isPresent()) {
            ShuttleModules.set(edited, modules.withCount(kind.get(), modules.count(kind.get()) + amount));
        } else {
            // Any tool already fitted is handed back before the new one replaces it.
            modules.tool().ifPresent(old -> giveBack(new ItemStack(old)));
            ShuttleModules.set(edited, modules.withTool(Optional.of(offered.getItem())));
        }
        // Shrinks the caller's stack, so quickMoveStack sees the reduced count afterwards.
        offered.shrink(amount);
        // The edited copy replaces the held shuttle in a single write, so the handler sees one
        // change.
        shuttle.setStackInSlot(SHUTTLE_SLOT, edited);
        return amount;
    }

    /**
     * Runs only on the server; the client's inventory picks up the returned item through sync
     * instead.
     */
    private void giveBack(ItemStack stack) {
        if (!player.level().isClientSide()) {
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    /**
     * An empty kind means the tool. Returns false when the slot is empty, a build is running or
     * nothing of that kind is fitted. Otherwise it drops a count by one and hands back one item,
     * so a speed count of 3 becomes 2.
     */
    private boolean remove(Optional<ShuttleTiers.Kind> kind) {
        ItemStack held = shuttle();
        if (held.isEmpty() || building()) return false;
        var modules = ShuttleModules.of(held);
        ItemStack edited = held.copy();
        if (kind.isPresent()) {
            int count = modules.count(kind.get());
            if (count <= 0) return false;
            ShuttleModules.set(edited, modules.withCount(kind.get(), count - 1));
            giveBack(new ItemStack(ShuttleUpgrades.item(kind.get())));
        } else {
            var tool = modules.tool();
            if (tool.isEmpty()) return false;
            ShuttleModules.set(edited, modules.withTool(Optional.empty()));
            giveBack(new ItemStack(tool.get()));
        }
        shuttle.setStackInSlot(SHUTTLE_SLOT, edited);
        return true;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The build buttons need the server-side workshop, so on the client they report false.
        return switch (id) {
            case BUTTON_REMOVE_SPEED -> remove(Optional.of(ShuttleTiers.Kind.SPEED));
            case BUTTON_REMOVE_HANDLING -> remove(Optional.of(ShuttleTiers.Kind.HANDLING));
            case BUTTON_REMOVE_TOOL -> remove(Optional.empty());
            case BUTTON_BUILD_NOW -> workshop != null && workshop.buildNow();
            case BUTTON_BUILD_BY_HAND -> workshop != null && workshop.startHandBuild();
            case BUTTON_CANCEL -> workshop != null && workshop.cancelHandBuild();
            default -> false;
        };
    }

    // --- shift-clicks: inventory feeds the install slot and the supplies ------------------

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Rejects out-of-range indices and the install slot, which never holds an item. During a
        // build it also rejects all workshop slots, while inventory slots still shift-click and
        // meet the same locks further on.
        if (index < 0 || index >= slots.size() || index == INSTALL_SLOT || (building() && index < INVENTORY_START)) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int end = slots.size();
        // Workshop slots move to the inventory, trying its slots from the end first because the
        // reverse flag is true.
        if (index < INVENTORY_START) {
            if (!moveItemStackTo(stack, INVENTORY_START, end, true)) return ItemStack.EMPTY;
        } else if (ShuttleItem.isShuttle(stack)) {
            if (!moveItemStackTo(stack, SHUTTLE_SLOT, INSTALL_SLOT, false)) {
                return ItemStack.EMPTY;
            }
        } else if (install(stack) == 0 && !moveItemStackTo(stack, SUPPLY_START, INVENTORY_START, false)) {
            return ItemStack.EMPTY;
        }
        QuickMoves.settle(slot, stack);
        // An unchanged count means nothing moved, and returning EMPTY tells the caller that
        // nothing was transferred.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    /**
     * Backed by a throwaway one-item container. Whatever is placed here is installed into the
     * shuttle at once and the container is cleared, so the slot never shows an item.
     */
    private final class InstallSlot extends Slot {
        InstallSlot(int x, int y) {
            super(new SimpleContainer(1), 0, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !building() && ShuttleUpgrades.room(shuttle(), stack, tiers) > 0;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Limits a drop to what the shuttle has room for, so the rest stays with the player.
            return ShuttleUpgrades.room(shuttle(), stack, tiers);
        }

        @Override
        public void set(ItemStack stack) {
            // The placed stack was already limited by getMaxStackSize; the container is cleared
            // whether or not anything was installed.
            if (!stack.isEmpty()) install(stack.copy());
            container.setItem(0, ItemStack.EMPTY);
            setChanged();
        }

        @Override
        public boolean mayPickup(Player player) {
            // Never allows pickup, since the slot never keeps an item.
            return false;
        }
    }
}
