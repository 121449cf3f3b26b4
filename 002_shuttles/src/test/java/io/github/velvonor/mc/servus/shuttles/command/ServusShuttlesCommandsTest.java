/*
 * Runs the servus_warehouse commands through the server's command dispatcher against a small built
 * warehouse. The op source stores every system message in said and accepts both success and
 * failure output, so tests read the replies in order. info is checked for its summary, site and
 * stock lines, for a position with no storage block, and for refusal at permission level zero.
 * take is checked for removing items from the racks and for reporting when nothing is taken.
 */
package io.github.velvonor.mc.servus.shuttles.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ServusShuttlesCommandsTest {
    private final ShuttlesWorld world = new ShuttlesWorld();
    private final List<String> said = new ArrayList<>();
    /**
     * Replies land in said rather than a chat, so assertions can pick them by position.
     */
    private final CommandSourceStack op = world.level.getServer().createCommandSourceStack()
            .withSource(new CommandSource() {
                @Override public void sendSystemMessage(Component message) { said.add(message.getString()); }
                @Override public boolean acceptsSuccess() { return true; }
                @Override public boolean acceptsFailure() { return true; }
                @Override public boolean shouldInformAdmins() { return false; }
            }).withLevel(world.level);

    /**
     * Returns the command's result number; a parse failure, including a command hidden by
     * permissions, throws CommandSyntaxException.
     */
    private int run(CommandSourceStack source, String command) throws CommandSyntaxException {
        return world.level.getServer().getCommands().getDispatcher().execute(command, source);
    }

    /**
     * Formats a position as three space-separated coordinates for a command argument.
     */
    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    @Test
    void infoPrintsTheNetworkSummarySiteAndStockForOperatorsOnly() throws CommandSyntaxException {
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4))
                .stock(new ItemStack(Items.COBBLESTONE, 30), new ItemStack(Items.BREAD, 5));
        world.tick(20);
        BlockPos controller = warehouse.controllerPos();

        // With two item types stocked, info returns 2; its first line is the network summary, then
        // a Site line, and a stock line reads "  - ... x 30".
        assertEquals(2, run(op, "servus_warehouse info " + at(controller)));
        assertEquals(warehouse.network().summary().getString(), said.getFirst());
        assertTrue(said.get(1).startsWith("Site "), said::toString);
        assertTrue(said.stream().anyMatch(line -> line.startsWith("  - ") && line.endsWith(" x 30")), said::toString);

        // Three blocks above the controller there is no storage block, so info returns 0 and says
        // so.
        assertEquals(0, run(op, "servus_warehouse info " + at(controller.above(3))));
        assertEquals("No storage block at " + controller.above(3).toShortString(), said.getLast());
        // At permission level zero the command is not available, so the dispatcher throws instead
        // of returning a failure.
        CommandSourceStack player = op.withPermission(new LevelBasedPermissionSet(0));
        assertThrows(CommandSyntaxException.class, () -> run(player, "servus_warehouse info " + at(controller)));
    }

    @Test
    void takePullsItemsStraightOutOfStorage() throws CommandSyntaxException {
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4))
                .stock(new ItemStack(Items.COBBLESTONE, 30));
        world.tick(20);

        // take returns the number removed: 12 of 30 leaves 18 in the racks.
        assertEquals(12, run(op, "servus_warehouse take " + at(warehouse.controllerPos()) + " minecraft:cobblestone 12"));
        assertEquals(18, warehouse.rackCount(Items.COBBLESTONE));
        // Asking for an item that is not stocked returns 0 and replies "Nothing taken".
        assertEquals(0, run(op, "servus_warehouse take " + at(warehouse.controllerPos()) + " minecraft:bread 1"));
        assertEquals("Nothing taken", said.getLast());
    }
}
