// Stand-in for Minecraft's SlotDisplay: only what Servus calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public interface SlotDisplay {
    Stream<ItemStack> resolveForStacks(SlotDisplayContext context);

    default ItemStack resolveForFirstStack(SlotDisplayContext context) {
        return resolveForStacks(context).findFirst().orElse(ItemStack.EMPTY);
    }

    final class Empty implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }

        @Override
        public Stream<ItemStack> resolveForStacks(SlotDisplayContext context) {
            return Stream.empty();
        }
    }

    record ItemSlotDisplay(Holder<Item> item) implements SlotDisplay {
        @Override
        public Stream<ItemStack> resolveForStacks(SlotDisplayContext context) {
            return Stream.of(new ItemStack(item.value()));
        }
    }

    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override
        public Stream<ItemStack> resolveForStacks(SlotDisplayContext context) {
            return Stream.of(stack.create());
        }
    }

    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public Stream<ItemStack> resolveForStacks(SlotDisplayContext context) {
            return contents.stream().flatMap(display -> display.resolveForStacks(context));
        }
    }
}
