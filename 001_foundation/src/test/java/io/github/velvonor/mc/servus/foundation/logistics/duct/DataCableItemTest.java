/*
 * Drives data-line ducts through a LogisticsWorld. The first test sends 64 cobblestone between two
 * chests along a two-duct run and checks that the default cable tier throttles it. It then
 * upgrades both ducts with fast cable items and checks three things: the delivery completes, a
 * plain cable cannot downgrade a duct, and the swapped-out cables drop. The second test loads a
 * cable tier table from a temporary data pack in which one stat is text, and checks that only that
 * entry keeps its default. CableTiersManager.INSTANCE is shared static state, so that test
 * restores it in a finally block.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.data.CableTiersManager;
import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import net.minecraft.world.Container;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataCableItemTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void theCableTierCapsPacketsUntilAFasterCableIsSwappedIn() {
        Container source = world.chest(A.north());
        Container target = world.chest(A.east().north());
        UtilityDuctBlockEntity a = world.duct(A, Line.DATA);
        UtilityDuctBlockEntity b = world.duct(A.east(), Line.DATA);
        source.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        world.tick(2);
        // The move is requested by chest positions, not duct positions, and orElseThrow fails the
        // test at once if no delivery could be set up.
        Delivery delivery = DataPackets.move(world.level, A.north(), A.east().north(),
                new ItemStack(Items.COBBLESTONE), 64).orElseThrow();

        world.tick(10);
        int slow = LogisticsWorld.count(target, Items.COBBLESTONE);
        // After ten ticks at 1.6 a tick on top of the first 32, about 48 have arrived. The range
        // therefore rules out both an uncapped transfer and a stalled one. At the game's 20 ticks
        // a second, 1.6 a tick is 32 a second.
        assertTrue(slow >= 32 && slow < 64, "32 at once, then 1.6 a tick: " + slow);

        // Three fast cables for two ducts, so one is expected to be left over.
        ItemStack fast = new ItemStack(ServusLogisticsItems.FAST_DATA_CABLE.get(), 3);
        LogisticsWorld.Tester player = world.player();
        world.useOn(player, fast, A, Direction.UP);
        world.useOn(player, fast, A.east(), Direction.UP);
        // Used from below on a duct that is already fast; the asserts expect this slower cable to
        // leave its tier unchanged.
        world.useOn(player, new ItemStack(ServusLogisticsItems.DATA_CABLE.get()), A, Direction.DOWN);
        world.tick(5);

        assertEquals(Delivery.State.DONE, delivery.state());
        assertEquals(1, fast.getCount());
        assertEquals(ServusLogisticsItems.FAST_DATA_CABLE.get().tierId(), a.dataTierId(), "no downgrade");
        assertEquals(ServusLogisticsItems.FAST_DATA_CABLE.get().tierId(), b.dataTierId());
        List<Item> drops = world.drops(A).stream().map(ItemStack::getItem).toList();
        assertEquals(List.of(ServusLogisticsItems.DATA_CABLE.get(), ServusLogisticsItems.DATA_CABLE.get()), drops);
    }

    @Test
    void aTierWithAMistypedStatIsSkippedAndTheOtherTiersStillLoad(@TempDir Path pack) throws IOException {
        Path file = pack.resolve("data/servus_test/data/cable_tiers.json");
        Files.createDirectories(file.getParent());
        // The fast_data_cable stat is text where a number is expected, while the data_cable entry
        // is valid and sets 64 items a second.
        Files.writeString(file, "{\"servus_foundation:fast_data_cable\": {\"items_per_second\": \"fast\"},"
                + " \"servus_foundation:data_cable\": {\"items_per_second\": 64}}");
        try {
            CableTiersManager.INSTANCE.reload(ResourceManager.ofRoots(List.of(pack)));
            UtilityDuctBlockEntity duct = world.duct(A, Line.DATA);
            assertEquals(64, duct.dataTier().itemsPerSecond());
            // The fast tier still reports 128, so the bad entry was dropped without stopping the
            // valid entry from loading.
            assertEquals(128, CableTiersManager.INSTANCE.tier(ServusLogisticsItems.FAST_DATA_CABLE.get().tierId()).itemsPerSecond());
        } finally {
            // Reloading from no roots removes the test pack's tiers again, so later tests see the
            // tiers without it.
            CableTiersManager.INSTANCE.reload(ResourceManager.ofRoots(List.of()));
        }
    }
}
