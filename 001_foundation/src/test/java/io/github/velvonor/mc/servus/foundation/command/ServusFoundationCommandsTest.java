/*
 * Runs the servus_foundation data move command through the server's command dispatcher, in a test
 * world with one data duct beside a two-block coal generator. Messages sent to the command source
 * collect in said, and lastKey reads the translation key of the newest message. The test checks
 * three cases: a move to an empty target returns 0 with the failed key; a move into the generator
 * returns a positive result with the started key; and a source at permission level 0 cannot run
 * the command at all.
 */
package io.github.velvonor.mc.servus.foundation.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class ServusFoundationCommandsTest {
    private final MachineWorld world = new MachineWorld();
    private final List<Component> said = new ArrayList<>();
    /**
     * Captures every system message. Because both success and failure are accepted, either outcome
     * lands in said.
     */
    private final CommandSource output = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { said.add(message); }
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    private int run(CommandSourceStack source, String command) throws CommandSyntaxException {
        // Returns the command's own int result, and throws CommandSyntaxException when the command
        // cannot be parsed for this source.
        return world.level.getServer().getCommands().getDispatcher().execute(command, source);
    }

    private String lastKey() {
        Component last = said.getLast();
        // The newest message is either translatable itself or carries its translatable part as its
        // first sibling. Any other shape fails with a cast exception.
        Component message = last.getContents() instanceof TranslatableContents ? last : last.getSiblings().getFirst();
        return ((TranslatableContents) message.getContents()).getKey();
    }

    @Test
    void dataMoveStartsADeliveryAlongADataLineAndFailsWithoutOne() throws CommandSyntaxException {
        CommandSourceStack op = world.level.getServer().createCommandSourceStack().withSource(output).withLevel(world.level);
        // A data duct beside a generator, which takes coal through its side.
        BlockPos a = new BlockPos(0, 64, 0);
        world.level.setBlock(a, ServusLogisticsBlocks.UTILITY_DUCT.get().defaultBlockState(), Block.UPDATE_ALL);
        ((UtilityDuctBlockEntity) world.level.getBlockEntity(a)).addLine(Line.DATA);
        CoalGeneratorBlock generator = MachineContent.COAL_GENERATOR.get();
        world.level.setBlock(a.east(), generator.defaultBlockState(), Block.UPDATE_ALL);
        // The generator fills two blocks, so its upper half is placed above the lower one from the
        // state upperOf gives.
        world.level.setBlock(a.east().above(), generator.upperOf(generator.defaultBlockState()), Block.UPDATE_ALL);
        world.level.getServer().tickServer();

        // Nothing stands at 5 64 0, so the move finds no target and returns 0.
        assertEquals(0, run(op, "servus_foundation data move 0 64 0 5 64 0 minecraft:coal 3"));
        assertEquals("commands.servus_foundation.data.move.failed", lastKey());

        // 1 64 0 is the generator's lower half, east of the duct. On failure, the message lists
        // everything said.
        assertTrue(run(op, "servus_foundation data move 0 64 0 1 64 0 minecraft:coal 3") > 0, () -> said.toString());
        assertEquals("commands.servus_foundation.data.move.started", lastKey());

        // At level 0 the dispatcher does not accept the command for this source, so the call
        // throws instead of returning 0.
        CommandSourceStack player = op.withPermission(new LevelBasedPermissionSet(0));
        assertThrows(CommandSyntaxException.class, () -> run(player, "servus_foundation data move 0 64 0 1 64 0 minecraft:coal 3"));
    }
}
