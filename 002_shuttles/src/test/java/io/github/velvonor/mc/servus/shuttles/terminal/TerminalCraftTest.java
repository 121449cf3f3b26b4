/*
 * Drives a storage terminal's crafting through a test world. Each test builds a craft line, ticks
 * it 40 times and opens the terminal's menu for a player standing at it. Client actions go in as
 * payloads, and preview replies are picked out of the packets PacketDistributor recorded. Results
 * are then read from the preview fields, the terminal's request list and output, the saved
 * patterns and the menu's message.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.CraftLine;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class TerminalCraftTest {
    /**
     * Has count 1 from the ItemStack constructor; the amount asked for travels beside it in each
     * payload, here 8.
     */
    private static final ItemStack STICK = new ItemStack(Items.STICK);
    private static final ItemStack PLANKS = new ItemStack(Items.OAK_PLANKS);

    /**
     * Opens the menu by using the terminal block, then casts whatever menu that left open, so
     * anything other than a storage terminal menu fails with ClassCastException.
     */
    private static StorageTerminalMenu open(ShuttlesWorld world, ShuttlesWorld.TestPlayer player) {
        world.use(player, CraftLine.terminalPos());
        return (StorageTerminalMenu) player.containerMenu;
    }

    /**
     * Sums the counts of every row holding the item, so split rows add up and no match gives 0;
     * each row count is cast to int.
     */
    private static int count(List<StockEntry> rows, Item item) {
        return rows.stream().filter(row -> row.stack().is(item)).mapToInt(row -> (int) row.count()).sum();
    }

    private static CraftPreviewPayload preview(ShuttlesWorld.TestPlayer player, CraftPreviewRequestPayload.Mode mode) {
        // Takes the packets sent earlier and drops them, so the search below sees only what this
        // request produced.
        PacketDistributor.takeSent();
        ShuttlesWorld.send(player, new CraftPreviewRequestPayload(STICK, 8, mode));
        // Takes the first preview packet; if none was sent, orElseThrow fails the test with
        // NoSuchElementException.
        return PacketDistributor.takeSent().stream().map(PacketDistributor.Sent::payload)
                .filter(CraftPreviewPayload.class::isInstance).map(CraftPreviewPayload.class::cast)
                .findFirst().orElseThrow();
    }

    @Test
    void previewPlansTheCraftFromStockAndTheStartedCraftDeliversToTheOutput() {
        ShuttlesWorld world = new ShuttlesWorld();
        CraftLine.build(world, 16, true);
        world.tick(40);
        ShuttlesWorld.TestPlayer player = world.player(CraftLine.terminalPos());
        StorageTerminalMenu menu = open(world, player);
        assertTrue(menu.stock().craftables().stream().anyMatch(stack -> stack.is(Items.STICK)));

        CraftPreviewPayload preview = preview(player, CraftPreviewRequestPayload.Mode.CRAFT);
        assertEquals(8, count(preview.toCraft(), Items.STICK));
        // Eight sticks from four planks fits two runs of the two-planks-to-four-sticks recipe that
        // the grid test saves.
        assertEquals(4, count(preview.fromStock(), Items.OAK_PLANKS));
        assertTrue(preview.startable());

        ShuttlesWorld.send(player, new CraftStartPayload(STICK, 8));
        StorageTerminalBlockEntity terminal = CraftLine.terminal(world);
        assertEquals(1, terminal.requests().size());
        // Starting the craft queues exactly one request and gives it an order CPU at once, before
        // any tick.
        assertTrue(terminal.requests().get(0).orderCpu != null);
        // Gives the craft 1200 ticks to finish before checking that all 8 sticks reached the
        // terminal's output.
        world.tick(1200);
        assertEquals(8, terminal.outputCount(Items.STICK));
    }

    @Test
    void craftWithoutMaterialIsNeitherStartableNorStarted() {
        ShuttlesWorld world = new ShuttlesWorld();
        // Built with 0 where the first test used 16, and planks turn up in the missing list.
        CraftLine.build(world, 0, true);
        world.tick(40);
        ShuttlesWorld.TestPlayer player = world.player(CraftLine.terminalPos());
        open(world, player);

        CraftPreviewPayload preview = preview(player, CraftPreviewRequestPayload.Mode.CRAFT);
        assertTrue(count(preview.missing(), Items.OAK_PLANKS) > 0);
        assertFalse(preview.startable());
        // A start sent despite the refusal must not queue anything.
        ShuttlesWorld.send(player, new CraftStartPayload(STICK, 8));
        assertTrue(CraftLine.terminal(world).requests().isEmpty());
    }

    @Test
    void orderGridSavesItsRecipeAsAPatternOnceAndOrdersItAsAOneOff() {
        ShuttlesWorld world = new ShuttlesWorld();
        CraftLine.build(world, 16, false);
        world.tick(40);
        ShuttlesWorld.TestPlayer player = world.player(CraftLine.terminalPos());
        StorageTerminalMenu menu = open(world, player);
        // Each inner list holds the stacks for the grid cell at its index, so planks land in cells
        // 1 and 4.
        GridFillPayload column = new GridFillPayload(List.of(List.of(), List.of(PLANKS), List.of(), List.of(),
                List.of(PLANKS)));

        ShuttlesWorld.send(player, column);
        assertTrue(menu.gridCells().get(1).is(Items.OAK_PLANKS) && menu.gridCells().get(4).is(Items.OAK_PLANKS));
        ShuttlesWorld.send(player, new OrderSavePayload());
        assertEquals("", menu.stock().message());
        EncodedPattern saved = CraftLine.patterns(world).pattern(0).orElseThrow();
        assertTrue(saved.result().is(Items.STICK) && saved.result().getCount() == 4);
        // Saving the same grid again is refused with the pattern_duplicate message.
        ShuttlesWorld.send(player, new OrderSavePayload());
        assertEquals("pattern_duplicate", menu.stock().message());

        ShuttlesWorld.send(player, new OrderStartPayload(8));
        assertEquals("", menu.stock().message());
        // A one-off order empties every grid cell and queues a single request.
        assertTrue(menu.gridCells().stream().allMatch(ItemStack::isEmpty));
        assertEquals(1, CraftLine.terminal(world).requests().size());
    }
}
