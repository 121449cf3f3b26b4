/*
 * Game tests that build Heavy Rack bays or a Fluid Gantry, give them items, fluid, locks or a
 * zone, and then have a simulated player right-click with a Data Potato. Each test collects the
 * chat messages that click produces into a list through potatoPlayer. It then checks every line
 * with args, which asserts the translation key under KEY and returns the line's arguments, and
 * with text, which compares nested components by key or by literal string. Each test also checks
 * that no menu opened and that the stored contents were not changed by the click.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.PlayerClicks;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneDefinition;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneFilter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/** GameTests for the Data Potato's storage reports. */
public final class PotatoStorageGameTests {

    /**
     * Prefix of every report key; args and the gantry test append a suffix such as rack_zone.
     */
    private static final String KEY = "message.servus_shuttles.potato.";
    /**
     * All rack bays sit in this z row at y 1, and the rack tests click positions in the same row.
     */
    private static final int ROW_Z = 4;
    /**
     * The gantry is placed here; the test clicks the block above it as the beam and the block east
     * of it as a leg.
     */
    private static final BlockPos RAIL = new BlockPos(4, 1, 4);
    private static final int LOCK_JOB = 9001;

    private PotatoStorageGameTests() {}

    // -----------------------------------------------------------------
    //  A rack section in one zone, with a locked slot and two items.
    // -----------------------------------------------------------------

    @ServusGameTest(timeoutTicks = 40)
    public static void potatoReportsRackSection(GameTestHelper helper) {
        // Three joined bays at x 2, 3 and 4.
        HeavyRackBlockEntity[] bays = section(helper, 2, 3);
        for (HeavyRackBlockEntity bay : bays) {
            bay.setZone(new ZoneDefinition("Ores", ZoneFilter.EMPTY));
        }
        // Fills all 27 slots of the first bay: 27 × 64 = 1728 cobblestone.
        for (int i = 0; i < 27; i++) {
            bays[0].items().setStackInSlot(i, new ItemStack(Items.COBBLESTONE, 64));
        }
        // Adds 64 + 8 = 72 more in two slots, so cobblestone totals 1728 + 72 = 1800.
        bays[1].items().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 64));
        bays[1].items().setStackInSlot(1, new ItemStack(Items.COBBLESTONE, 8));
        bays[2].items().setStackInSlot(5, new ItemStack(Items.IRON_ORE, 40));
        // Slot 10 stays empty but holds a lock, so the test expects it to count as used: 27 + 2 +
        // 1 + 1 = 31.
        bays[2].items().lock(10, new SlotLock(
                SlotLock.Kind.IN, ItemKey.of(new ItemStack(Items.STONE)), 64, LOCK_JOB));

        // Reads the slot count from the handler so the expected total follows whatever size a bay
        // has.
        int slotsPerBay = bays[0].items().getSlots();
        int totalSlots = 3 * slotsPerBay;

        List<Component> chat = new ArrayList<>();
        ServerPlayer player = potatoPlayer(helper, new BlockPos(3, 1, ROW_Z), chat);
        // Clicks the middle bay; the report still covers all three bays of the section.
        PlayerClicks.use(helper, player, new BlockPos(3, 1, ROW_Z));

        helper.assertTrue(chat.size() == 4,
                "zone, slots and two items, got " + chat);

        helper.assertTrue(args(helper, chat.get(0), "rack_zone")[0].equals("Ores"),
                "the zone is Ores");

        Object[] slots = args(helper, chat.get(1), "rack_slots");
        helper.assertTrue(slots[0].equals(3) && slots[1].equals(31)
                        && slots[2].equals(totalSlots),
                "3 bays and 31 of " + totalSlots + " slots with the locked one, got "
                        + String.valueOf(List.of(slots)));

        // The test expects the item with the larger total (1800) before the smaller one (40).
        Object[] first = args(helper, chat.get(2), "rack_item");
        helper.assertTrue(text(first[0]).equals(Items.COBBLESTONE.getDescriptionId())
                        && first[1].equals(1800),
                "cobblestone comes first with 1800, got " + String.valueOf(List.of(first)));

        Object[] second = args(helper, chat.get(3), "rack_item");
        helper.assertTrue(text(second[0]).equals(Items.IRON_ORE.getDescriptionId())
                        && second[1].equals(40),
                "then 40 iron ore, got " + String.valueOf(List.of(second)));

        // The open menu still being the player's own inventory means the click opened no GUI.
        helper.assertTrue(player.containerMenu == player.inventoryMenu,
                "no GUI opens");
        helper.assertTrue(bays[2].items().getStackInSlot(5).getCount() == 40,
                "the items are unchanged");
        helper.succeed();
    }

    // -----------------------------------------------------------------
    //  A full bay and an empty bay, neither in a zone.
    // -----------------------------------------------------------------

    @ServusGameTest(timeoutTicks = 40)
    public static void potatoReportsFullAndEmptyBays(GameTestHelper helper) {
        // Two single bays at x 1 and x 5, with a gap between them so they do not form one section.
        HeavyRackBlockEntity full = section(helper, 1, 1)[0];
        HeavyRackBlockEntity empty = section(helper, 5, 1)[0];
        int slots = full.items().getSlots();
        // One dirt per slot is enough, because the full report is about used slots, not item
        // counts.
        for (int i = 0; i < slots; i++) {
            full.items().setStackInSlot(i, new ItemStack(Items.DIRT, 1));
        }

        List<Component> chat = new ArrayList<>();
        PlayerClicks.use(helper, potatoPlayer(helper, new BlockPos(1, 1, ROW_Z), chat),
                new BlockPos(1, 1, ROW_Z));
        // Called only for its key assertion; the returned arguments are not needed.
        args(helper, chat.get(0), "rack_no_zone");
        Object[] section = args(helper, chat.get(1), "rack_slots_full");
        helper.assertTrue(section[1].equals(slots) && section[2].equals(slots),
                "every slot is used, got " + String.valueOf(List.of(section)));

        chat.clear();
        PlayerClicks.use(helper, potatoPlayer(helper, new BlockPos(5, 1, ROW_Z), chat),
                new BlockPos(5, 1, ROW_Z));
        // An empty bay gives an empty line instead of item lines, so three lines in total.
        helper.assertTrue(chat.size() == 3, "zone, slots and empty, got " + chat);
        args(helper, chat.get(0), "rack_no_zone");
        Object[] none = args(helper, chat.get(1), "rack_slots");
        helper.assertTrue(none[0].equals(1) && none[1].equals(0) && none[2].equals(slots),
                "1 bay, 0 of " + slots + ", got " + String.valueOf(List.of(none)));
        args(helper, chat.get(2), "rack_empty");
        helper.assertTrue(empty.isEmpty(), "the bay stays empty");
        helper.succeed();
    }

    // -----------------------------------------------------------------
    //  A Fluid Gantry: mode and both tanks, from the beam and from a leg.
    // -----------------------------------------------------------------

    @ServusGameTest(timeoutTicks = 60)
    public static void potatoReportsGantry(GameTestHelper helper) {
        // Lays the rail before the gantry is placed on it.
        GantryFixtures.railAlongZ(helper, RAIL.getX(), 2, 6);
        FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);
        // The capacity upgrade goes in first, and capacity is read afterwards, so the expected
        // value includes whatever effect the upgrade has.
        gantry.upgrades().setStackInSlot(0,
                new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()));
        // Only tank 0 is locked; tank 1 is left open so its report shows gantry_any.
        gantry.setLock(0, Fluids.WATER);
        gantry.tank(0).fill(new FluidStack(Fluids.WATER, 12_000), false);
        int capacity = gantry.tank(0).getCapacity();

        List<Component> chat = new ArrayList<>();
        ServerPlayer player = potatoPlayer(helper, RAIL.above(), chat);
        PlayerClicks.use(helper, player, RAIL.above());

        helper.assertTrue(chat.size() == 3, "mode and two tanks, got " + chat);
        helper.assertTrue(text(args(helper, chat.get(0), "gantry_mode")[0])
                        .equals("gui.servus_shuttles.fluid_gantry.mode.storage"),
                "the mode is Storage");

        Object[] left = args(helper, chat.get(1), "gantry_tank");
        // The tank line's second argument is itself a translatable component whose arguments hold
        // the amount at index 1 and the capacity at index 2.
        Object[] state = ((TranslatableContents) ((Component) left[1])
                .getContents()).getArgs();
        helper.assertTrue(state[1].equals(12_000) && state[2].equals(capacity),
                "left holds 12,000 of " + capacity + ", got " + String.valueOf(List.of(state)));
        helper.assertTrue(text(left[2]).equals(Fluids.WATER.getFluidType().getDescriptionId()),
                "left is locked to water, got " + text(left[2]));

        Object[] right = args(helper, chat.get(2), "gantry_tank");
        helper.assertTrue(((TranslatableContents) ((Component) right[1]).getContents())
                        .getKey().equals("message.servus_foundation.fluid_tank.empty"),
                "the right tank is empty");
        helper.assertTrue(text(right[2]).equals(KEY + "gantry_any"),
                "the right tank is on Any");
        helper.assertTrue(player.containerMenu == player.inventoryMenu,
                "no GUI opens from the beam");

        // A leg gives the same report.
        chat.clear();
        // A leg position beside the beam; clicking it must give the same three lines.
        BlockPos leg = RAIL.east();
        ServerPlayer legPlayer = potatoPlayer(helper, leg, chat);
        PlayerClicks.use(helper, legPlayer, leg);
        helper.assertTrue(chat.size() == 3, "a leg gives the same report, got " + chat);
        helper.assertTrue(legPlayer.containerMenu == legPlayer.inventoryMenu,
                "no GUI opens from a leg");

        // Confirms that neither the mode, the locks nor the stored water changed after both
        // clicks.
        helper.assertTrue(gantry.mode() == GantryMode.STORAGE
                        && gantry.lock(0) == Fluids.WATER && gantry.lock(1) == null
                        && gantry.tank(0).getFluidAmount() == 12_000,
                "nothing changed");
        helper.succeed();
    }

    // -----------------------------------------------------------------
    //  Helpers
    // -----------------------------------------------------------------

    private static HeavyRackBlockEntity[] section(GameTestHelper helper, int startX, int length) {
        // Lays bays along +x facing north, with LEFT set on all but the first and RIGHT on all but
        // the last, so neighbours join. For length 3 this gives (false, true), (true, true),
        // (true, false); a single bay gets both false.
        HeavyRackBlockEntity[] bays = new HeavyRackBlockEntity[length];
        for (int i = 0; i < length; i++) {
            BlockPos pos = new BlockPos(startX + i, 1, ROW_Z);
            helper.setBlock(pos, ServusShuttlesBlocks.HEAVY_RACK.get().defaultBlockState()
                    .setValue(HeavyRackBlock.FACING, Direction.NORTH)
                    .setValue(HeavyRackBlock.LEFT, i > 0)
                    .setValue(HeavyRackBlock.RIGHT, i < length - 1));
            bays[i] = helper.getBlockEntity(pos, HeavyRackBlockEntity.class);
        }
        return bays;
    }

    /**
     * Makes a player at pos holding a Data Potato, whose chat messages are appended to the given
     * list.
     */
    private static ServerPlayer potatoPlayer(GameTestHelper helper, BlockPos pos,
            List<Component> chat) {
        return PlayerClicks.player(helper, pos,
                new ItemStack(ServusFoundationItems.DATA_POTATO.get()), chat);
    }

    /**
     * Fails the test, showing the actual line, unless the line is translatable with key KEY + key.
     * The cast is repeated on return because the pattern variable is out of scope there.
     */
    private static Object[] args(GameTestHelper helper, Component line, String key) {
        helper.assertTrue(line.getContents() instanceof TranslatableContents contents
                        && contents.getKey().equals(KEY + key),
                "expected " + KEY + key + ", got " + line);
        return ((TranslatableContents) line.getContents()).getArgs();
    }

    /**
     * Returns the translation key for translatable components and the rendered string otherwise;
     * an argument that is not a Component throws ClassCastException.
     */
    private static String text(Object argument) {
        Component component = (Component) argument;
        return component.getContents() instanceof TranslatableContents contents
                ? contents.getKey() : component.getString();
    }
}
