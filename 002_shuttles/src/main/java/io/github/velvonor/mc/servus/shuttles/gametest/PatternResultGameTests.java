/*
 * Game tests check that an encoded pattern's result stack carries the wood taken from the planks
 * in its grid, and that crafts of such results reach the terminal. Two quick tests work on a lone
 * pattern storage: one sets a pattern directly, and one loads a saved tag holding an outdated
 * result. Two long tests build the shuttle line, add extra stock and put a pattern in slot 1 of
 * the line's storage. They then wait until the terminal menu lists the stock, request a craft, and
 * wait for the terminal's output count.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.pattern.StoredPatterns;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalCraftables;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * <p>Encoded pattern results keep the wood their parts are made of.</p>
 */
public final class PatternResultGameTests {
    /** The access block the terminal belongs to. */
    private static final BlockPos ACCESS = new BlockPos(2, 1, 3);

    /** The pattern storage of the line. */
    private static final BlockPos PATTERNS = new BlockPos(4, 3, 2);

    /** A pattern storage on its own, off the line. */
    private static final BlockPos LONE = new BlockPos(10, 1, 10);

    /** Where stock beyond the line's own is added. */
    private static final BlockPos EXTRA = new BlockPos(1, 0, 3);

    /**
     * Recipe id written into rack patterns, paired with the 3x3 grid built in rack().
     */
    private static final Identifier RACK_RECIPE =
            Identifier.fromNamespaceAndPath("servus_shuttles", "heavy_rack");

    /**
     * Recipe id written into the birch pattern storage pattern built in birchStorage().
     */
    private static final Identifier STORAGE_RECIPE =
            Identifier.fromNamespaceAndPath("servus_shuttles", "pattern_storage");

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private PatternResultGameTests() {
    }

    /** A heavy rack pattern of iron and oak planks with the given result. */
    private static EncodedPattern rack(ItemStack result) {
        // Grid layout: iron in the four corners, empty slots in the middle of the top and bottom
        // rows, and oak planks across the middle row, so each rack uses 4 iron and 3 planks.
        ItemStack iron = new ItemStack(Items.IRON_INGOT);
        ItemStack planks = new ItemStack(Items.OAK_PLANKS);
        return new EncodedPattern(RACK_RECIPE,
                List.of(iron, ItemStack.EMPTY, iron,
                        planks, planks, planks,
                        iron, ItemStack.EMPTY, iron),
                result);
    }

    /** A pattern storage pattern made with birch planks and a plain result. */
    private static EncodedPattern birchStorage() {
        // Grid layout: iron, paper, iron on top; redstone, chest, redstone in the middle; three
        // birch planks at the bottom.
        ItemStack iron = new ItemStack(Items.IRON_INGOT);
        ItemStack red = new ItemStack(Items.REDSTONE);
        ItemStack plain = new ItemStack(Items.CHEST);
        ItemStack paper = new ItemStack(Items.PAPER);
        ItemStack planks = new ItemStack(Items.BIRCH_PLANKS);
        // The result passed here carries no material, so the birch check in
        // woodBlockRequestArrives only passes if the storage fills it in.
        return new EncodedPattern(STORAGE_RECIPE,
                List.of(iron, paper, iron,
                        red, plain, red,
                        planks, planks, planks),
                new ItemStack(ServusShuttlesItems.PATTERN_STORAGE.get()));
    }

    /**
     * Places a pattern storage at LONE and returns its block entity, so the quick tests need no
     * line setup.
     */
    private static PatternStorageBlockEntity lone(GameTestHelper helper) {
        StationJobs.patternStorage(helper, LONE);
        return helper.getBlockEntity(LONE, PatternStorageBlockEntity.class);
    }

    private static boolean ready(GameTestHelper helper) {
        // The line counts as ready by the data line at the terminal position for ACCESS; the 2 is
        // passed through unchanged.
        return DataLines.ready(helper, TerminalWiring.terminalPos(ACCESS), 2);
    }

    private static StorageTerminalMenu menu(GameTestHelper helper, Player player) {
        // Used both to read the terminal's stock and to place craft requests.
        return TerminalWiring.menu(helper, player, ACCESS);
    }

    /** Whether the line is ready and the terminal menu's stock lists {@code item}. */
    private static boolean stocked(GameTestHelper helper, Player player, Item item) {
        // Short-circuits, so the menu is only opened once the line reports ready.
        return ready(helper) && menu(helper, player).stock().entries().stream()
                .anyMatch(entry -> entry.stack().is(item));
    }

    /** Adds the stacks as extra stock at {@link #EXTRA}. */
    private static void extra(GameTestHelper helper, List<ItemStack> stacks) {
        // The varargs fixture needs an array; repeated calls add more stock at the same position.
        WarehouseFixtures.stock(helper, EXTRA, stacks.toArray(ItemStack[]::new));
    }

    /**
     * Runs synchronously and succeeds at once, so 20 ticks is ample.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void rackPatternResultHasWood(GameTestHelper helper) {
        PatternStorageBlockEntity storage = lone(helper);
        // The result given has no wood; the assertion below shows that set derives oak from the
        // planks in the grid.
        storage.set(0, rack(new ItemStack(ServusShuttlesItems.HEAVY_RACK.get())));
        ItemStack result = storage.pattern(0).orElseThrow().result();
        // Checks both the item and that the wood component equals the default-namespace oak_planks
        // id.
        helper.assertTrue(result.is(ServusShuttlesItems.HEAVY_RACK.get())
                        && Identifier.withDefaultNamespace("oak_planks")
                        .equals(result.get(ServusShuttlesComponents.RACK_WOOD.get())),
                "the rack pattern result should carry oak wood, got "
                        + result.getComponents());
        helper.succeed();
    }

    /**
     * A pattern saved with an outdated result gets its result refreshed when
     * the storage is loaded.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void oldPatternResultRefreshed(GameTestHelper helper) {
        PatternStorageBlockEntity storage = lone(helper);
        RegistryAccess registries = helper.getLevel().registryAccess();
        // Starting from the storage's own full save keeps every other field valid, so only the
        // Patterns entry differs from a real save.
        CompoundTag tag = storage.saveWithFullMetadata(registries);
        StoredPatterns old = new StoredPatterns(List.of(new StoredPatterns.Entry(0,
                rack(new ItemStack(ServusShuttlesItems.HEAVY_RACK.get())))));
        // Overwrites Patterns with slot 0 holding a rack whose result lacks wood, encoded through
        // a registry-aware NBT context.
        tag.put("Patterns", StoredPatterns.CODEC.encodeStart(
                registries.createSerializationContext(NbtOps.INSTANCE), old).getOrThrow());
        // Load problems are discarded, so the assertion below is the only check that loading
        // worked.
        storage.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));

        ItemStack result = storage.pattern(0).orElseThrow().result();
        // Only the presence of the wood component is checked, not its value.
        helper.assertTrue(result.has(ServusShuttlesComponents.RACK_WOOD.get()),
                "the old pattern should be refreshed to the oak rack");
        helper.succeed();
    }

    /** Two racks requested at the terminal land in its output slots. */
    @ServusGameTest(timeoutTicks = 1600)
    public static void rackRequestArrives(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        // Two racks need 8 iron at 4 per rack; this adds 16 on top of the line's own stock.
        extra(helper, List.of(new ItemStack(Items.IRON_INGOT, 16)));

        PatternStorageBlockEntity patterns =
                helper.getBlockEntity(PATTERNS, PatternStorageBlockEntity.class);
        patterns.set(1, rack(new ItemStack(ServusShuttlesItems.HEAVY_RACK.get())));
        // The key is built from the stored result, so it includes the wood component the storage
        // added.
        ItemKey rack = ItemKey.of(patterns.pattern(1).orElseThrow().result());

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Waits up to 160 ticks for readiness, then up to 1400 for the output, which together stay
        // within the 1600 tick timeout.
        Waits.when(helper, () -> stocked(helper, player, Items.IRON_INGOT), 160,
                () -> "stations, CPU and stock should be ready", () -> {
                    StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, ACCESS);
                    menu(helper, player).craft(rack, 2);
                    // Uses >= so a surplus does not fail the test.
                    Waits.when(helper, () -> terminal.outputCount(ServusShuttlesItems.HEAVY_RACK.get()) >= 2, 1400,
                            () -> "2 racks should land in the output slots, got "
                                    + terminal.outputCount(ServusShuttlesItems.HEAVY_RACK.get()),
                            helper::succeed);
                });
    }

    /**
     * The birch pattern storage result carries birch wood, the craft can be
     * planned, and the requested block lands in the output slots.
     */
    @ServusGameTest(timeoutTicks = 1600)
    public static void woodBlockRequestArrives(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        // One pattern storage uses 2 iron, 1 paper, 2 redstone, 1 chest and 3 birch planks, so
        // these amounts cover a single craft with room to spare.
        extra(helper, List.of(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.PAPER, 4),
                new ItemStack(Items.REDSTONE, 8), new ItemStack(Items.CHEST, 4)));
        extra(helper, List.of(new ItemStack(Items.BIRCH_PLANKS, 16)));

        PatternStorageBlockEntity patterns =
                helper.getBlockEntity(PATTERNS, PatternStorageBlockEntity.class);
        patterns.set(1, birchStorage());
        // Read back from the storage so the test orders exactly the result it holds.
        ItemStack expected = patterns.pattern(1).orElseThrow().result();
        // This result is checked through MaterialContent.MATERIAL rather than the rack's RACK_WOOD
        // component.
        helper.assertTrue(Identifier.withDefaultNamespace("birch_planks")
                        .equals(expected.get(MaterialContent.MATERIAL.get())),
                "the pattern result should carry birch wood, got "
                        + expected.getComponents());

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Iron is not among the awaited items.
        Waits.when(helper, () -> stocked(helper, player, Items.BIRCH_PLANKS)
                        && stocked(helper, player, Items.CHEST)
                        && stocked(helper, player, Items.PAPER)
                        && stocked(helper, player, Items.REDSTONE), 160,
                () -> "stations, CPU and stock should be ready", () -> {
                    StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, ACCESS);
                    // Plans one craft before ordering; an empty refusal and no missing items mean
                    // the plan can run, and the message dumps the whole preview if not.
                    OrderBook.Preview preview = TerminalCraftables.preview(helper.getLevel(),
                            terminal.getBlockPos(), ItemKey.of(expected), 1);
                    helper.assertTrue(preview.refusal().isEmpty() && preview.missing().isEmpty(),
                            "the craft should be possible, refusal '" + preview.refusal()
                                    + "' missing " + preview.missing()
                                    + " from stock " + preview.fromStock()
                                    + " to craft " + preview.toCraft());

                    menu(helper, player).craft(ItemKey.of(expected), 1);
                    // On failure, the message lists the terminal's requests and, for each CPU on
                    // the line, every order's state, reason and missing items.
                    Waits.when(helper,
                            () -> terminal.outputCount(ServusShuttlesItems.PATTERN_STORAGE.get()) >= 1, 1400,
                            () -> "the Pattern Storage should land in the output slots, requests "
                                    + terminal.requests() + " orders "
                                    + CpuOrders.cpus(helper.getLevel(),
                                            StationHandsGameTests.line(helper)).stream()
                                    .map(cpu -> cpu.book().orders().stream()
                                            .map(o -> o.state() + ":" + o.reason()
                                                    + " missing " + o.missing()).toList())
                                    .toList(),
                            helper::succeed);
                });
    }
}
