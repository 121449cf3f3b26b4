/*
 * Creates the deferred registers for the foundation machines and puts each machine's block, item,
 * block entity and menu into them, along with the milling recipe type and serializer. Every entry
 * is a static field, so all of them are queued when the class initializes. register(IEventBus)
 * then records default machine data and material kinds, and after that attaches each register to
 * the mod event bus; the holders resolve once the registry events fire. Private helpers build the
 * block entity, menu and item registrations so that all pieces of a machine share one registry
 * name. Shared property builders make metal machines glow according to their LIT state and give
 * brick blocks stone behaviour.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import io.github.velvonor.mc.servus.foundation.drive.ElectricMotorBlock;
import io.github.velvonor.mc.servus.foundation.drive.ElectricMotorBlockEntity;
import io.github.velvonor.mc.servus.foundation.drive.ElectricMotorMenu;
import io.github.velvonor.mc.servus.foundation.drive.HandCrankBlock;
import io.github.velvonor.mc.servus.foundation.drive.HandCrankBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlock;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlock;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.menu.BurnerPumpMenu;
import io.github.velvonor.mc.servus.foundation.machine.menu.CoalGeneratorMenu;
import io.github.velvonor.mc.servus.foundation.machine.menu.ElectricPumpMenu;
import io.github.velvonor.mc.servus.foundation.machine.menu.EnderAnchorMenu;
import io.github.velvonor.mc.servus.foundation.machine.menu.SinkMenu;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlock;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillMenu;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillingRecipe;
import io.github.velvonor.mc.servus.foundation.machine.pump.BurnerPumpBlock;
import io.github.velvonor.mc.servus.foundation.machine.pump.BurnerPumpBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.pump.ElectricPumpBlock;
import io.github.velvonor.mc.servus.foundation.machine.pump.ElectricPumpBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.pump.PumpItem;
import io.github.velvonor.mc.servus.foundation.machine.sink.ChimneyBlock;
import io.github.velvonor.mc.servus.foundation.machine.sink.ChimneyBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlock;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlockEntity;
import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialBlockItem;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.foundation.upgrade.AnchorUpgradeItem;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MachineContent {
    /**
     * Every register uses the "servus_foundation" namespace, so a name such as "coal_generator"
     * becomes servus_foundation:coal_generator; MILLING_ID must repeat the same namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("servus_foundation");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("servus_foundation");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "servus_foundation");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU,
            "servus_foundation");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(Registries.RECIPE_TYPE,
            "servus_foundation");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(
            Registries.RECIPE_SERIALIZER, "servus_foundation");

    /**
     * The properties supplier runs only when the block itself is registered, so machine() is
     * evaluated then and not at class load. noOcclusion stops the block from hiding the faces of
     * its neighbours, and PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<CoalGeneratorBlock> COAL_GENERATOR = BLOCKS.registerBlock("coal_generator",
            CoalGeneratorBlock::new, () -> MachineContent.machine().noOcclusion()
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredItem<BlockItem> COAL_GENERATOR_ITEM = ITEMS.registerSimpleBlockItem(
            COAL_GENERATOR);
    /**
     * The block entity type is tied to the block through block.get() inside a supplier, so the
     * block is looked up only when the type registers, after the blocks exist.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoalGeneratorBlockEntity>>
            COAL_GENERATOR_ENTITY = blockEntity("coal_generator", CoalGeneratorBlockEntity::new,
            COAL_GENERATOR);
    public static final DeferredHolder<MenuType<?>, MenuType<CoalGeneratorMenu>> COAL_GENERATOR_MENU = menu(
            "coal_generator", CoalGeneratorMenu::fromNetwork);

    public static final DeferredBlock<BurnerPumpBlock> BURNER_PUMP = BLOCKS.registerBlock("burner_pump",
            BurnerPumpBlock::new, () -> MachineContent.machine().noOcclusion()
                    .pushReaction(PushReaction.BLOCK));
    /**
     * Pumps go through pumpItem rather than registerSimpleBlockItem so that their item is a
     * PumpItem.
     */
    public static final DeferredItem<PumpItem> BURNER_PUMP_ITEM = pumpItem("burner_pump", BURNER_PUMP);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BurnerPumpBlockEntity>>
            BURNER_PUMP_ENTITY = blockEntity("burner_pump", BurnerPumpBlockEntity::new, BURNER_PUMP);
    public static final DeferredHolder<MenuType<?>, MenuType<BurnerPumpMenu>> BURNER_PUMP_MENU = menu(
            "burner_pump", BurnerPumpMenu::fromNetwork);

    public static final DeferredBlock<ElectricPumpBlock> ELECTRIC_PUMP = BLOCKS.registerBlock("electric_pump",
            ElectricPumpBlock::new, () -> MachineContent.machine().noOcclusion()
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredItem<PumpItem> ELECTRIC_PUMP_ITEM = pumpItem("electric_pump",
            ELECTRIC_PUMP);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectricPumpBlockEntity>>
            ELECTRIC_PUMP_ENTITY = blockEntity("electric_pump", ElectricPumpBlockEntity::new,
            ELECTRIC_PUMP);
    public static final DeferredHolder<MenuType<?>, MenuType<ElectricPumpMenu>> ELECTRIC_PUMP_MENU = menu(
            "electric_pump", ElectricPumpMenu::fromNetwork);

    /**
     * The sink uses the brick properties and keeps the default push reaction, unlike the metal
     * machines.
     */
    public static final DeferredBlock<SinkBlock> SINK = BLOCKS.registerBlock("sink", SinkBlock::new,
            () -> MachineContent.brick().noOcclusion());
    /**
     * materialItem makes this a MaterialBlockItem; register() marks the same id as
     * MaterialKind.STONE.
     */
    public static final DeferredItem<MaterialBlockItem> SINK_ITEM = materialItem("sink", SINK);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SinkBlockEntity>> SINK_ENTITY = blockEntity(
            "sink", SinkBlockEntity::new, SINK);
    public static final DeferredHolder<MenuType<?>, MenuType<SinkMenu>> SINK_MENU = menu("sink",
            SinkMenu::fromNetwork);

    /**
     * The chimney gets a block entity but no menu.
     */
    public static final DeferredBlock<ChimneyBlock> CHIMNEY = BLOCKS.registerBlock("chimney",
            ChimneyBlock::new, () -> MachineContent.brick().noOcclusion());
    public static final DeferredItem<MaterialBlockItem> CHIMNEY_ITEM = materialItem("chimney", CHIMNEY);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChimneyBlockEntity>>
            CHIMNEY_ENTITY = blockEntity("chimney", ChimneyBlockEntity::new, CHIMNEY);

    /**
     * The anchor uses machine() without noOcclusion or a push override, so it occludes as a full
     * block and pistons treat it in the default way.
     */
    public static final DeferredBlock<EnderAnchorBlock> ENDER_ANCHOR = BLOCKS.registerBlock("ender_anchor",
            EnderAnchorBlock::new, MachineContent::machine);
    public static final DeferredItem<BlockItem> ENDER_ANCHOR_ITEM = ITEMS.registerSimpleBlockItem(
            ENDER_ANCHOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnderAnchorBlockEntity>>
            ENDER_ANCHOR_ENTITY = blockEntity("ender_anchor", EnderAnchorBlockEntity::new, ENDER_ANCHOR);
    public static final DeferredHolder<MenuType<?>, MenuType<EnderAnchorMenu>> ENDER_ANCHOR_MENU = menu(
            "ender_anchor", EnderAnchorMenu::fromNetwork);
    /**
     * The anchor upgrade is a plain item with no block, and it stacks to 16.
     */
    public static final DeferredItem<AnchorUpgradeItem> ANCHOR_UPGRADE = ITEMS.registerItem(
            "anchor_upgrade", AnchorUpgradeItem::new, () -> new Item.Properties().stacksTo(16));

    /**
     * This id must equal the register namespace plus the name "milling", because RecipeType.simple
     * uses it as the type's identity.
     */
    public static final Identifier MILLING_ID = Identifier.fromNamespaceAndPath("servus_foundation",
            "milling");
    public static final DeferredHolder<RecipeType<?>, RecipeType<MillingRecipe>> MILLING = RECIPE_TYPES
            .register("milling", () -> RecipeType.simple(MILLING_ID));
    /**
     * The supplier hands back the shared static MillingRecipe.SERIALIZER instead of building a new
     * one.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MillingRecipe>>
            MILLING_SERIALIZER = RECIPE_SERIALIZERS.register("milling",
                    () -> MillingRecipe.SERIALIZER);

    /**
     * unlitMachine keeps the machine hardness and tool rule but always has light 0, so the mill's
     * block state does not have to define MachineBlock.LIT.
     */
    public static final DeferredBlock<MillBlock> MILL = BLOCKS.registerBlock("mill", MillBlock::new,
            () -> MachineContent.unlitMachine().noOcclusion().pushReaction(PushReaction.BLOCK));
    public static final DeferredItem<BlockItem> MILL_ITEM = ITEMS.registerSimpleBlockItem(MILL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MillBlockEntity>> MILL_ENTITY = blockEntity(
            "mill", MillBlockEntity::new, MILL);
    public static final DeferredHolder<MenuType<?>, MenuType<MillMenu>> MILL_MENU = menu("mill",
            MillMenu::fromNetwork);

    /**
     * The hand crank builds its own properties: it is softer (1.5), drops without the correct
     * tool, has no menu, and is broken rather than moved when a piston pushes it.
     */
    public static final DeferredBlock<HandCrankBlock> HAND_CRANK = BLOCKS.registerBlock("hand_crank",
            HandCrankBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(1.5f).sound(SoundType.METAL).noOcclusion()
                    .pushReaction(PushReaction.DESTROY));
    public static final DeferredItem<BlockItem> HAND_CRANK_ITEM = ITEMS.registerSimpleBlockItem(HAND_CRANK);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HandCrankBlockEntity>>
            HAND_CRANK_ENTITY = blockEntity("hand_crank", HandCrankBlockEntity::new, HAND_CRANK);

    public static final DeferredBlock<ElectricMotorBlock> ELECTRIC_MOTOR = BLOCKS.registerBlock(
            "electric_motor", ElectricMotorBlock::new, () -> MachineContent.unlitMachine().noOcclusion()
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredItem<BlockItem> ELECTRIC_MOTOR_ITEM = ITEMS.registerSimpleBlockItem(
            ELECTRIC_MOTOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectricMotorBlockEntity>>
            ELECTRIC_MOTOR_ENTITY = blockEntity("electric_motor", ElectricMotorBlockEntity::new,
            ELECTRIC_MOTOR);
    public static final DeferredHolder<MenuType<?>, MenuType<ElectricMotorMenu>> ELECTRIC_MOTOR_MENU = menu(
            "electric_motor", ElectricMotorMenu::fromNetwork);

    /**
     * Holder of static registrations only; it is never instantiated.
     */
    private MachineContent() {
    }

    /**
     * Registers a block entity type that is valid for exactly the one given block, under the same
     * name as that block.
     */
    private static <T extends BlockEntity>
            DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> blockEntity(String name,
                    BlockEntityType.BlockEntitySupplier<T> factory, DeferredBlock<?> block) {
        return BLOCK_ENTITIES.register(name, () -> new BlockEntityType<>(factory, block.get()));
    }

    /**
     * useBlockDescriptionPrefix makes the item take the block's translation key, so the item and
     * the block show the same name.
     */
    private static DeferredItem<MaterialBlockItem> materialItem(String name,
            DeferredBlock<? extends Block> block) {
        return ITEMS.registerItem(name, properties -> new MaterialBlockItem(block.get(), properties),
                Item.Properties::useBlockDescriptionPrefix);
    }

    /**
     * IMenuTypeExtension.create makes a menu type whose client-side instance is built by the
     * factory from the extra buffer the server sends on opening, which is why each machine passes
     * its fromNetwork method.
     */
    private static <M extends AbstractContainerMenu> DeferredHolder<MenuType<?>, MenuType<M>> menu(
            String name, IContainerFactory<M> factory) {
        return MENUS.register(name,
                () -> IMenuTypeExtension.create(factory));
    }

    /**
     * Same pattern as materialItem, but it creates a PumpItem bound to the given block.
     */
    private static DeferredItem<PumpItem> pumpItem(String name,
            DeferredBlock<? extends Block> block) {
        return ITEMS.registerItem(name, properties -> new PumpItem(block.get(), properties),
                Item.Properties::useBlockDescriptionPrefix);
    }

    /**
     * Returns an immutable, fixed order of item holders. It does not call get(), so it can be
     * built before registration finishes.
     */
    public static List<DeferredItem<? extends Item>> creativeTabOrder() {
        return List.of(BURNER_PUMP_ITEM, ELECTRIC_PUMP_ITEM, COAL_GENERATOR_ITEM, ENDER_ANCHOR_ITEM,
                ANCHOR_UPGRADE, SINK_ITEM, CHIMNEY_ITEM, MILL_ITEM, HAND_CRANK_ITEM,
                ELECTRIC_MOTOR_ITEM);
    }

    /**
     * Hardness 2.0 and blast resistance 6.0; requiresCorrectToolForDrops means the block drops
     * nothing unless it is mined with a suitable tool.
     */
    private static BlockBehaviour.Properties brick() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(2.0f, 6.0f)
                .requiresCorrectToolForDrops().sound(SoundType.STONE);
    }

    /**
     * The light function reads MachineBlock.LIT from the state, giving 13 when lit and 0
     * otherwise. Any block using these properties as they are must define LIT, or getValue throws.
     */
    public static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5f)
                .requiresCorrectToolForDrops().sound(SoundType.METAL)
                .lightLevel(state -> state.getValue(MachineBlock.LIT) ? 13 : 0);
    }

    /**
     * machine() builds a new Properties object on each call, so replacing lightLevel here changes
     * no other block.
     */
    public static BlockBehaviour.Properties unlitMachine() {
        return machine().lightLevel(state -> 0);
    }

    /**
     * Must be called once while the mod is being constructed, since a DeferredRegister refuses a
     * second event bus. Defaults and material kinds are recorded before the registers are
     * attached. SINK.getId() works already at this point because a deferred holder knows its id
     * before the block exists.
     */
    public static void register(IEventBus modEventBus) {
        FoundationMachines.registerDefaults();
        Material.register(SINK.getId(), MaterialKind.STONE);
        Material.register(CHIMNEY.getId(), MaterialKind.STONE);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        RECIPE_TYPES.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
    }
}
