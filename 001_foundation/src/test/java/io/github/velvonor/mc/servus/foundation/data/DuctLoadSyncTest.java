package io.github.velvonor.mc.servus.foundation.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class DuctLoadSyncTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void playersHoldingThePotatoSeeTheLoadOfBusyDuctsNearby() {
        world.chest(A.north()).setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        world.chest(A.east().north());
        world.duct(A, Line.DATA);
        world.duct(A.east(), Line.DATA);
        world.tick(2);
        DataPackets.move(world.level, A.north(), A.east().north(), new ItemStack(Items.COBBLESTONE), 64);
        world.tick(2);
        LogisticsWorld.Tester analyst = world.player();
        LogisticsWorld.Tester other = world.player();
        analyst.setPos(0, 64, 20);
        other.setPos(0, 64, 20);
        analyst.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ServusFoundationItems.DATA_POTATO.get()));
        LogisticsWorld.receive(analyst);

        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(analyst));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(other));
        List<PacketDistributor.Sent> sent = PacketDistributor.takeSent();
        PayloadRegistrar.deliver(sent.get(0).payload(), () -> analyst);

        assertEquals(List.of(analyst), sent.stream().map(PacketDistributor.Sent::player).toList());
        assertTrue(ClientDuctLoads.level(A) > 0 && ClientDuctLoads.level(A.east()) > 0);
        assertEquals(0, ClientDuctLoads.level(A.north()));
    }
}
