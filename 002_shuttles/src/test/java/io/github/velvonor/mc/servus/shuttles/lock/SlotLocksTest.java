/*
 * Puts 20 bread in the first buffer slot of an inbound station, locks that slot as an outgoing
 * lock for 20 bread, and opens the station menu. It checks that broadcastChanges sends the lock to
 * the client in a SlotLocksPayload. It also checks that neither a pickup click nor a direct
 * extraction can take the bread.
 */
package io.github.velvonor.mc.servus.shuttles.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.menu.InboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class SlotLocksTest {
    @Test
    void lockedSlotIsShownInTheMenuAndClosedToHandsAndTakers() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos at = new BlockPos(4, 1, 4);
        InboundStationBlockEntity station = WarehouseFixtures.inbound(world.helper, at, Direction.NORTH);
        ItemKey bread = ItemKey.of(new ItemStack(Items.BREAD));
        station.buffer().insertItem(0, new ItemStack(Items.BREAD, 20), false);
        station.buffer().lock(0, new SlotLock(SlotLock.Kind.OUT, bread, 20, Integer.MAX_VALUE));
        ShuttlesWorld.TestPlayer player = world.player(at);
        world.use(player, at);
        InboundStationMenu menu = (InboundStationMenu) player.containerMenu;

        // This first call drains the packets sent while the menu opened, so the next call returns
        // only what broadcastChanges sent.
        PacketDistributor.takeSent();
        menu.broadcastChanges();
        SlotLocksPayload shown = PacketDistributor.takeSent().stream().map(PacketDistributor.Sent::payload)
                .filter(SlotLocksPayload.class::isInstance).map(SlotLocksPayload.class::cast).findFirst().orElseThrow();
        assertEquals(menu.containerId, shown.containerId());
        assertEquals(1, shown.entries().size());
        // in() is false because the lock was made with Kind.OUT, and the amount mirrors the lock's
        // 20.
        assertFalse(shown.entries().get(0).in());
        assertEquals(20, shown.entries().get(0).amount());

        // The click uses the menu slot index carried in the payload entry, so it hits the slot the
        // client would mark as locked.
        menu.clicked(shown.entries().get(0).slot(), 0, ContainerInput.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty());
        // A non-simulated extraction of up to 64 returns empty and the count stays 20, so the lock
        // also holds against takers that go straight to the buffer.
        assertTrue(Transfer.extractItem(station.buffer(), 0, 64, false).isEmpty());
        assertEquals(20, station.buffer().getStackInSlot(0).getCount());
    }
}
