// Stand-in for NeoForge's ItemAccess: only what Servus calls.
package net.neoforged.neoforge.transfer.access;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.BucketResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

// Where an item lives, so that item capabilities can swap it for another (an empty bucket for a full one).
public interface ItemAccess {
    ItemResource getResource();

    int getAmount();

    // Replaces amount of the current item with the new resource; returns how many were exchanged.
    int exchange(ItemResource newResource, int amount, TransactionContext transaction);

    @SuppressWarnings("unchecked")
    default <T> @Nullable T getCapability(ItemCapability<T, ItemAccess> capability) {
        T found = capability.getCapability(getResource().toStack(getAmount()), this);
        // When no capability answers for the fluid item capability, this stub builds a bucket
        // handler here; NeoForge instead attaches bucket fluid handling as a capability registered
        // for the bucket items.
        if (found == null && capability == Capabilities.Fluid.ITEM) found = (T) BucketResourceHandler.of(this);
        return found;
    }

    // A read-only view of the stack: nothing can be exchanged through it.
    static ItemAccess forStack(ItemStack stack) {
        return new ItemAccess() {
            @Override
            public ItemResource getResource() {
                return ItemResource.of(stack);
            }

            @Override
            public int getAmount() {
                return stack.getCount();
            }

            @Override
            public int exchange(ItemResource newResource, int amount, TransactionContext transaction) {
                return 0;
            }
        };
    }

    static ItemAccess forHandlerIndex(ResourceHandler<ItemResource> handler, int index) {
        return new ItemAccess() {
            @Override
            public ItemResource getResource() {
                return handler.getResource(index);
            }

            @Override
            public int getAmount() {
                return handler.getAmountAsInt(index);
            }

            @Override
            public int exchange(ItemResource newResource, int amount, TransactionContext transaction) {
                ItemResource current = getResource();
                try (Transaction tx = Transaction.open(transaction)) {
                    if (handler.extract(index, current, amount, tx) != amount) return 0;
                    int placed = handler.insert(index, newResource, amount, tx);
                    if (placed < amount) placed += handler.insert(newResource, amount - placed, tx);
                    if (placed < amount) return 0;
                    tx.commit();
                    return amount;
                }
            }
        };
    }

    // The item in a player's hand. In creative the hand keeps its item and the new one goes to the
    // inventory unless already there; otherwise the hand gives up the items and the new ones are
    // put in the hand, or the inventory when the hand still holds some.
    static ItemAccess forPlayerInteraction(Player player, InteractionHand hand) {
        return new PlayerHandAccess(player, hand);
    }

    final class PlayerHandAccess extends SnapshotJournal<List<ItemStack>> implements ItemAccess {
        private final Player player;
        private final InteractionHand hand;

        PlayerHandAccess(Player player, InteractionHand hand) {
            this.player = player;
            this.hand = hand;
        }

        @Override
        public ItemResource getResource() {
            return ItemResource.of(player.getItemInHand(hand));
        }

        @Override
        public int getAmount() {
            return player.getItemInHand(hand).getCount();
        }

        @Override
        public int exchange(ItemResource newResource, int amount, TransactionContext transaction) {
            ItemStack held = player.getItemInHand(hand);
            if (amount <= 0 || held.getCount() < amount) return 0;
            updateSnapshots(transaction);
            ItemStack result = newResource.toStack(amount);
            Inventory inventory = player.getInventory();
            if (player.getAbilities().instabuild) {
                if (!inventory.contains(result)) inventory.add(result);
            } else if (held.getCount() == amount) {
                player.setItemInHand(hand, result);
            } else {
                held.shrink(amount);
                inventory.placeItemBackInInventory(result);
            }
            return amount;
        }

        @Override
        protected List<ItemStack> createSnapshot() {
            Inventory inventory = player.getInventory();
            List<ItemStack> copy = new ArrayList<>();
            for (int i = 0; i < inventory.getContainerSize(); i++) copy.add(inventory.getItem(i).copy());
            copy.add(player.getItemInHand(hand).copy());
            return copy;
        }

        @Override
        protected void revertToSnapshot(List<ItemStack> snapshot) {
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) inventory.setItem(i, snapshot.get(i));
            player.setItemInHand(hand, snapshot.getLast());
        }
    }
}
