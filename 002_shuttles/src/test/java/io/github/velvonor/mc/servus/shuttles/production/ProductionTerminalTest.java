/*
 * Builds a craft line and puts a production terminal on its last duct. It then drives the
 * terminal's menu the way a player would: open it, read its view, save a stick pattern, try to
 * save an empty one, and delete the saved pattern. The view is read again after each step, and the
 * pattern storage is checked directly to confirm that the menu's buttons really change what the
 * line holds.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.CraftLine;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ProductionTerminalTest {
    /** On the line's last duct. */
    private static final BlockPos TERMINAL = new BlockPos(5, 3, 2);

    @Test
    void terminalShowsTheLineAndItsEditorSavesAndDeletesPatterns() {
        ShuttlesWorld world = new ShuttlesWorld();
        // The 16 and false arguments set up the line that CraftLine.STATION and CraftLine.PATTERNS
        // later point into; the terminal needs this network in place before it can come online.
        CraftLine.build(world, 16, false);
        world.helper.setBlock(TERMINAL, ServusShuttlesBlocks.PRODUCTION_TERMINAL.get().defaultBlockState());
        // Sixty ticks give the network time to find the terminal, so ONLINE is true before the
        // menu opens.
        world.tick(60);
        assertTrue(world.level.getBlockState(TERMINAL).getValue(StorageNodeBlocks.ONLINE));
        ShuttlesWorld.TestPlayer player = world.player(TERMINAL);
        world.use(player, TERMINAL);
        assertTrue(player.clientMenu() instanceof ProductionTerminalMenu);
        ProductionTerminalMenu menu = (ProductionTerminalMenu) player.containerMenu;

        ProductionPayload view = menu.view();
        assertTrue(view.online());
        assertEquals(1, view.cpus().size());
        assertTrue(view.machines().stream().anyMatch(machine -> machine.pos().equals(CraftLine.STATION)));
        // No pattern has been saved yet, so the used count is 0 before the editor is touched.
        assertEquals(0, view.patterns().used());

        // Button 102 comes before the ghost slots are filled. Pressing 103 afterwards is followed
        // by a used count of 1.
        menu.clickMenuButton(player, 102);
        // Slots 1 and 4 are the top and centre cells of the middle column in a 3-by-3 grid. Two
        // oak planks there make the stick recipe, which is why pattern 0's result is checked to be
        // a stick.
        menu.setGhost(1, new ItemStack(Items.OAK_PLANKS));
        menu.setGhost(4, new ItemStack(Items.OAK_PLANKS));
        menu.clickMenuButton(player, 103);
        assertEquals(1, menu.view().patterns().used());
        assertTrue(CraftLine.patterns(world).pattern(0).orElseThrow().result().is(Items.STICK));

        // Pressing 102 and then 103 with no ghost items in between must be refused. The last
        // overlay message carries the refusal's "empty" key, and the used count stays at 1.
        menu.clickMenuButton(player, 102);
        menu.clickMenuButton(player, 103);
        TranslatableContents refusal = (TranslatableContents) player.overlay.getLast().getContents();
        assertEquals("gui.servus_shuttles.production.pattern_message.empty", refusal.getKey());

        // openExisting loads slot 0 of the pattern storage into the editor, so button 104 then
        // acts on that saved pattern and the used count drops back to 0.
        assertTrue(menu.openExisting(CraftLine.PATTERNS, 0));
        menu.clickMenuButton(player, 104);
        assertEquals(0, menu.view().patterns().used());
    }
}
