package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.logistics.menu.GhostSlot;
import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneFilter;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneLabelItem;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneNames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * The zone label dialog's backing inventory: a nine-slot ghost row of item filters. Ghost entries
 * write straight onto the held zone label; the name and tag query are set through
 * {@link #setName} and {@link #setTags}.
 */
public class ZoneLabelMenu extends AbstractContainerMenu {

    /** The ghost row: a lone row of nine filter slots under the dialog's top edge. */
    public static final int GHOST_Y = 40;
    public static final int INVENTORY_Y = 84;

    private final InteractionHand hand;
    private final Player player;
    // The ghost row's contents; every change is written back onto the label.
    private final ItemSlots filter = new ItemSlots(9) {
        protected void onContentsChanged(int slot) {
            writeBack();
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1; // a filter entry names an item, it holds no stock
        }
    };
    private final int inventoryStart;
    /**
     * Set while loadFilter fills the ghost row, so filling it does not write the label back onto
     * itself.
     */
    private boolean loading;

    public ZoneLabelMenu(int id, Inventory playerInventory, InteractionHand hand) {
        super(ServusShuttlesMenus.ZONE_LABEL.get(), id);
        this.hand = hand;
        this.player = playerInventory.player;
        // This runs before the slots exist. It only fills the filter handler, which is already
        // initialized as a field.
        loadFilter();
        for (int i = 0; i < 9; i++) {
            addSlot(new GhostSlot(() -> filter, i, 8 + i * 18, GHOST_Y));
        }
        // Ghost slots take indices 0 to 8, so this is 9. Player slots start here.
        inventoryStart = slots.size();
        PlayerInventorySlots.add(this::addSlot, playerInventory, 8, INVENTORY_Y);
    }

    /** Client constructor: only which hand to edit — the label itself comes from the synced stack. */
    public static ZoneLabelMenu fromNetwork(int id, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        return new ZoneLabelMenu(id, playerInventory, buf.readEnum(InteractionHand.class));
    }

    /** The label the menu edits — always the one in {@link #hand}. */
    public ItemStack label() {
        return player.getItemInHand(hand);
    }

    /** The name the authoring UI shows: the label's own name, or blank for the default hover label. */
    public String name() {
        ItemStack stack = label();
        // Without a custom name the field is blank, even though the item still has a default hover
        // name.
        return stack.has(DataComponents.CUSTOM_NAME) ? stack.getHoverName().getString() : "";
    }

    public ZoneFilter zoneFilter() {
        return label().getOrDefault(ServusShuttlesComponents.ZONE_FILTER.get(), ZoneFilter.EMPTY);
    }

    private void loadFilter() {
        loading = true;
        ZoneFilter current = zoneFilter();
        for (int i = 0; i < 9; i++) {
            ItemStack stack = i < current.items().size()
                    ? current.items().get(i).copyWithCount(1) : ItemStack.EMPTY;
            filter.setStackInSlot(i, stack);
        }
        loading = false;
    }

    /** Sync the whole ghost row onto the label. */
    private void writeBack() {
        // The server owns the label's data. On the client, and during loading, nothing is stored.
        if (loading || player.level().isClientSide()) return;
        ItemStack stack = label();
        // If the hand no longer holds a zone label, nothing is written.
        if (!(stack.getItem() instanceof ZoneLabelItem)) return;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < filter.getSlots(); i++) {
            ItemStack ghost = filter.getStackInSlot(i);
            items.add(ghost.isEmpty() ? ItemStack.EMPTY : ghost.copyWithCount(1));
        }
        // Example: ghosts [A, empty, B, empty, …, empty] store [A, empty, B]. Gaps inside the list
        // are kept so item positions match slots.
        int last = items.size(); // trailing empty slots are dropped
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        // The tag query is carried over unchanged from the label.
        store(stack, new ZoneFilter(items.subList(0, last), zoneFilter().tags()));
    }

    private static void store(ItemStack stack, ZoneFilter filter) {
        // An empty filter removes the component instead of storing an empty one.
        if (filter.isEmpty()) stack.remove(ServusShuttlesComponents.ZONE_FILTER.get());
        else stack.set(ServusShuttlesComponents.ZONE_FILTER.get(), filter);
    }

    /** Name the label; a blank removes the custom name so the default label shows. */
    public void setName(String name) {
        ItemStack stack = label();
        if (!(stack.getItem() instanceof ZoneLabelItem)) return;
        String display = ZoneNames.display(name);
        // If ZoneNames.display yields nothing, the custom name is removed and the default label
        // name shows.
        if (display.isEmpty()) stack.remove(DataComponents.CUSTOM_NAME);
        else stack.set(DataComponents.CUSTOM_NAME, Component.literal(display));
    }

    /** Set the held label's tag query. */
    public void setTags(String line) {
        ItemStack stack = label();
        if (!(stack.getItem() instanceof ZoneLabelItem)) return;
        // The item list is kept and only the tags are replaced.
        store(stack, new ZoneFilter(zoneFilter().items(), ZoneFilter.parseTags(line)));
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Ghost slots take clicks but never items: the server records a copy of the carried stack.
        if (slotId >= 0 && slotId < inventoryStart && slots.get(slotId) instanceof GhostSlot ghost) {
            // The carried stack is never taken. Only the server records the ghost, and the client
            // waits for sync.
            if (!player.level().isClientSide()) ghost.setGhost(getCarried());
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click on the player's own slots writes a ghost into the first free filter slot
        // instead of moving stock.
        if (index >= inventoryStart && index < slots.size() && !player.level().isClientSide()) {
            ItemStack stack = slots.get(index).getItem();
            if (!stack.isEmpty()) {
                for (int i = 0; i < 9; i++) {
                    // If all nine slots are filled, the shift-click does nothing.
                    if (!filter.getStackInSlot(i).isEmpty()) continue;
                    ((GhostSlot) slots.get(i)).setGhost(stack);
                    break;
                }
            }
        }
        // Always EMPTY, so the shift-click runs once and no stock moves.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes as soon as the hand stops holding a zone label.
        return player.getItemInHand(hand).getItem() instanceof ZoneLabelItem;
    }
}
