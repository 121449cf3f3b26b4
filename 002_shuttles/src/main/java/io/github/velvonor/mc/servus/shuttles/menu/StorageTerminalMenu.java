/*
 * Lays out slots in a fixed order (output, input, 27 main-inventory and 9 hotbar slots, then the 9
 * order-grid ghosts) and records where each range starts, which isGridSlot, clicked and
 * quickMoveStack rely on. Most action methods act only on a ServerLevel and otherwise record
 * "offline"; they store their outcome in message and force the sync. stock() builds the client
 * payload from the reachable warehouses or the viewed remote site, and the vanilla broadcast hooks
 * hand it to sync. The view field is shared state: it gates input and request routing, and stock()
 * resets it to home when its site disappears.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternEditing;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewRequestPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.RemoteTransfers;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.RuleRow;
import io.github.velvonor.mc.servus.shuttles.terminal.SiteRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.StockSyncPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalCraftables;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalRequests;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalWarehouses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The storage terminal's menu: the terminal's output and input slots, the
 * player's inventory and a 3x3 grid of ghost cells for one-off orders. Stock,
 * requests and the last action outcome reach the client as a
 * {@link StockSyncPayload}.
 */
public class StorageTerminalMenu extends AbstractContainerMenu {

    /**
     * Cap shared by entries(), which truncates the stock list, and by the craftables lookup in
     * stock(); 5000 stocked item kinds reach the client as the first 4096.
     */
    private static final int MAX_ENTRIES = 4096;
    private final StorageTerminalBlockEntity terminal;
    private final ContainerLevelAccess access;
    private final Player player;
    /**
     * Slot ranges are contiguous: [0, outputSlots) is output, [inputStart, inventoryStart) is
     * input, [inventoryStart, gridStart) holds the 36 player slots, then come nine grid slots.
     * Because output slots are added first, inputStart equals outputSlots.
     */
    private final int outputSlots;
    private final int inputStart;
    private final int inventoryStart;
    /**
     * Index where the order grid's ghost slots begin (menu-local).
     */
    private final int gridStart;
    /**
     * The order grid's ghost cells, each holding at most a single item.
     */
    private final ItemSlots grid = new ItemSlots(9);

    /**
     * Built with stock() as the payload source and signature() as its hash; actions call force(),
     * broadcastChanges() calls tick() and the full-state hooks call sendNow().
     */
    private final PayloadSync<StockSyncPayload> sync = new PayloadSync<>(
            10, false, this::stock, StorageTerminalMenu::signature);

    /**
     * Last action outcome (craft refusal, pattern save, request result),
     * sent with the stock sync until the next action replaces it.
     */
    private String message = "";

    /**
     * The remote site this menu views: "" is the own warehouse, otherwise a
     * site key.
     */
    private String view = "";

    /**
     * Game time of the first sync this menu sent, or -1 before it.
     */
    private long firstSyncTick = -1;

    /** Whether the order grid's slots are active. */
    boolean orderOpen = true;

    public StorageTerminalMenu(int containerId, Inventory playerInventory, StorageTerminalBlockEntity terminal) {
        super(ServusShuttlesMenus.STORAGE_TERMINAL.get(), containerId);
        this.terminal = terminal;
        this.player = playerInventory.player;
        // Pins the terminal's level and position for the vanilla block and distance check in
        // stillValid.
        this.access = ContainerLevelAccess.create(terminal.getLevel(), terminal.getBlockPos());
        this.outputSlots = terminal.output().getSlots();
        for (int slot = 0; slot < outputSlots; slot++) {
            // Read per slot and captured by the lambda, so the IndexModifier writes straight back
            // into the terminal's output storage at the given index.
            ItemSlots output = terminal.output();
            addSlot(new OutputSlot(
                    output,
                    (index, resource, amount) -> output.set(index, resource, amount),
                    slot,
                    TerminalLayout.Storage.outputX(slot),
                    TerminalLayout.Storage.outputY(slot)));
        }
        this.inputStart = slots.size();
        for (int slot = 0; slot < terminal.input().getSlots(); slot++) {
            ItemSlots input = terminal.input();
            addSlot(new InputSlot(this,
                    input,
                    (index, resource, amount) -> input.set(index, resource, amount),
                    slot,
                    TerminalLayout.Storage.inputX(slot),
                    TerminalLayout.Storage.inputY(slot)));
        }
        this.inventoryStart = slots.size();
        // Main rows map to inventory indices 9..35: row 2, column 8 gives 8 + 18 + 9 = 35.
        // Neighbouring slots sit 18 pixels apart.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9,
                        TerminalLayout.Storage.INVENTORY.x() + column * 18,
                        TerminalLayout.Storage.INVENTORY.y() + row * 18));
            }
        }
        // Hotbar indices 0..8 are added after the main rows, so they sit at the end of the player
        // range, which matters for the reversed fill in quickMoveStack.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column,
                    TerminalLayout.Storage.HOTBAR.x() + column * 18,
                    TerminalLayout.Storage.HOTBAR.y()));
        }
        // Grid slots come last so the player range [inventoryStart, gridStart) excludes them and
        // no shift-move targets a ghost.
        this.gridStart = slots.size();
        for (int cell = 0; cell < 9; cell++) {
            // Every cell gets a supplier returning the same grid instance, so slot reads and
            // setGhost share one storage.
            addSlot(new OrderGridSlot(this, () -> grid, cell,
                    TerminalLayout.Storage.orderX(cell),
                    TerminalLayout.Storage.orderY(cell)));
        }
    }

    /**
     * Client-side factory: it reads the terminal position from the open-menu buffer, looks up the
     * block entity in the player's level and throws if no storage terminal is there.
     */
    public static StorageTerminalMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        if (playerInventory.player.level().getBlockEntity(pos) instanceof StorageTerminalBlockEntity terminal) {
            return new StorageTerminalMenu(containerId, playerInventory, terminal);
        }
        throw new IllegalStateException("No storage terminal at " + pos);
    }

    public StorageTerminalBlockEntity terminal() {
        return terminal;
    }

    public int outputSlots() {
        return outputSlots;
    }

    public int inputStart() {
        return inputStart;
    }

    public void setOrderOpen(boolean open) {
        orderOpen = open;
    }

    public int inventoryStart() {
        return inventoryStart;
    }

    public int gridStart() {
        return gridStart;
    }

    public boolean isGridSlot(int slotId) {
        // Covers exactly the nine cells added last; with gridStart 50, ids 50..58 are grid slots
        // and 59 is not.
        return slotId >= gridStart && slotId < gridStart + 9;
    }

    /**
     * The nine ghost cells of the order grid, in slot order.
     */
    public List<ItemStack> gridCells() {
        // Cells are listed in index order 0..8, matching slot order; this list feeds pattern
        // encoding in startOrder, savePattern and orderPreview.
        List<ItemStack> cells = new ArrayList<>(9);
        for (int cell = 0; cell < 9; cell++) {
            cells.add(grid.getStackInSlot(cell));
        }
        return cells;
    }

    /**
     * Sets one ghost cell to a single-item stack, or clears it for empty.
     */
    public void setGhost(int cell, ItemStack stack) {
        // copyWithCount leaves the source untouched, so carrying 64 cobblestone sets a ghost of
        // one cobblestone while the player keeps all 64.
        grid.setStackInSlot(cell, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Grid clicks never reach the vanilla handler, so no items move. Any button or click type
        // copies the carried stack into the cell, or clears it when nothing is carried, and only
        // the server writes the cell.
        if (isGridSlot(slotId)) {
            if (!player.level().isClientSide()) {
                setGhost(slotId - gridStart, getCarried());
            }
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Whether the terminal takes input: only while the own warehouse is in
     * view.
     */
    public boolean inputOpen() {
        return view.isEmpty();
    }

    /**
     * Client side of the view: mirrors the site shown by the server.
     */
    public void clientView(String shown) {
        // Guarded to the client so the server's view, which request routing and stock() rely on,
        // changes only through selectSite or stock(). Null is treated as home.
        if (player.level().isClientSide()) {
            view = shown == null ? "" : shown;
        }
    }

    /**
     * Fills the ghost cells from the given options, each to its most-stocked
     * alternative; cells without options are cleared.
     */
    public void fillGhosts(List<List<ItemStack>> options) {
        // Stock counts need the server's warehouses, so a client call returns without touching the
        // grid or syncing.
        if (!(terminal.getLevel() instanceof ServerLevel server)) {
            return;
        }
        Map<ItemKey, Long> stock = new HashMap<>();
        // Flattened into a map for lookup; if a key appears twice, the later count replaces the
        // earlier one.
        for (Map.Entry<ItemKey, Long> entry : TerminalWarehouses.stock(
                TerminalWarehouses.reachable(server, terminal.getBlockPos()))) {
            stock.put(entry.getKey(), entry.getValue());
        }
        for (int cell = 0; cell < 9; cell++) {
            // Options beyond the ninth are ignored and cells without options are cleared: four
            // option lists fill cells 0..3 and empty 4..8.
            setGhost(cell, cell < options.size() ? mostStocked(options.get(cell), stock) : ItemStack.EMPTY);
        }
        sync.force();
    }

    /**
     * Starting bestCount at -1 lets the first non-empty option win even with zero stock, and the
     * strict comparison keeps the earlier option on ties. So [oak 0, birch 12, spruce 12] yields
     * birch, and a list of only empty stacks yields EMPTY.
     */
    private static ItemStack mostStocked(List<ItemStack> options, Map<ItemKey, Long> stock) {
        ItemStack best = ItemStack.EMPTY;
        long bestCount = -1;
        for (ItemStack option : options) {
            if (option.isEmpty()) {
                continue;
            }
            long count = stock.getOrDefault(ItemKey.of(option), 0L);
            if (count > bestCount) {
                best = option;
                bestCount = count;
            }
        }
        return best;
    }

    /** Orders the grid's pattern as a one-off craft; a started order clears the grid. */
    public void startOrder(int amount) {
        if (terminal.getLevel() instanceof ServerLevel server) {
            Optional<EncodedPattern> pattern = PatternEditing.encode(server, gridCells());
            // An unencodable grid reports no_match; otherwise craftOneOff's result becomes the
            // message, with the amount clamped to at least 1. An empty result is the only case
            // that clears the grid.
            message = pattern.isEmpty()
                    ? "no_match"
                    : TerminalRequests.craftOneOff(server, terminal, pattern.get(), Math.max(1, amount));
            if (message.isEmpty()) {
                for (int cell = 0; cell < 9; cell++) {
                    setGhost(cell, ItemStack.EMPTY);
                }
            }
        } else {
            // A non-server level cannot order, so the client only records offline.
            message = "offline";
        }
        sync.force();
    }

    /** Saves the grid's pattern to the terminal's line. */
    public void savePattern() {
        if (terminal.getLevel() instanceof ServerLevel server) {
            // Without a line, the fallback no_storage runs through the switch below and reaches
            // the client as pattern_no_storage. An empty result stays empty, and both empty and
            // no_match map to no_match.
            String saved = TerminalCraftables.line(server, terminal.getBlockPos())
                    .map(line -> PatternEditing.save(server, line, player, gridCells(), null))
                    .orElse("no_storage");
            message = switch (saved) {
                case "" -> "";
                case "empty", "no_match" -> "no_match";
                default -> "pattern_" + saved;
            };
        } else {
            message = "offline";
        }
        sync.force();
    }

    /** The first warehouse network, where stock rules are kept. */
    private Optional<WarehouseNetwork> online() {
        // Only setRule uses this, so rule changes go to the network TerminalRequests.first returns
        // and are skipped on the client.
        return terminal.getLevel() instanceof ServerLevel server
                ? TerminalRequests.first(server, terminal.getBlockPos())
                : Optional.empty();
    }

    /** Requests from the viewed remote site, or from the own warehouses when none is viewed. */
    public void request(ItemKey key, int amount) {
        if (terminal.getLevel() instanceof ServerLevel server) {
            // The view picks the source: a non-empty view sends the request to that remote site
            // through RemoteTransfers, otherwise it goes to the own warehouses. Both receive an
            // amount of at least 1.
            message = !view.isEmpty()
                    ? RemoteTransfers.request(server, terminal, view, key, Math.max(1, amount))
                    : TerminalRequests.request(server, terminal, key, Math.max(1, amount));
        } else {
            message = "offline";
        }
        sync.force();
    }

    /** Navigates the remote views; unknown sites land on home. */
    public void selectSite(String site) {
        String asked = site == null ? "" : site;
        // && binds tighter than ||, so home is always accepted. A site key counts only on a server
        // level and only if a reachable site row has that exact key, so on the client any
        // non-empty key falls back to home.
        boolean known = asked.isEmpty()
                || terminal.getLevel() instanceof ServerLevel server
                        && RemoteTransfers.sites(server, terminal.getBlockPos()).stream()
                                .anyMatch(row -> row.key().equals(asked));
        view = known ? asked : "";
        // Switching views drops the previous outcome so it is not shown against the new site.
        message = "";
        sync.force();
    }

    /** Craft preview for the given key. */
    public CraftPreviewPayload preview(ItemKey key, int amount) {
        // Shorthand for a CRAFT preview built from a one-item stack of the key.
        return preview(key.stack(1), amount, CraftPreviewRequestPayload.Mode.CRAFT);
    }

    /**
     * Previews a craft of the item, a request (stock first, the remainder
     * crafted) or a one-off order of the grid's pattern.
     */
    public CraftPreviewPayload preview(ItemStack item, int amount, CraftPreviewRequestPayload.Mode mode) {
        // The amount is clamped to at least 1 first, so even the client-side offline payload
        // reports the clamped count.
        int wanted = Math.max(1, amount);
        if (!(terminal.getLevel() instanceof ServerLevel server)) {
            return new CraftPreviewPayload(item, wanted, List.of(), List.of(), List.of(), "offline");
        }
        return switch (mode) {
            // A plain craft counts nothing as in stock and never marks the pattern saved.
            case CRAFT -> payload(item, wanted,
                    TerminalCraftables.preview(server, terminal.getBlockPos(), ItemKey.of(item), wanted), 0, false);
            case REQUEST -> requestPreview(server, ItemKey.of(item), wanted);
            case ORDER -> orderPreview(server, wanted);
        };
    }

    private CraftPreviewPayload requestPreview(ServerLevel server, ItemKey key, int amount) {
        // Availability is summed across every reachable warehouse as a long, so large totals do
        // not wrap in the sum.
        long available = 0;
        for (WarehouseNetwork warehouse : TerminalWarehouses.reachable(server, terminal.getBlockPos())) {
            available += warehouse.available(key);
        }
        // A fully covered request needs no craft rows and reports the whole amount as in stock.
        if (available >= amount) {
            return new CraftPreviewPayload(key.stack(1), amount, List.of(), List.of(), List.of(), "", amount, false);
        }
        // Only the shortfall is previewed for crafting: asking for 10 with 4 available previews 6
        // and reports 4 in stock.
        var rest = TerminalCraftables.preview(server, terminal.getBlockPos(), key, (int) (amount - available));
        return payload(key.stack(1), amount, rest, (int) available, false);
    }

    private CraftPreviewPayload orderPreview(ServerLevel server, int amount) {
        // Uses the same grid encoding as startOrder, so the preview refuses with no_match exactly
        // when the order would.
        Optional<EncodedPattern> pattern = PatternEditing.encode(server, gridCells());
        if (pattern.isEmpty()) {
            return new CraftPreviewPayload(ItemStack.EMPTY, amount, List.of(), List.of(), List.of(), "no_match");
        }
        ItemStack result = pattern.get().result();
        String refusal = TerminalCraftables.orderRefusal(server, terminal.getBlockPos());
        if (!refusal.isEmpty()) {
            return new CraftPreviewPayload(result, amount, List.of(), List.of(), List.of(), refusal);
        }
        Optional<DataNetwork> line = TerminalCraftables.line(server, terminal.getBlockPos());
        // Tells the client whether this pattern is already in the line's library; with no line it
        // is false.
        boolean saved = line.map(network -> PatternLibrary.contains(server, network, pattern.get(), null)).orElse(false);
        return payload(result, amount,
                TerminalCraftables.previewOneOff(server, terminal.getBlockPos(), pattern.get(), amount), 0, saved);
    }

    private static CraftPreviewPayload payload(
            ItemStack item,
            int amount,
            OrderBook.Preview preview,
            int inStock,
            boolean saved
    ) {
        // The item is reduced to a count of one, and amount carries the quantity.
        return new CraftPreviewPayload(item.copyWithCount(1), amount,
                rows(preview.fromStock()), rows(preview.toCraft()), rows(preview.missing()),
                preview.refusal(), inStock, saved);
    }

    /**
     * Builds one StockEntry per key, in the map's iteration order.
     */
    private static List<StockEntry> rows(java.util.Map<ItemKey, Integer> counts) {
        List<StockEntry> list = new ArrayList<>();
        counts.forEach((key, count) -> list.add(new StockEntry(key.stack(1), count)));
        return list;
    }

    /** Starts a craft of the key through the terminal. */
    public void craft(ItemKey key, int amount) {
        // Same clamping and offline fallback as request, but always through the terminal's own
        // craft path.
        message = terminal.getLevel() instanceof ServerLevel server
                ? TerminalRequests.craft(server, terminal, key, Math.max(1, amount))
                : "offline";
        sync.force();
    }

    /**
     * Sets or clears (min < 0) a stock rule at the first warehouse.
     */
    public void setRule(ItemKey key, int min, int max) {
        online().ifPresent(network -> {
            // A negative min means removal, so setRule(key, -1, 0) drops the rule and max is
            // ignored. With no warehouse nothing changes, but the sync is still forced.
            if (min < 0) {
                network.removeStockRule(key);
            } else {
                network.setStockRule(key, min, max);
            }
        });
        sync.force();
    }

    public void cancel(int requestId) {
        // Cancellation runs only on the server, and no outcome message is set either way.
        if (terminal.getLevel() instanceof ServerLevel server) {
            TerminalRequests.cancel(server, terminal, requestId);
        }
        sync.force();
    }

    /** Queues the carried stack as terminal input while the own warehouse is in view. */
    public void pushCarried() {
        // Both guards return before syncing, so nothing carried or a remote site in view leaves
        // the menu untouched.
        if (getCarried().isEmpty() || !inputOpen()) {
            return;
        }
        // Whatever queueInput returns becomes the carried stack.
        setCarried(terminal.queueInput(getCarried()));
        sync.force();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Copied before moving because moveItemStackTo shrinks stack in place; the copy is what
        // the caller receives on success.
        ItemStack original = stack.copy();
        if (isGridSlot(index)) {
            return ItemStack.EMPTY; // ghosts take no transfer
        }
        // Terminal slots move into the player inventory; the player inventory
        // moves into the input slots while input is open.
        if (index < inventoryStart) {
            // This branch covers both output and input slots. The last argument is always true
            // here, so the fill runs backwards through the player range and tries the hotbar,
            // added last, first.
            if (!moveItemStackTo(stack, inventoryStart, gridStart, index < inventoryStart)) {
                return ItemStack.EMPTY;
            }
            QuickMoves.settle(slot, stack);
            return original;
        }
        // A player slot can feed only the input range [inputStart, inventoryStart), and only on
        // the home view. The sync is forced because the terminal's input changed.
        if (!inputOpen() || !moveItemStackTo(stack, inputStart, inventoryStart, false)) {
            return ItemStack.EMPTY;
        }
        QuickMoves.settle(slot, stack);
        sync.force();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Vanilla check through the stored access: the block at the terminal's position must still
        // be the storage terminal and the player must be within reach.
        return stillValid(access, player, ServusShuttlesBlocks.STORAGE_TERMINAL.get());
    }

    @Override
    public void sendAllDataToRemote() {
        // Both full-state hooks follow the vanilla slot sync with an immediate payload send, so
        // the client gets stock data alongside a full resync.
        super.sendAllDataToRemote();
        sendNow();
    }

    @Override
    public void broadcastFullState() {
        super.broadcastFullState();
        sendNow();
    }

    private void sendNow() {
        if (player instanceof ServerPlayer serverPlayer) {
            // Records the game time of the first send only; later sends keep it, and a client-side
            // menu never sets it.
            if (firstSyncTick < 0) {
                firstSyncTick = serverPlayer.level().getGameTime();
            }
            sync.sendNow(serverPlayer);
        }
    }

    public long firstSyncTick() {
        return firstSyncTick;
    }

    @Override
    public void broadcastChanges() {
        // Passes the player to sync.tick after the vanilla slot updates.
        super.broadcastChanges();
        sync.tick(player);
    }

    public StockSyncPayload stock() {
        // Without an action message, the terminal's input refusal is shown.
        String shown = message.isEmpty() && terminal.inputRefusal() != null
                ? terminal.inputRefusal()
                : message;
        // Off the server there are no warehouses to read, so the payload reports no_warehouse with
        // only the shown message.
        if (!(terminal.getLevel() instanceof ServerLevel server)) {
            return new StockSyncPayload(terminal.getBlockPos(), false, "no_warehouse",
                    List.of(), List.of(), shown, List.of(), List.of());
        }
        List<WarehouseNetwork> warehouses = TerminalWarehouses.reachable(server, terminal.getBlockPos());
        List<RequestRow> requests = TerminalRequests.rows(server, terminal, warehouses);
        // Requests are still listed without a warehouse, and the view resets to home.
        if (warehouses.isEmpty()) {
            view = "";
            return new StockSyncPayload(terminal.getBlockPos(), false, "no_warehouse",
                    List.of(), requests, shown, List.of(), List.of());
        }
        List<SiteRow> sites = RemoteTransfers.sites(server, terminal.getBlockPos());
        // A single unpowered reachable warehouse is enough to flag noPower.
        boolean noPower = warehouses.stream().anyMatch(WarehouseNetwork::noPower);
        if (!view.isEmpty()) {
            // A viewed site must exist in the registry and still be listed among the reachable
            // sites. If either check fails, view resets and the own-warehouse payload below is
            // built instead.
            Optional<SiteRecord> site = SiteRegistry.of(server).site(view);
            if (site.isEmpty() || sites.stream().noneMatch(row -> row.key().equals(view))) {
                view = ""; // a site no longer reachable falls back to the own warehouse
            } else {
                int state = RemoteTransfers.state(server, site.get()).ordinal();
                // A remote payload carries the site's stock and state ordinal but no rules or
                // craftables, and its orderGrid flag is false.
                return new StockSyncPayload(terminal.getBlockPos(), true, "",
                        entries(RemoteTransfers.stock(server, site.get())), requests, shown,
                        List.of(), List.of(), sites, view, state, noPower, false);
            }
        }
        // warehouses was checked non-empty above, so get(0) exists. The home payload uses -1 as
        // view state and carries the first warehouse's rules, up to MAX_ENTRIES craftables and
        // whether ordering is allowed.
        return new StockSyncPayload(terminal.getBlockPos(), true, "",
                entries(TerminalWarehouses.stock(warehouses)), requests, shown,
                warehouses.get(0).ruleRows(),
                TerminalCraftables.of(server, terminal.getBlockPos(), MAX_ENTRIES),
                sites, "", -1, noPower, TerminalCraftables.canOrder(server, terminal.getBlockPos()));
    }

    private static List<StockEntry> entries(List<Map.Entry<ItemKey, Long>> stock) {
        List<StockEntry> list = new ArrayList<>();
        for (Map.Entry<ItemKey, Long> entry : stock) {
            if (list.size() >= MAX_ENTRIES) {
                break;
            }
            list.add(new StockEntry(entry.getKey().stack(1), entry.getValue()));
        }
        return list;
    }

    private static long signature(StockSyncPayload payload) {
        // Rolling hash with multiplier 31 in long arithmetic, which wraps on overflow. List
        // contents are folded in order, so reordering entries, rules, craftables or requests
        // changes the result.
        long hash = payload.online() ? 1 : 0;
        hash = hash * 31 + payload.view().hashCode();
        hash = hash * 31 + payload.viewState();
        hash = hash * 31 + (payload.noPower() ? 1 : 0);
        hash = hash * 31 + (payload.orderGrid() ? 1 : 0);
        hash = hash * 31 + payload.sites().hashCode();
        hash = hash * 31 + payload.reason().hashCode();
        hash = hash * 31 + payload.message().hashCode();
        for (StockEntry entry : payload.entries()) {
            hash = hash * 31 + entry.stack().getItem().hashCode();
            hash = hash * 31 + entry.count();
        }
        for (RuleRow rule : payload.rules()) {
            hash = hash * 31 + rule.stack().getItem().hashCode();
            hash = hash * 31 + rule.min();
            hash = hash * 31 + rule.max();
            hash = hash * 31 + rule.state().hashCode();
        }
        for (ItemStack craftable : payload.craftables()) {
            hash = hash * 31 + craftable.getItem().hashCode();
        }
        for (RequestRow row : payload.requests()) {
            hash = hash * 31 + row.id();
            hash = hash * 31 + row.delivered();
            hash = hash * 31 + row.missing();
            hash = hash * 31 + row.state().hashCode();
        }
        return hash;
    }

}
