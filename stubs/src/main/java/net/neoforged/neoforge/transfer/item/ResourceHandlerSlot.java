// Stand-in for NeoForge's ResourceHandlerSlot: only what Servus calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

// A menu slot over one index of an item handler: reads come from the handler, writes go through the modifier.
public class ResourceHandlerSlot extends Slot {
    private static final SimpleContainer NO_CONTAINER = new SimpleContainer(0);

    private final ResourceHandler<ItemResource> handler;
    private final IndexModifier<ItemResource> modifier;
    private final int index;

    public ResourceHandlerSlot(ResourceHandler<ItemResource> handler, IndexModifier<ItemResource> modifier, int index,
                               int x, int y) {
        super(NO_CONTAINER, index, x, y);
        this.handler = handler;
        this.modifier = modifier;
        this.index = index;
    }

    public ResourceHandler<ItemResource> getResourceHandler() {
        return handler;
    }

    public int getSlotIndex() {
        return index;
    }

    @Override
    public ItemStack getItem() {
        return ItemUtil.getStack(handler, index);
    }

    @Override
    public void set(ItemStack stack) {
        modifier.set(index, ItemResource.of(stack), stack.getCount());
        setChanged();
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && handler.isValid(index, ItemResource.of(stack));
    }

    @Override
    public boolean mayPickup(Player player) {
        return true;
    }

    @Override
    public int getMaxStackSize() {
        return handler.getCapacityAsInt(index, ItemResource.EMPTY);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), handler.getCapacityAsInt(index, ItemResource.of(stack)));
    }

    @Override
    public ItemStack remove(int amount) {
        ItemResource resource = handler.getResource(index);
        if (resource.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        try (Transaction tx = Transaction.open(Transaction.getCurrentOpenedTransaction())) {
            int extracted = handler.extract(index, resource, amount, tx);
            tx.commit();
            return extracted <= 0 ? ItemStack.EMPTY : resource.toStack(extracted);
        }
    }
}
