package io.github.velvonor.mc.servus.foundation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Checks that the data potato prints a block's report only when that block is PotatoInspectable.
 * The test player is an anonymous ServerPlayer whose one-argument sendSystemMessage adds each
 * message to the chat list. The test builds the expected report by calling the fluid tank block's
 * potatoReport directly at the block centre. It then uses the potato on the tank's top face and
 * expects SUCCESS and the same texts, in the same order. Used on stone it expects PASS and no
 * messages.
 */
class DataPotatoItemTest {
    private static final BlockPos TANK = new BlockPos(0, 64, 0);
    private final MachineWorld world = new MachineWorld();
    /**
     * Filled by the player's overridden sendSystemMessage; cleared between the tank case and the
     * stone case.
     */
    private final List<Component> chat = new ArrayList<>();
    private final ServerPlayer player = new ServerPlayer(world.level.getServer(), world.level,
            new GameProfile(UUID.randomUUID(), "tester"), ClientInformation.createDefault()) {
        @Override
        public void sendSystemMessage(Component message) {
            chat.add(message);
        }
    };

    @Test
    void potatoPrintsTheReportOfAnInspectableBlockOnly() {
        world.level.setBlock(TANK, ServusLogisticsBlocks.FLUID_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        ItemStack potato = new ItemStack(ServusFoundationItems.DATA_POTATO.get());
        Vec3 hit = Vec3.atCenterOf(TANK);
        // The cast assumes the fluid tank block implements PotatoInspectable; the report is built
        // at the block centre.
        List<Component> report = ((PotatoInspectable) ServusLogisticsBlocks.FLUID_TANK.get())
                .potatoReport(world.level, TANK, world.level.getBlockState(TANK), hit);

        assertEquals(InteractionResult.SUCCESS, world.useOn(player, potato, TANK, Direction.UP));
        // Without this check, an empty report would make the comparison below pass with no
        // messages sent at all.
        assertFalse(report.isEmpty());
        // The texts are compared through getString, so only the plain text has to match, in order.
        assertEquals(report.stream().map(Component::getString).toList(), chat.stream().map(Component::getString).toList());

        chat.clear();
        // Stone at (1, 64, 0), next to the tank, stands for a block with nothing to inspect.
        world.level.setBlock(TANK.east(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(InteractionResult.PASS, world.useOn(player, potato, TANK.east(), Direction.UP));
        assertEquals(List.of(), chat);
    }
}
