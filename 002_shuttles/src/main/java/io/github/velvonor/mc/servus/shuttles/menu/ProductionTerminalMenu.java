/*
 * Runs the production terminal screen, which has live line panels and a pattern editor. The panels
 * are a ProductionPayload built by view() and pushed through PayloadSync: at once when the screen
 * opens or fully resends, then from broadcastChanges, with signature() used to compare payloads.
 * The editor has a nine-cell ghost grid and the player's inventory, and these slots are active
 * only while the synced editing value is not -1. Buttons 102 to 105 open, save, delete or close
 * the editor on the server. Clicks on the grid copy the cursor stack into a cell and never move
 * real items.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.block.RecipeEditorButtons;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.logistics.menu.GhostSlot;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.pattern.CraftingGrid;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternEditing;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary.Entry;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary.Free;
import io.github.velvonor.mc.servus.shuttles.production.ProductionPayload;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.BufferItem;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.BufferLine;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.CpuRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.DuctRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.ItemCount;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.JobRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.MachineRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.PackingRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.PatternRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.PatternsView;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.StorageRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionView;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The production-line terminal: one screen for the line and the pattern editor. */
public class ProductionTerminalMenu extends AbstractContainerMenu {
    /**
     * Screen positions come from the shared terminal layout: the ghost grid is placed relative to
     * the popup, and the inventory and hotbar rows use their own anchors.
     */
    public static final int POPUP_X = TerminalLayout.Production.POPUP.x();
    public static final int POPUP_Y = TerminalLayout.Production.POPUP.y();
    public static final int INVENTORY_X = TerminalLayout.Production.INVENTORY.x();
    public static final int INVENTORY_Y = TerminalLayout.Production.INVENTORY.y();
    public static final int HOTBAR_Y = TerminalLayout.Production.HOTBAR.y();
    /** The editor's mode: -1 closed, -2 a new pattern, 0 an existing one being edited. */
    public static final int EDIT_EXISTING = 0;

    private final ProductionTerminalBlockEntity terminal;
    private final ContainerLevelAccess access;
    private final Player player;
    /** The editor's ghost grid — separate from the inventory, never real items. */
    private final ItemSlots grid = new ItemSlots(9);
    /** What the editor is doing - set server-side and synced to the client, so the slots know whether they are live. */
    private final DataSlot editing = DataSlot.standalone();
    /**
     * Menu index of the first ghost cell. It is captured before the cells are added, so isGridSlot
     * and clicked can map a menu slot id to cell 0 to 8.
     */
    private final int gridStart;
    /**
     * Builds the panel payload with view() and compares payloads with signature(); cancel, save
     * and delete call force() after changing the line.
     */
    private final PayloadSync<ProductionPayload> sync = new PayloadSync<>(
            10, false, this::view, ProductionTerminalMenu::signature);
    /** Which pattern the editor is changing; null for a new one. */
    private Free editingSlot;
    /**
     * Game time of the first payload push. It is set once by sendNow and left alone after that.
     */
    private long firstSyncTick = -1;

    public ProductionTerminalMenu(int containerId, Inventory playerInventory, ProductionTerminalBlockEntity terminal) {
        super(ServusShuttlesMenus.PRODUCTION_TERMINAL.get(), containerId);
        this.terminal = terminal;
        this.player = playerInventory.player;
        this.access = ContainerLevelAccess.create(terminal.getLevel(), terminal.getBlockPos());
        // The editor starts closed, so the grid and inventory slots added below start inactive.
        this.editing.set(-1);

        // The cells form three rows of three with an 18-pixel pitch: cell i sits in column i % 3
        // and row i / 3, so cell 5 is at column 2, row 1.
        gridStart = this.slots.size();
        for (int i = 0; i < 9; i++) {
            addSlot(new GhostSlot(() -> grid, i,
                    RecipeEditorButtons.gridX(POPUP_X) + (i % 3) * 18, RecipeEditorButtons.gridY(POPUP_Y) + (i / 3) * 18) {
                @Override
                public boolean isActive() {
                    return isEditing();
                }
            });
        }
        // The main inventory uses container indices 9 to 35 after the hotbar's 0 to 8; for
        // example, row 2, column 8 gives 8 + 18 + 9 = 35.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(editorSlot(playerInventory, c + r * 9 + 9, INVENTORY_X + c * 18, INVENTORY_Y + r * 18));
        // The hotbar row uses container indices 0 to 8.
        for (int c = 0; c < 9; c++)
            addSlot(editorSlot(playerInventory, c, INVENTORY_X + c * 18, HOTBAR_Y));

        // Registering the mode as a data slot carries it to the client, so isActive gives the same
        // answer on both sides.
        addDataSlot(editing);
    }

    /** The given player-inventory slot, active (and so drawn and clickable) only while the editor is open. */
    private Slot editorSlot(Inventory playerInventory, int container, int x, int y) {
        return new Slot(playerInventory, container, x, y) {
            @Override
            public boolean isActive() {
                return isEditing();
            }
        };
    }

    /**
     * Reads the block position the server wrote when opening the screen, and fails loudly if that
     * block is no longer a production terminal.
     */
    public static ProductionTerminalMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        if (playerInventory.player.level().getBlockEntity(pos) instanceof ProductionTerminalBlockEntity terminal)
            return new ProductionTerminalMenu(containerId, playerInventory, terminal);
        throw new IllegalStateException("No production terminal at " + pos);
    }

    public ProductionTerminalBlockEntity terminal() {
        return terminal;
    }

    // ---- cancelling an order ---------------------------------------------------------------

    /** Drop the order `id` on the CPU at `cpuPos`. */
    public boolean cancel(BlockPos cpuPos, int id) {
        // Works only on the server. It looks through the CPUs on the terminal's network and
        // cancels the order on the one at cpuPos. The result is false when there is no network, no
        // CPU at that position, or the CPU's book refuses. The push is forced in every case so the
        // panels redraw.
        if (!(terminal.getLevel() instanceof ServerLevel level))
            return false;
        boolean cancelled = false;
        Optional<DataNetwork> line = DataNetworks.networkAt(level, terminal.getBlockPos());
        if (line.isPresent())
            for (CpuBlockEntity cpu : CpuOrders.cpus(level, line.get()))
                if (cpu.getBlockPos().equals(cpuPos))
                    cancelled = cpu.book().cancel(id);
        sync.force();
        return cancelled;
    }

    // ---- live panels -----------------------------------------------------------------------

    public ProductionPayload view() {
        // The server builds the real view. The client fallback is an offline payload with reason
        // "no_line" and empty rows.
        if (terminal.getLevel() instanceof ServerLevel level)
            return ProductionView.of(level, terminal.getBlockPos());
        return new ProductionPayload(terminal.getBlockPos(), false, "no_line",
                List.of(), List.of(), List.of(), PatternsView.EMPTY);
    }

    // ---- the pattern editor ----------------------------------------------------------------

    public int editing() {
        return editing.get();
    }

    /** True while the editor is open, for a new pattern (-2) or an edit (0). */
    public boolean isEditing() {
        return editing() != -1;
    }

    /** Whether a menu slot id belongs to the ghost grid. */
    public boolean isGridSlot(int slotId) {
        // True for ids gridStart through gridStart + 8.
        return slotId >= gridStart && slotId < gridStart + 9;
    }

    /** The nine ghost cells, in grid order. */
    public List<ItemStack> gridCells() {
        List<ItemStack> cells = new ArrayList<>(9);
        for (int i = 0; i < 9; i++)
            cells.add(grid.getStackInSlot(i));
        return cells;
    }

    /**
     * Always empty on the client, since networks are looked up only in a ServerLevel.
     */
    private Optional<DataNetwork> line() {
        return terminal.getLevel() instanceof ServerLevel level
                ? DataNetworks.networkAt(level, terminal.getBlockPos()) : Optional.empty();
    }

    /** Pour a template into the ghost grid, clearing the cells it does not cover. */
    private void fill(List<ItemStack> template) {
        // Each template stack is copied, so the grid never shares stacks with the pattern. Cells
        // past the template's end are cleared, and template entries past nine are ignored.
        for (int i = 0; i < 9; i++)
            grid.setStackInSlot(i, i < template.size() ? template.get(i).copy() : ItemStack.EMPTY);
    }

    /**
     * Clears the grid, forgets the target pattern and sets the mode to -1, which hides the grid
     * and inventory slots again.
     */
    private void closeEditor() {
        fill(List.of());
        editingSlot = null;
        editing.set(-1);
    }

    /** Open the editor empty, for a new pattern. */
    public void openNew() {
        // Throws away whatever the grid held before.
        fill(List.of());
        editingSlot = null;
        editing.set(-2);
    }

    /** Open the editor on an existing pattern; false if it is not here any more. */
    public boolean openExisting(BlockPos storage, int slot) {
        // Fails on the client, without a network, or when no pattern is stored at that storage
        // position and slot.
        if (!(terminal.getLevel() instanceof ServerLevel level))
            return false;
        Optional<DataNetwork> line = line();
        Optional<Entry> entry = line.flatMap(network -> PatternLibrary.find(level, network, storage, slot));
        if (entry.isEmpty())
            return false;
        fill(entry.get().pattern().template());
        // Remembering the target lets save() overwrite this pattern and delete() remove it.
        editingSlot = new Free(storage, slot);
        editing.set(EDIT_EXISTING);
        return true;
    }

    /** Fill the editor from a recipe, opening it for a new pattern if it is closed. */
    public void openEditorWith(Identifier id) {
        // Works only on the server. If the recipe yields no template, nothing changes. If the
        // editor is already open in either mode, the mode and target stay as they are, so an
        // existing pattern is refilled in place.
        if (player.level().isClientSide())
            return;
        CraftingGrid.templateOf(player.level(), id).ifPresent(template -> {
            fill(template);
            if (!isEditing()) {
                editingSlot = null;
                editing.set(-2);
            }
        });
    }

    /** A click placed or picked up a ghost: copy what the cursor holds in, one item only. */
    public void setGhost(int cell, ItemStack stack) {
        // The count is forced to one; an empty cursor clears the cell.
        grid.setStackInSlot(cell, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
    }

    /** Save the editor into this line's pattern store. Returns "" or the refusal's key. */
    public String save() {
        // The returned keys become suffixes of a translation key in clickMenuButton. "empty"
        // covers the client or a closed editor, and "full" covers a terminal with no network.
        if (!(terminal.getLevel() instanceof ServerLevel level) || !isEditing())
            return "empty";
        Optional<DataNetwork> line = line();
        if (line.isEmpty())
            return "full";
        // The existing slot is passed only in edit mode; a new pattern passes null.
        String result = PatternEditing.save(level, line.get(), player, gridCells(),
                editing() == EDIT_EXISTING ? editingSlot : null);
        // The editor closes only on success. After a refusal it stays open with the grid as it
        // was, so the player can adjust it.
        if (result.isEmpty()) {
            closeEditor();
            sync.force();
        }
        return result;
    }

    public boolean delete() {
        // Works only when an existing pattern is being edited and its slot is known. The editor
        // closes even when the delete fails, and the result is false without a network.
        if (!(terminal.getLevel() instanceof ServerLevel level) || editing() != EDIT_EXISTING
                || editingSlot == null)
            return false;
        boolean deleted = line().map(n -> PatternEditing.delete(level, n, player, editingSlot)).orElse(false);
        closeEditor();
        sync.force();
        return deleted;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client every button returns false. On the server, save (103) and delete (104) are
        // ignored unless the editor is open, while new (102) and close (105) always act.
        if (player.level().isClientSide())
            return false;
        if (id == 102) {
            openNew();
            return true;
        }
        if (id == 103 && isEditing()) {
            // A refusal is shown to the player as a red overlay message under the pattern_message
            // key family.
            String refusal = save();
            if (!refusal.isEmpty())
                player.sendOverlayMessage(Component.translatable(
                        "gui.servus_shuttles.production.pattern_message." + refusal).withStyle(ChatFormatting.RED));
            return true;
        }
        if (id == 104 && isEditing()) {
            delete();
            return true;
        }
        if (id == 105) {
            closeEditor();
            return true;
        }
        return false;
    }

    // ---- the ghost grid --------------------------------------------------------------------

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Grid clicks never reach the vanilla handler, so the carried stack stays on the cursor
        // and only a one-item copy lands in the cell. The client ignores these clicks; the server
        // does the change.
        if (isGridSlot(slotId)) {
            if (isEditing() && !player.level().isClientSide())
                setGhost(slotId - gridStart, getCarried());
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public void removed(Player player) {
        // Closing the screen resets the editor on the server, so a later opening starts closed
        // with an empty grid.
        super.removed(player);
        if (!player.level().isClientSide())
            closeEditor();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Nothing real ever reaches the grid, so there is nothing for shift-click to move.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Uses the vanilla helper, which checks that the terminal block is still at the stored
        // position and the player is close enough.
        return stillValid(access, player, ServusShuttlesBlocks.PRODUCTION_TERMINAL.get());
    }

    // Push the payload as soon as the screen opens, instead of waiting out the first interval.
    @Override
    public void sendAllDataToRemote() {
        super.sendAllDataToRemote();
        sendNow();
    }

    // Resend the payload along with a full state resend.
    @Override
    public void broadcastFullState() {
        super.broadcastFullState();
        sendNow();
    }

    private void sendNow() {
        // Only a server-side player gets pushes. The first push records the game time, and later
        // pushes leave it unchanged.
        if (player instanceof ServerPlayer serverPlayer) {
            if (firstSyncTick < 0)
                firstSyncTick = serverPlayer.level().getGameTime();
            sync.sendNow(serverPlayer);
        }
    }

    /** Server tick of the screen's first payload push; -1 until then. */
    public long firstSyncTick() {
        return firstSyncTick;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs after the vanilla slot and data sync on each broadcast, giving the payload sync its
        // chance to send.
        sync.tick(player);
    }

    // A digest of the payload's fields that decides when the payload is pushed again.
    private static long signature(ProductionPayload payload) {
        // Builds a rolling hash with a multiplier of 31, so row order matters as well as content.
        // Stacks add only their item type and count, so other stack data does not change the
        // signature. For example, an online payload starts at 1, then becomes 31 +
        // reason.hashCode().
        long h = payload.online() ? 1 : 0;
        h = h * 31 + payload.reason().hashCode();
        for (MachineRow machine : payload.machines()) {
            h = h * 31 + machine.pos().hashCode();
            h = h * 31 + machine.state().hashCode();
            h = h * 31 + machine.item().getItem().hashCode();
            h = h * 31 + machine.left();
            h = h * 31 + machine.reason().hashCode();
            h = h * 31 + machine.upkeepCount() * 7 + machine.upkeepLevel();
            h = h * 31 + machine.makes();
        }
        for (CpuRow cpu : payload.cpus()) {
            h = h * 31 + cpu.cpu().hashCode();
            // Packs several counters into one term; for example, slots 2, inUse 1 and waiting 0
            // give 2*7 + 1*3 + 0 = 17.
            h = h * 31 + cpu.slots() * 7 + cpu.inUse() * 3 + cpu.waiting();
            h = h * 31 + cpu.room() * 7 + cpu.used();
            for (BufferItem buffered : cpu.buffered()) {
                h = h * 31 + buffered.item().getItem().hashCode() * 7 + buffered.count();
                h = h * 31 + buffered.order() * 2 + (buffered.leaving() ? 1 : 0);
            }
        }
        for (JobRow job : payload.jobs()) {
            h = h * 31 + job.cpu().hashCode() + job.id();
            h = h * 31 + job.state().hashCode();
            h = h * 31 + job.crafted();
            h = h * 31 + Long.hashCode(job.doneAt());
            h = h * 31 + job.status().hashCode();
            h = h * 31 + job.args().hashCode();
            for (BufferLine line : job.buffer()) {
                h = h * 31 + line.machine().hashCode();
                for (ItemCount stock : line.items())
                    h = h * 31 + stock.item().getItem().hashCode() * 7 + stock.count();
            }
            for (ItemCount leftover : job.overflow())
                h = h * 31 + leftover.item().getItem().hashCode() * 7 + leftover.count();
        }
        for (PackingRow station : payload.packing()) {
            h = h * 31 + station.pos().hashCode();
            h = h * 31 + station.toStorage() * 7 + station.toNetwork() * 3 + station.rate();
        }
        for (DuctRow hottest : payload.busiest()) {
            h = h * 31 + hottest.pos().hashCode() + hottest.name().hashCode();
            h = h * 31 + hottest.load() * 7 + hottest.bandwidth();
        }
        for (StorageRow storage : payload.storage())
            h = h * 31 + storage.hashCode();
        PatternsView patterns = payload.patterns();
        h = h * 31 + patterns.used() * 7 + patterns.total();
        for (PatternRow pattern : patterns.rows()) {
            h = h * 31 + pattern.storage().hashCode() + pattern.slot();
            h = h * 31 + pattern.result().getItem().hashCode() * 7 + pattern.result().getCount();
            for (ItemStack input : pattern.inputs())
                h = h * 31 + input.getItem().hashCode() * 7 + input.getCount();
        }
        return h;
    }
}
