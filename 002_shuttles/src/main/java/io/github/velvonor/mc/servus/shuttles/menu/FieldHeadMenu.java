package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.picker.PickerStock;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeMode;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeStatus;
import io.github.velvonor.mc.servus.shuttles.field.FieldAmount;
import io.github.velvonor.mc.servus.shuttles.field.FieldCropStockPayload;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldStatus;
import io.github.velvonor.mc.servus.shuttles.field.FieldSupplyStockPayload;
import io.github.velvonor.mc.servus.shuttles.field.FieldWork;
import io.github.velvonor.mc.servus.shuttles.field.FieldWorkerPayload;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLocksPayload;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * The field head's menu: one range-upgrade slot plus the player inventory. Gauges arrive as
 * {@link DataSlot}s ({@link #update()} refreshes them every tick for the screen), the work mode as
 * buttons.
 */
public class FieldHeadMenu extends AbstractContainerMenu implements LockedMenu {

    public static final int PICKER_X = 8;
    public static final int PICKER_Y = 17;
    public static final int IMAGE_WIDTH = 264;
    public static final int PICKER_WIDTH = 248;
    public static final int RANGE_X = PICKER_X, RANGE_Y = PICKER_Y + 1, RANGE_SLOT = 0;
    public static final int INVENTORY_X = 51, INVENTORY_Y = 154;
    public static final int IMAGE_HEIGHT = 236;
    /** Menu slots are the range-upgrade slot, then the player inventory. */
    public static final int INVENTORY_START = 1;
    /** Buttons: harvest threshold down/up, then one per fertilize mode, then fertilize percent down/up. */
    public static final int BUTTON_THRESHOLD_DOWN = 1, BUTTON_THRESHOLD_UP = 2, BUTTON_FERTILIZE_MODE = 3;
    public static final int BUTTON_FERTILIZE_DOWN = 6, BUTTON_FERTILIZE_UP = 7;
    /** Plus one button per harvest percent, 0..100 in steps of 10. */
    public static final int BUTTON_HARVEST_PERCENT = 8;

    /**
     * Bit flags packed into the single flags slot.
     */
    private static final int FLAG_HYDRATED = 1, FLAG_HARVEST_ONLY = 2, FLAG_DUE = 4, FLAG_PAUSED = 8;
    /** Ticks between stock refreshes. */
    private static final int STOCK_INTERVAL = 20;

    private final FieldHeadBlockEntity head;
    private final ContainerLevelAccess access;
    private final Player player;

    private final DataSlot waterLow = DataSlot.standalone(), waterHigh = DataSlot.standalone();
    private final DataSlot capacityLow = DataSlot.standalone(), capacityHigh = DataSlot.standalone();
    private final DataSlot rails = DataSlot.standalone(), plots = DataSlot.standalone();
    private final DataSlot planted = DataSlot.standalone(), ripe = DataSlot.standalone();
    private final DataSlot status = DataSlot.standalone();
    private final DataSlot flags = DataSlot.standalone();
    private final DataSlot work = DataSlot.standalone();
    private final DataSlot threshold = DataSlot.standalone();
    private final DataSlot radius = DataSlot.standalone();
    private final DataSlot corrosion = DataSlot.standalone();
    private final DataSlot corrosionProgress = DataSlot.standalone();
    private final DataSlot waterRateLow = DataSlot.standalone(), waterRateHigh = DataSlot.standalone();
    private final DataSlot agingLow = DataSlot.standalone(), agingHigh = DataSlot.standalone();
    private final DataSlot fertilizeMode = DataSlot.standalone();
    private final DataSlot fertilizePercent = DataSlot.standalone();
    private final DataSlot reserve = DataSlot.standalone();
    private final DataSlot antiCorrosionReserve = DataSlot.standalone();
    private final DataSlot fertilizeStatus = DataSlot.standalone();
    /** Per supply part: count and level, each clamped to 32767. */
    private final DataSlot[] supplyCounts = standalones(SupplyBuffer.Part.VALUES.length);
    private final DataSlot[] supplyLevels = standalones(SupplyBuffer.Part.VALUES.length);
    private final DataSlot harvestLimitLow = DataSlot.standalone(), harvestLimitHigh = DataSlot.standalone();
    private final DataSlot fertilizeBelowLow = DataSlot.standalone(), fertilizeBelowHigh = DataSlot.standalone();
    private final DataSlot produceStockLow = DataSlot.standalone(), produceStockHigh = DataSlot.standalone();

    // Stock pictures travel as packets, not as tracked data slots: the server keeps the
    // signatures it last sent, the client the pictures it received.
    private Long sentStock, sentSupplyStock;
    private Map<Identifier, Long> stock, supplyStock;
    private final MenuLocks locks;
    /** Last worker/spreader names pushed to the client, server-side only. */
    private String sentWorker;
    private int stockTimer;

    /**
     * The screen shows one page at a time: each slot belongs to the page it is drawn on, and
     * slots on other pages are inactive on the client.
     */
    private Page page = Page.FIELD;

    public enum Page {
        FIELD, WATER, FERTILIZER, STOCK, UPGRADES;

        /** Values cached. */
        public static final Page[] VALUES = values();
    }

    public FieldHeadMenu(int id, Inventory playerInv, FieldHeadBlockEntity head) {
        super(ServusShuttlesMenus.FIELD_HEAD.get(), id);
        this.head = head;
        this.player = playerInv.player;
        this.access = ContainerLevelAccess.create(head.getLevel(), head.getBlockPos());

        // The range-upgrade slot is only shown on the upgrades page.
        addSlot(new ResourceHandlerSlot(head.rangeUpgrades(), head.rangeUpgrades()::set,
                RANGE_SLOT, RANGE_X, RANGE_Y) {
            @Override
            public boolean isActive() {
                // Inactive slots on other pages cannot be clicked or drawn on the client.
                return shows(RANGE_SLOT);
            }
        });
        // The player inventory begins at INVENTORY_START, right after the range slot.
        // quickMoveStack relies on this.
        PlayerInventorySlots.add(this::addSlot, playerInv, INVENTORY_X, INVENTORY_Y);

        // Data slots sync by the order they are added, so this list and the loop below must stay
        // the same on client and server. Reordering them swaps the gauges.
        for (var data : new DataSlot[] {
                waterLow, waterHigh, capacityLow, capacityHigh, rails, plots, planted, ripe,
                status, flags, work, threshold, radius, corrosion, corrosionProgress,
                waterRateLow, waterRateHigh, agingLow, agingHigh,
                fertilizeMode, fertilizePercent, reserve, antiCorrosionReserve, fertilizeStatus,
                harvestLimitLow, harvestLimitHigh, fertilizeBelowLow, fertilizeBelowHigh,
                produceStockLow, produceStockHigh }) {
            addDataSlot(data);
        }
        for (int i = 0; i < SupplyBuffer.Part.VALUES.length; i++) {
            addDataSlot(supplyCounts[i]);
            addDataSlot(supplyLevels[i]);
        }
        this.locks = MenuLocks.ofInventory(head.buffer().slots());
        // Fills the slots before the first sync, so the client does not start from zeroes. On the
        // client this returns at once.
        update();
    }

    private static DataSlot[] standalones(int count) {
        var slots = new DataSlot[count];
        for (int i = 0; i < count; i++) {
            slots[i] = DataSlot.standalone();
        }
        return slots;
    }

    public static FieldHeadMenu fromNetwork(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        var pos = buf.readBlockPos();
        // The client builds the menu from the position the server wrote. It fails loudly if no
        // field head is found there.
        if (playerInv.player.level().getBlockEntity(pos) instanceof FieldHeadBlockEntity head) {
            return new FieldHeadMenu(id, playerInv, head);
        }
        throw new IllegalStateException("No field head at " + pos);
    }

    /**
     * Refreshes the data slots from the head. Server side only — the client's copies are what
     * the server synced.
     */
    private void update() {
        if (player.level().isClientSide()) {
            return;
        }
        split(head.water(), waterLow, waterHigh);
        split(head.capacity(), capacityLow, capacityHigh);
        rails.set(clamp(head.rails().size()));
        plots.set(clamp(head.plots().size()));
        planted.set(clamp(head.plantedCount()));
        ripe.set(clamp(head.ripeCount()));
        status.set(head.status().ordinal());
        var reason = head.work();
        // 0 stands for "no work", so ordinals are sent plus one. work() subtracts the one again.
        work.set(reason == null ? 0 : reason.ordinal() + 1);
        threshold.set(head.harvestPercent());
        radius.set(head.radius());
        // The value is sent shifted up by one. corrosion() subtracts it again.
        corrosion.set(head.corrosion() + 1);
        corrosionProgress.set(head.corrosionProgress());
        split(head.waterPerMinute(), waterRateLow, waterRateHigh);
        // The value travels shifted up by one so that the head's -1 arrives as 0. Longs are capped
        // at Integer.MAX_VALUE first, so a very large value reads back as Integer.MAX_VALUE - 1.
        split((int) Math.min(Integer.MAX_VALUE, head.secondsToAging() + 1), agingLow, agingHigh);
        fertilizeMode.set(head.fertilizeMode().ordinal());
        fertilizePercent.set(head.fertilizePercent());
        reserve.set(head.reserve());
        antiCorrosionReserve.set(head.antiCorrosionReserve());
        var fertReason = head.fertilizeStatus();
        // As with work, 0 means no status and ordinals are sent plus one.
        fertilizeStatus.set(fertReason == null ? 0 : fertReason.ordinal() + 1);

        for (var part : SupplyBuffer.Part.VALUES) {
            supplyCounts[part.ordinal()].set(clamp(head.supplyCount(part)));
            supplyLevels[part.ordinal()].set(clamp(head.supplyLevel(part)));
        }
        split(head.harvestLimit(), harvestLimitLow, harvestLimitHigh);
        split(head.fertilizeBelow(), fertilizeBelowLow, fertilizeBelowHigh);
        // The produce stock is a long, so it is capped at Integer.MAX_VALUE before splitting.
        split((int) Math.min(Integer.MAX_VALUE, head.produceStock()), produceStockLow, produceStockHigh);

        flags.set((head.hydrated() ? FLAG_HYDRATED : 0)
                | (head.harvestOnly() ? FLAG_HARVEST_ONLY : 0)
                | (head.harvestCalled() ? FLAG_DUE : 0)
                | (head.harvestPaused() ? FLAG_PAUSED : 0));
    }

    /** {@code DataSlot} carries one short; counts wider than that travel as two of them. */
    private static void split(int value, DataSlot low, DataSlot high) {
        // DataSlot carries only 16 bits, so the int goes as its low and high halves. For example,
        // 70000 goes as low 4464 and high 1, and join() rebuilds 4464 | (1 << 16) = 70000.
        low.set(value & 0xFFFF);
        high.set(value >>> 16);
    }

    private static int clamp(int value) {
        // Only caps large values: anything above 32767 reads as 32767 on the client.
        return Math.min(Short.MAX_VALUE, value);
    }

    private static int join(DataSlot low, DataSlot high) {
        // Masking both halves undoes sign extension on the client, so a half above 32767 comes
        // back unchanged.
        return (low.get() & 0xFFFF) | ((high.get() & 0xFFFF) << 16);
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before super.broadcastChanges() means this tick's values go out in this
        // tick's sync.
        update();
        super.broadcastChanges();
        // Worker names go as a packet when they change, since DataSlots cannot carry strings.
        if (player instanceof ServerPlayer server) {
            locks.tick(server, containerId, head::warehouse);

            var worker = head.workerName().orElse("");
            var spreader = head.spreaderName().orElse("");
            // The two names are joined only to detect a change. The packet still carries them
            // separately.
            var workers = worker + "\n" + spreader;
            if (!workers.equals(sentWorker)) {
                sentWorker = workers;
                PacketDistributor.sendToPlayer(server, new FieldWorkerPayload(worker, spreader));
            }
            // stockTimer starts at 0, so the first call sends the stock pictures. After that they
            // are checked every STOCK_INTERVAL ticks.
            if (--stockTimer <= 0) {
                stockTimer = STOCK_INTERVAL;
                var crops = stockPayload();
                sentStock = sendIfChanged(server, crops, crops.networked(), crops.counts(), sentStock);
                var supply = supplyStockPayload();
                sentSupplyStock = sendIfChanged(server, supply, supply.networked(), supply.counts(), sentSupplyStock);
            }
        }
    }

    /** Sends a stock picture only when it differs from what the menu last sent; returns its signature. */
    private static long sendIfChanged(ServerPlayer player, CustomPacketPayload payload,
            boolean networked, Map<Identifier, Long> counts, Long sent) {
        var signature = PickerStock.signature(networked, stringKeys(counts));
        // sent is null until the first picture goes out, so the first one is always sent.
        // Otherwise this is a value comparison after unboxing.
        if (sent == null || sent != signature) {
            PacketDistributor.sendToPlayer(player, payload);
        }
        // The signature is returned even when nothing was sent, so the caller always keeps the
        // latest one.
        return signature;
    }

    /** The current crop-stock picture. */
    public FieldCropStockPayload stockPayload() {
        var counts = head.cropStock();
        // With no crop stock available, networked is false with an empty map. The client then
        // stores null.
        return new FieldCropStockPayload(containerId, counts.isPresent(), counts.orElse(Map.of()));
    }

    public FieldSupplyStockPayload supplyStockPayload() {
        var counts = head.supplyStock();
        return new FieldSupplyStockPayload(containerId, counts.isPresent(), counts.orElse(Map.of()));
    }

    /** Client side: a changed supply-stock picture arrived. */
    public void acceptSupplyStock(FieldSupplyStockPayload payload) {
        // Pictures meant for another container id are dropped, so a packet for a menu that has
        // since closed leaves this one alone.
        if (payload.containerId() == containerId) {
            supplyStock = payload.networked() ? Map.copyOf(payload.counts()) : null;
        }
    }

    /** The last supply-stock picture received; {@code null} until one has arrived. */
    public Map<Identifier, Long> supplyStock() {
        return supplyStock;
    }

    /** Server side: sets the fertilizer item, id-checked; empty clears it. */
    public static boolean chooseFertilizer(Player player, Optional<Identifier> item) {
        var menu = usableMenu(player);
        if (menu == null) {
            return false;
        }
        if (item.isEmpty()) {
            menu.head.setFertilizer(ItemStack.EMPTY);
            menu.update();
            return true;
        }
        // Unknown ids and items that are not fertilizers are rejected without changing anything.
        var stack = stackOf(item.get()).filter(FieldHeadBlockEntity::isFertilizer);
        if (stack.isEmpty()) {
            return false;
        }
        menu.head.setFertilizer(stack.get());
        menu.update();
        return true;
    }

    /** Server side: sets the anti-corrosion item, id-checked; empty clears it. */
    public static boolean chooseAntiCorrosion(Player player, Optional<Identifier> item) {
        var menu = usableMenu(player);
        if (menu == null) {
            return false;
        }
        // An empty choice becomes an empty stack, which always gets through and clears the item.
        var stack = item.isEmpty() ? Optional.of(ItemStack.EMPTY)
                : stackOf(item.get()).filter(FieldHeadBlockEntity::isAntiCorrosion);
        if (stack.isEmpty()) {
            return false;
        }
        menu.head.setAntiCorrosion(stack.get());
        menu.update();
        return true;
    }

    private static FieldHeadMenu usableMenu(Player player) {
        // Every server-side request goes through this check: the player's open menu must be a
        // field head menu that is still in reach.
        return player.containerMenu instanceof FieldHeadMenu menu && menu.stillValid(player) ? menu : null;
    }

    private static Optional<ItemStack> stackOf(Identifier id) {
        return BuiltInRegistries.ITEM.getOptional(id).map(item -> new ItemStack(item));
    }

    private static Map<String, Long> stringKeys(Map<Identifier, Long> counts) {
        var keyed = new HashMap<String, Long>();
        counts.forEach((id, amount) -> keyed.put(id.toString(), amount));
        return keyed;
    }

    /** Client side: a changed stock picture arrived. */
    public void acceptStock(FieldCropStockPayload payload) {
        if (payload.containerId() == containerId) {
            stock = payload.networked() ? Map.copyOf(payload.counts()) : null;
        }
    }

    /** The last stock picture received; {@code null} until one has arrived. */
    public Map<Identifier, Long> stock() {
        return stock;
    }

    /**
     * Server side: the picker's choice, id-checked — an item that is not a crop cannot
     * be made the selection.
     *
     * @param crop the crop item's id; empty = harvest-only
     */
    public static boolean choose(Player player, Optional<Identifier> crop) {
        var menu = usableMenu(player);
        if (menu == null) {
            return false;
        }
        if (crop.isEmpty()) {
            // Empty sets harvest-only. The crop already set is left alone.
            menu.head.setHarvestOnly(true);
            menu.update();
            return true;
        }
        var stack = stackOf(crop.get()).filter(FieldHeadBlockEntity::isCropItem);
        if (stack.isEmpty()) {
            return false;
        }
        menu.head.setCrop(stack.get());
        menu.update();
        return true;
    }

    /**
     * Server side: sets one of the head's amounts, if the player's open menu belongs to the head
     * at {@code pos}. The reserves live on the head itself; other amounts are levels.
     */
    public static boolean setAmount(Player player, BlockPos pos, FieldAmount which, long value) {
        var menu = usableMenu(player);
        // The position must match, so a request aimed at a different head does nothing even while
        // this menu is open.
        if (menu == null || which == null || !menu.head.getBlockPos().equals(pos)) {
            return false;
        }
        switch (which) {
            case RESERVE -> menu.head.setReserve(value);
            case ANTI_CORROSION_RESERVE -> menu.head.setAntiCorrosionReserve(value);
            default -> menu.head.setLevel(which.level(), value);
        }
        menu.update();
        return true;
    }

    /** The field head this menu belongs to (lock requests identify it by position). */
    public BlockPos headPos() {
        return head.getBlockPos();
    }

    /** The page a slot is drawn on; {@code null} for slots not tied to a page (the player inventory). */
    public static Page pageOf(int slot) {
        return switch (slot) {
            // Only the range slot has a page. Every other index returns null.
            case RANGE_SLOT -> Page.UPGRADES;
            default -> null;
        };
    }

    /** Whether the slot's page is in front; always true when the menu is server-side. */
    final boolean shows(int slot) {
        // The server ignores pages, so slot handling there never depends on what the client screen
        // shows.
        return !player.level().isClientSide() || pageOf(slot) == page;
    }

    public Page page() {
        return page;
    }

    /** The screen switched page. */
    public void setPage(Page page) {
        this.page = page;
    }

    public int water() {
        return join(waterLow, waterHigh);
    }

    public int capacity() {
        return join(capacityLow, capacityHigh);
    }

    public int rails() {
        return rails.get();
    }

    public int plots() {
        return plots.get();
    }

    public int planted() {
        return planted.get();
    }

    public int ripe() {
        return ripe.get();
    }

    public FieldStatus status() {
        return FieldStatus.byId(status.get());
    }

    /** The head's current work; {@code null} when there is none. */
    public FieldWork work() {
        return work.get() == 0 ? null : FieldWork.byId(work.get() - 1);
    }

    public int threshold() {
        return threshold.get();
    }

    public int radius() {
        return radius.get();
    }

    public int corrosion() {
        return corrosion.get() - 1;
    }

    public int corrosionProgress() {
        return corrosionProgress.get();
    }

    public int waterPerMinute() {
        return join(waterRateLow, waterRateHigh);
    }

    /**
     * Seconds until aging; the value travels shifted up by one so that the head's -1 survives
     * the unsigned transport.
     */
    public long secondsToAging() {
        // This reads the rebuilt int as unsigned and removes the shift. For example, 0 reads back
        // as -1, and 3601 reads back as 3600.
        return Integer.toUnsignedLong(join(agingLow, agingHigh)) - 1;
    }

    public boolean hydrated() {
        return (flags.get() & FLAG_HYDRATED) != 0;
    }

    public boolean harvestOnly() {
        return (flags.get() & FLAG_HARVEST_ONLY) != 0;
    }

    public boolean harvestDue() {
        return (flags.get() & FLAG_DUE) != 0;
    }

    public boolean harvestPaused() {
        return (flags.get() & FLAG_PAUSED) != 0;
    }

    public int harvestLimit() {
        return join(harvestLimitLow, harvestLimitHigh);
    }

    public int fertilizeBelow() {
        return join(fertilizeBelowLow, fertilizeBelowHigh);
    }

    /** The head's produce stock. */
    public int produceStock() {
        return join(produceStockLow, produceStockHigh);
    }

    public ItemStack produce() {
        return head.produce();
    }

    /** The selected crop item. */
    public ItemStack crop() {
        return head.crop();
    }

    /** The chosen fertilizer item. */
    public ItemStack fertilizer() {
        return head.fertilizer();
    }

    public FertilizeMode fertilizeMode() {
        return FertilizeMode.byId(fertilizeMode.get());
    }

    public int fertilizePercent() {
        return fertilizePercent.get();
    }

    public int reserve() {
        return reserve.get();
    }

    public int antiCorrosionReserve() {
        return antiCorrosionReserve.get();
    }

    @Override
    public MenuLocks locks() {
        return locks;
    }

    /** The supply buffer's locks shown at one part. */
    public List<SlotLocksPayload.Entry> locksOf(SupplyBuffer.Part part) {
        return locks.shownAt(part.ordinal());
    }

    public int supplyCount(SupplyBuffer.Part part) {
        return supplyCounts[part.ordinal()].get();
    }

    public int supplyLevel(SupplyBuffer.Part part) {
        return supplyLevels[part.ordinal()].get();
    }

    /** The chosen anti-corrosion item. */
    public ItemStack antiCorrosion() {
        return head.antiCorrosion();
    }

    /** The fertilizing status; {@code null} when there is none. */
    public FertilizeStatus fertilizeStatus() {
        return fertilizeStatus.get() == 0 ? null : FertilizeStatus.byId(fertilizeStatus.get() - 1);
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Valid ids run from 1 to 18, and the harvest-percent buttons take 8 to 18.
        if (buttonId < BUTTON_THRESHOLD_DOWN || buttonId > BUTTON_HARVEST_PERCENT + 10) {
            return false;
        }
        // The client only confirms the click. The change happens on the server and comes back
        // through the data slots.
        if (player.level().isClientSide()) {
            return true;
        }
        if (buttonId >= BUTTON_HARVEST_PERCENT) {
            // Each button id maps to a percent. For example, id 13 sets (13 - 8) * 10 = 50.
            head.setHarvestPercent((buttonId - BUTTON_HARVEST_PERCENT) * 10);
        } else if (buttonId == BUTTON_THRESHOLD_DOWN || buttonId == BUTTON_THRESHOLD_UP) {
            head.stepHarvestPercent(buttonId == BUTTON_THRESHOLD_DOWN ? -1 : 1);
        } else if (buttonId < BUTTON_FERTILIZE_DOWN) {
            // Ids 3 to 5 map to fertilize-mode ids 0 to 2.
            head.setFertilizeMode(FertilizeMode.byId(buttonId - BUTTON_FERTILIZE_MODE));
        } else {
            head.stepFertilizePercent(buttonId == BUTTON_FERTILIZE_DOWN ? -1 : 1);
        }
        update();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        var slot = slots.get(index);
        var stack = slot.getItem();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        var original = stack.copy();
        if (index < INVENTORY_START) {
            // From the range slot into the player inventory, filling from the last slot backwards.
            if (!moveItemStackTo(stack, INVENTORY_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (slots.get(RANGE_SLOT).mayPlace(stack)) {
            if (!moveItemStackTo(stack, RANGE_SLOT, RANGE_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        QuickMoves.settle(slot, stack);
        // Returns EMPTY when nothing moved, which ends the caller's repeat of the quick move.
        return stack.getCount() == original.getCount() ? ItemStack.EMPTY : original;
    }

    @Override
    public boolean stillValid(Player player) {
        // This closes the menu once the player is too far away or the block is no longer a field
        // head.
        return stillValid(access, player, ServusShuttlesBlocks.FIELD_HEAD.get());
    }
}
