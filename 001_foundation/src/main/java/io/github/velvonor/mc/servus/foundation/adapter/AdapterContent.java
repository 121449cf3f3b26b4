/*
 * Declares the machine adapter's block, block item, block entity type and menu type in four
 * deferred registers of this mod, all under the one name machine_adapter. The entries are
 * suppliers, so the item and the block entity type look up BLOCK only when their own registry
 * event runs, after blocks exist. register records the block as a wood material and then attaches
 * all four registers to the mod bus.
 */
package io.github.velvonor.mc.servus.foundation.adapter;

import io.github.velvonor.mc.servus.foundation.ServusFoundationIds;
import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialBlockItem;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AdapterContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ServusFoundationIds.MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ServusFoundationIds.MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ServusFoundationIds.MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, ServusFoundationIds.MOD_ID);

    public static final DeferredBlock<MachineAdapterBlock> BLOCK = BLOCKS.registerBlock(
        "machine_adapter",
        MachineAdapterBlock::new,
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE)
            .strength(2.0F)
            .sound(SoundType.COPPER)
            .requiresCorrectToolForDrops()
    );

    /**
     * useBlockDescriptionPrefix gives the item the block's translation key, so both show the same
     * name.
     */
    public static final DeferredItem<MaterialBlockItem> ITEM = ITEMS.registerItem(
        "machine_adapter",
        properties -> new MaterialBlockItem(BLOCK.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    /**
     * The type is valid only on BLOCK, so a machine adapter block entity is tied to this one
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineAdapterBlockEntity>> BLOCK_ENTITY =
        BLOCK_ENTITIES.register(
            "machine_adapter",
            () -> new BlockEntityType<>(MachineAdapterBlockEntity::new, BLOCK.get())
        );

    /**
     * The client builds its menu through fromNetwork, from the extra data the server sends when
     * the screen opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AdapterMenu>> MENU =
        MENUS.register("machine_adapter", () -> IMenuTypeExtension.create(AdapterMenu::fromNetwork));

    private AdapterContent() {
    }

    public static void register(IEventBus modEventBus) {
        // BLOCK.getId() is known as soon as the holder is declared, so the material can be
        // recorded before the registers are attached.
        Material.register(BLOCK.getId(), MaterialKind.WOOD);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
    }
}
