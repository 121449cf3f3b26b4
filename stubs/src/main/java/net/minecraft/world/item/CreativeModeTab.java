// Stand-in for Minecraft's CreativeModeTab: only what Servus calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return title;
    }

    // The items the tab's own generator lists (the host's contents event adds the rest).
    public java.util.List<ItemStack> getDisplayItems() {
        // This list is rebuilt on each call, while Minecraft returns the contents cached by its
        // last build, which are empty before the first build.
        java.util.List<ItemStack> items = new java.util.ArrayList<>();
        generator.accept(new ItemDisplayParameters(), items::add);
        return items;
    }

    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /**
     * Minecraft's parameters carry enabled features, permissions and registries, but this stub's
     * carry nothing.
     */
    public static final class ItemDisplayParameters {
    }

    public static final class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (parameters, output) -> {
        };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, icon, generator);
        }
    }
}
