/*
 * Runs machine adapters in a MachineWorld test harness: one test places an adapter on a Mill and
 * checks facing, profile, upkeep, item routing and the menu; one reloads the shared
 * MachineProfiles with a broken profile and checks that lookups still work; one places an adapter
 * on a furnace and cooks through it. MachineProfiles.INSTANCE is static and shared, so the reload
 * test puts back the plain data in finally. The world field is fresh for each test because JUnit
 * makes a new instance per test method.
 */
package io.github.velvonor.mc.servus.foundation.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlockEntity;
import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.UpkeepHolder;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The adapter against a Mill, which the test data's profile covers: top ingredients, front output, back upkeep; and against a furnace. */
class MachineAdapterTest {
    /**
     * The adapter is placed on the Mill's north face, so it lands one block north of it.
     */
    private static final BlockPos MILL = new BlockPos(0, 64, 0);
    private static final BlockPos ADAPTER = MILL.north();
    private final MachineWorld world = new MachineWorld();

    @Test
    void anAdapterPlacedOnAProfiledMachineHandsItsItemsAndUpkeepOn() {
        MillBlockEntity mill = world.place(MILL, MachineContent.MILL.get().defaultBlockState(), MillBlockEntity.class);
        Player player = world.player();
        world.useOn(player, new ItemStack(AdapterContent.ITEM.get()), MILL, Direction.NORTH);
        // useOn places the adapter item the way a player would, so the block entity is looked up
        // at the neighbouring position.
        MachineAdapterBlockEntity adapter = (MachineAdapterBlockEntity) world.level.getBlockEntity(ADAPTER);
        // Placing on the north face makes the adapter face south, back into the Mill.
        assertEquals(Direction.SOUTH, adapter.facing(), "it faces the machine it was placed on");
        assertTrue(adapter.profile().isPresent());

        // Queried with a null side, since the test only needs the upkeep view.
        UpkeepHolder upkeep = world.level.getCapability(ServusFoundationCapabilities.UPKEEP, ADAPTER, null);
        assertTrue(upkeep.upkeepItem().is(Items.GRAVEL), "the profile's upkeep item");
        assertEquals(8, upkeep.upkeepLevel());

        var items = world.level.getCapability(Capabilities.Item.BLOCK, ADAPTER, Direction.UP);
        // An empty leftover means all 3 gravel were accepted through the top side's slot 0.
        assertTrue(Transfer.insertItem(items, 0, new ItemStack(Items.GRAVEL, 3), false).isEmpty());
        // The count is read on the Mill itself, showing that the adapter kept nothing of its own.
        assertEquals(3, mill.inventory().getStackInSlot(0).getCount(), "ingredients went into the Mill");
        assertEquals(3, upkeep.upkeepCount(), "the stock is read from the upkeep side");

        // Puts 4 sand straight into the Mill's slot 1, bypassing the adapter.
        mill.inventory().setStackInSlot(1, new ItemStack(Items.SAND, 4));
        // Past slot 0 the adapter's slots are the machine's slots on its output side.
        int taken = 0;
        for (int slot = 1; slot < items.size(); slot++) {
            // Asks for up to 64 from each output slot; only the 4 sand present can come out.
            taken += Transfer.extractItem(items, slot, 64, false).getCount();
            // A leftover count of 1 means the single sand offered was refused.
            assertEquals(1, Transfer.insertItem(items, slot, new ItemStack(Items.SAND), false).getCount(), "output takes nothing in");
        }
        assertEquals(4, taken, "the output comes out");

        // Any held item, the carrot too, opens the menu.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()));
        // Uses the adapter block with the carrot still in the main hand.
        world.use(player, ADAPTER);
        assertInstanceOf(AdapterMenu.class, player.containerMenu);
    }

    @Test
    void aProfileWithAMalformedTagBreaksNoLookup(@TempDir Path pack) throws Exception {
        List<Path> roots = new ArrayList<>();
        for (URL data : Collections.list(getClass().getClassLoader().getResources("data"))) {
            // Only classpath entries on the file system become roots; entries inside archives are
            // skipped.
            if (data.getProtocol().equals("file")) {
                // The parent of each data folder is a resource root that ResourceManager.ofRoots
                // can read.
                roots.add(Path.of(data.toURI()).getParent());
            }
        }
        // A profile whose only entry is a tag that is not a valid id.
        Path file = pack.resolve("data/servus_test/machine_profiles/lathe.json");
        Files.createDirectories(file.getParent());
        // The profile names the milling recipe type, so any profile that still loads shows up on
        // the Mill.
        Files.writeString(file, "{\"blocks\": [\"#Lathes\"], \"recipe_type\": \"servus_foundation:milling\"}");
        List<Path> withPack = new ArrayList<>(roots);
        withPack.add(pack);
        try {
            // Reloads the shared profiles with the test data plus the broken pack.
            MachineProfiles.INSTANCE.reload(ResourceManager.ofRoots(withPack));
            world.place(MILL, MachineContent.MILL.get().defaultBlockState(), MillBlockEntity.class);
            world.useOn(world.player(), new ItemStack(AdapterContent.ITEM.get()), MILL, Direction.NORTH);
            MachineAdapterBlockEntity adapter = (MachineAdapterBlockEntity) world.level.getBlockEntity(ADAPTER);
            // The Mill still gets its milling profile, so the bad entry did not stop the other
            // profiles from loading.
            assertEquals("servus_foundation:milling", adapter.profile().orElseThrow().recipeType());

            // A block no profile covers is looked up through every profile, the broken one too.
            BlockPos stone = MILL.east(4);
            // Stone sits four blocks east, away from the Mill and its adapter.
            world.level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            world.useOn(world.player(), new ItemStack(AdapterContent.ITEM.get()), stone, Direction.NORTH);
            // The adapter on stone has an empty profile instead of an exception.
            assertTrue(((MachineAdapterBlockEntity) world.level.getBlockEntity(stone.north())).profile().isEmpty());
        } finally {
            // Reloads from the plain test data so later tests do not see the broken profile.
            MachineProfiles.INSTANCE.reload(ResourceManager.ofRoots(roots));
        }
    }

    @Test
    void anAdapterOnAFurnaceListsTheSmeltingRecipeGivenAsDataAndTheFurnaceCooksIt() {
        // The furnace stands where the Mill stands in the other tests, so ADAPTER is again north
        // of it.
        FurnaceBlockEntity furnace = world.place(MILL, Blocks.FURNACE.defaultBlockState(), FurnaceBlockEntity.class);
        world.useOn(world.player(), new ItemStack(AdapterContent.ITEM.get()), MILL, Direction.NORTH);
        MachineAdapterBlockEntity adapter = (MachineAdapterBlockEntity) world.level.getBlockEntity(ADAPTER);
        // The first listed recipe is the smelting recipe from the test data.
        ProductionRecipe stone = adapter.production().recipes().getFirst();
        // Id and tick count are checked together as one string; 200 is the furnace's cooking time
        // for one item.
        assertEquals("servus_test:stone/minecraft/cobblestone 200", stone.id() + " " + stone.ticks());
        assertTrue(stone.inputs().getFirst().is(Items.COBBLESTONE) && stone.outputs().getFirst().is(Items.STONE));

        var items = world.level.getCapability(Capabilities.Item.BLOCK, ADAPTER, Direction.UP);
        // Two cobblestone go into the furnace through the adapter's top slot 0.
        Transfer.insertItem(items, 0, new ItemStack(Items.COBBLESTONE, 2), false);
        // Inserting the ingredients is enough to make the recipe active, with no tick in between.
        assertEquals(stone.id(), adapter.production().active().orElseThrow());
        // Fuel goes straight into the furnace's slot 1, not through the adapter.
        furnace.setItem(1, new ItemStack(Items.COAL));
        // After 399 ticks only the first 200-tick cook has finished.
        world.tick(399);
        assertEquals(1, furnace.getItem(2).getCount(), "one stone in 200 ticks");
        // Tick 400 finishes the second stone.
        world.tick(1);
        assertEquals(2, furnace.getItem(2).getCount());
        // A single coal burns long enough for both items, so the input and fuel slots are both
        // empty.
        assertTrue(furnace.getItem(0).isEmpty() && furnace.getItem(1).isEmpty(), "one coal lit for both");
    }
}
