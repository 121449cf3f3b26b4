// Stand-in for Minecraft's Item: only what Servus calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ItemAbility;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final EquipmentSlot equipSlot;
    private final String descriptionId;
    private final Item craftingRemainder;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.equipSlot = properties.equipSlot;
        this.descriptionId = properties.descriptionId();
        this.craftingRemainder = properties.craftRemainder;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public ItemStackTemplate getCraftingRemainder() {
        return craftingRemainder == null ? null : new ItemStackTemplate(craftingRemainder);
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        return false;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        // Gives the description id, such as item.minecraft.stick, where Minecraft's Item gives its
        // registered name.
        return descriptionId;
    }

    public interface TooltipContext {
    }

    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;
        private EquipmentSlot equipSlot;
        private ResourceKey<Item> id;
        private boolean blockPrefix;
        private Item craftRemainder;

        public Properties craftRemainder(Item item) {
            this.craftRemainder = item;
            return this;
        }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            return this;
        }

        public Properties equippable(EquipmentSlot slot) {
            this.equipSlot = slot;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        String descriptionId() {
            // When no id has been set, this stub falls back to item.unregistered, unlike
            // Minecraft, which refuses to build an item whose id was never set.
            if (id == null) return "item.unregistered";
            Identifier loc = id.identifier();
            return (blockPrefix ? "block." : "item.") + loc.getNamespace() + "." + loc.getPath();
        }
    }
}
