/*
 * Game tests for the crafting CPU multiblock. They cover how boxes of CPU and Buffer blocks form,
 * why some are refused, joining a data line, placing and running work orders, slot queuing,
 * releasing reservations and stock rules. Each test builds blocks through helper classes and then
 * acts: a form click, a terminal request, a direct order, or removing a block. It then checks the
 * FORMED, PART and ACTIVE block state properties and the contents of the order books. Longer flows
 * poll with Waits.when, nesting one wait inside another's continuation where one stage must finish
 * before the next begins.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlock;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBox;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuShape;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.StockRule;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.RuleRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Only static tests and helpers live here, and the private constructor keeps the class from being
 * instantiated.
 */
public final class CraftingCpuGameTests {
    /**
     * Relative position of a second CPU used by twoCpusShareOrders, which also lays data ducts at
     * x 5, y 2, z 3 to 5.
     */
    private static final BlockPos CPU_B = new BlockPos(6, 1, 5);

    private CraftingCpuGameTests() {
    }

    /**
     * Keeps only the formed flag and drops the reason and gap. Tests that check why a box was
     * refused call CpuBuild.form directly.
     */
    private static boolean form(GameTestHelper helper, BlockPos at) {
        return CpuBuild.form(helper, at).formed();
    }

    /**
     * Gives the translation key of the player message for a result. A non-translatable component
     * yields an empty string, so the equals checks against expected keys fail instead of throwing.
     */
    private static String messageKey(CpuBox.Result result) {
        return CpuBlock.message(result).getContents() instanceof TranslatableContents contents
                ? contents.getKey()
                : "";
    }

    /**
     * Linear search that returns the first rule row whose stack is the item, or null when no rule
     * exists. Most callers check for null before reading the state.
     */
    private static RuleRow ruleRow(WarehouseNetwork network, Item item) {
        for (RuleRow row : network.ruleRows()) {
            if (row.stack().is(item)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Flattens the orders of every CPU found on the line into one list. Tests use it to assert
     * that no order was created anywhere, whichever CPU might have taken it.
     */
    private static List<WorkOrder> allOrders(GameTestHelper helper) {
        return CpuOrders.cpus(helper.getLevel(), CpuLine.line(helper)).stream()
                .flatMap(cpu -> cpu.book().orders().stream())
                .toList();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuFormsAndUnforms(GameTestHelper helper) {
        // Builds the 3x3x3 cube at CPU_A. The loop below expects all 27 parts, indexed 0 to 26.
        CpuBuild.cube(helper, CpuLine.CPU_A);

        // Clicking the centre block rather than a corner shows that forming can start from any
        // member of the box.
        helper.assertTrue(form(helper, CpuLine.CPU_A.offset(1, 1, 1)), "clicking the middle block should form the cube");
        // CpuShape.offset maps each part index to its offset inside the cube, and the block at
        // that offset must carry the same PART value once formed.
        for (int part = 0; part < 27; part++) {
            CpuShape.Vec offset = CpuShape.offset(part);
            BlockState state = helper.getBlockState(CpuLine.CPU_A.offset(offset.x(), offset.y(), offset.z()));
            helper.assertTrue(state.getValue(CpuBlock.FORMED) && state.getValue(CpuBlock.PART) == part,
                    "part " + part + " should be formed");
        }
        // master takes a world position, hence absolutePos. The far corner (2,2,2) is the block
        // furthest from CPU_A.
        helper.assertTrue(CpuBlock.master(helper.getLevel(),
                        helper.absolutePos(CpuLine.CPU_A.offset(2, 2, 2))) != null,
                "every block finds its master");

        // Removing a single face block must unform the whole cube. Both CPU_A and the opposite
        // bottom corner (2,0,2) are checked to show the change spreads beyond the neighbours of
        // the hole.
        helper.setBlock(CpuLine.CPU_A.offset(1, 2, 1), Blocks.AIR.defaultBlockState());
        helper.assertTrue(!helper.getBlockState(CpuLine.CPU_A).getValue(CpuBlock.FORMED),
                "the master unforms");
        helper.assertTrue(!helper.getBlockState(CpuLine.CPU_A.offset(2, 0, 2)).getValue(CpuBlock.FORMED),
                "the far corner unforms");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuIncompleteCubeDoesNotForm(GameTestHelper helper) {
        CpuBuild.cube(helper, CpuLine.CPU_A);
        // Removing the centre of one face leaves 26 blocks. The form call starts from the corner,
        // not from the hole.
        helper.setBlock(CpuLine.CPU_A.offset(1, 1, 0), Blocks.AIR.defaultBlockState());

        CpuBox.Result result = CpuBuild.form(helper, CpuLine.CPU_A);
        // The refusal must be GAP, and the unchanged FORMED state below shows a refused form
        // writes no block state.
        helper.assertTrue(!result.formed() && result.reason() == CpuBox.Reason.GAP,
                "26 blocks do not form: " + result);
        helper.assertTrue(!helper.getBlockState(CpuLine.CPU_A).getValue(CpuBlock.FORMED),
                "the corner stays unformed");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void cpuJoinsTheDataLine(GameTestHelper helper) {
        // Sets up the line with its CPU cube. The test then polls because the CPU is not on the
        // line at once.
        CpuLine.setup(helper, true);

        // Waits.when takes a condition, a tick budget of 40, a failure message supplier and a
        // continuation to run once the condition holds. The message lists the LINK data members to
        // show what the line did see.
        Waits.when(helper,
                () -> CpuOrders.cpus(helper.getLevel(), CpuLine.line(helper)).size() == 1,
                40,
                () -> "the CPU should be on the line, members "
                        + CpuLine.line(helper).dataMembers(DataRole.LINK),
                () -> {
                    // Reference equality with the block entity at CPU_A proves the line registered
                    // the cube's master and not some other member.
                    helper.assertTrue(CpuOrders.cpus(helper.getLevel(), CpuLine.line(helper)).get(0)
                                    == CpuLine.cpu(helper, CpuLine.CPU_A),
                            "the CPU found is the cube's master");
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuSmallestBoxForms(GameTestHelper helper) {
        // The count 8 equals the full 2x2x2 volume, and cpuSlotsFromCpuBlocks expects this same
        // box to give 8 slots and no buffer.
        CpuBuild.box(helper, CpuLine.CPU_A, 2, 2, 2, 8);

        // The click is on (1,1,0), not on the lowest corner. The loops below still expect the
        // master at CPU_A, which is part 0.
        CpuBox.Result result = CpuBuild.form(helper, CpuLine.CPU_A.offset(1, 1, 0));
        helper.assertTrue(result.formed(), "a 2x2x2 box forms: " + result);
        helper.assertTrue(messageKey(result).equals("message.servus_shuttles.cpu.formed"),
                "the carrot says formed");
        for (int y = 0; y < 2; y++) {
            for (int z = 0; z < 2; z++) {
                for (int x = 0; x < 2; x++) {
                    helper.assertTrue(helper.getBlockState(CpuLine.CPU_A.offset(x, y, z)).getValue(CpuBlock.FORMED),
                            "every block is formed");
                    // Every one of the 8 blocks must resolve to the same master position, so
                    // lookups from any block agree.
                    helper.assertTrue(CpuLine.cpu(helper, CpuLine.CPU_A.offset(x, y, z)).getBlockPos()
                                    .equals(helper.absolutePos(CpuLine.CPU_A)),
                            "every block finds the master at the lowest corner");
                }
            }
        }
        helper.assertTrue(helper.getBlockState(CpuLine.CPU_A).getValue(CpuBlock.PART) == 0,
                "the corner is part 0");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuBoxWithBuffersForms(GameTestHelper helper) {
        // These four local offsets are the CPU blocks. The predicate below returns true for Buffer
        // positions, which are the other 8 of the 3x2x2 = 12.
        Set<BlockPos> cpus = Set.of(
                new BlockPos(0, 0, 0),
                new BlockPos(2, 1, 1),
                new BlockPos(1, 0, 1),
                new BlockPos(2, 0, 0));
        CpuBuild.box(helper, CpuLine.CPU_A, 3, 2, 2, offset -> !cpus.contains(offset));
        helper.assertTrue(helper.getBlockState(CpuLine.CPU_A.offset(1, 1, 0))
                        .is(ServusShuttlesBlocks.CPU_BUFFER.get()),
                "the clicked block is a Buffer block");

        // The click lands on a Buffer block, so forming does not need a CPU block under the
        // cursor.
        CpuBox.Result result = CpuBuild.form(helper, CpuLine.CPU_A.offset(1, 1, 0));
        helper.assertTrue(result.formed(), "the box forms: " + result);
        CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
        // Worked numbers: 4 CPU blocks give 4 slots and 8 Buffer blocks give 8 stacks of room. So
        // slots count CPU blocks and room counts Buffer blocks.
        helper.assertTrue(cpu.slots() == 4 && cpu.room() == 8
                        && cpu.cpuBlocks() == 4 && cpu.bufferBlocks() == 8,
                "4 slots and 8 stacks, got " + cpu.slots() + " and " + cpu.room());
        helper.assertTrue(helper.getBlockState(CpuLine.CPU_A.offset(1, 1, 0))
                        .is(ServusShuttlesBlocks.CPU_BUFFER.get()),
                "Buffer blocks stay Buffer blocks");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuGapSaysWhere(GameTestHelper helper) {
        CpuBuild.cube(helper, CpuLine.CPU_A);
        // With the centre of a full cube removed, the hole is enclosed and invisible from outside,
        // yet the result must name it.
        helper.setBlock(CpuLine.CPU_A.offset(1, 1, 1), Blocks.AIR.defaultBlockState());

        CpuBox.Result result = CpuBuild.form(helper, CpuLine.CPU_A);
        BlockPos middle = helper.absolutePos(CpuLine.CPU_A.offset(1, 1, 1));
        // The gap is reported in world coordinates, which is why the expected value is built from
        // absolutePos.
        helper.assertTrue(!result.formed()
                        && result.reason() == CpuBox.Reason.GAP
                        && result.gap().equals(new CpuShape.Vec(middle.getX(), middle.getY(), middle.getZ())),
                "a gap at the middle: " + result);
        helper.assertTrue(messageKey(result).equals("message.servus_shuttles.cpu.gap"),
                "the carrot names the gap");
        helper.assertTrue(!helper.getBlockState(CpuLine.CPU_A).getValue(CpuBlock.FORMED),
                "nothing forms");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuLShapeIsNoBox(GameTestHelper helper) {
        // Starts from a full 3x2x2 box of CPU blocks. Both top blocks at x 2 are then removed,
        // leaving an L in profile.
        CpuBuild.box(helper, CpuLine.CPU_A, 3, 2, 2, 12);
        helper.setBlock(CpuLine.CPU_A.offset(2, 1, 0), Blocks.AIR.defaultBlockState());
        helper.setBlock(CpuLine.CPU_A.offset(2, 1, 1), Blocks.AIR.defaultBlockState());

        CpuBox.Result result = CpuBuild.form(helper, CpuLine.CPU_A);
        // Unlike the enclosed hole in cpuGapSaysWhere, this missing column yields NOT_A_BOX rather
        // than GAP.
        helper.assertTrue(result.reason() == CpuBox.Reason.NOT_A_BOX, "not a box: " + result);
        helper.assertTrue(messageKey(result).equals("message.servus_shuttles.cpu.not_a_box"),
                "the carrot says not a box");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuFlatIsTooSmall(GameTestHelper helper) {
        // A 2x1x2 slab of 4 CPU blocks. Set beside cpuSmallestBoxForms, a box one block tall is
        // refused while 2x2x2 forms.
        CpuBuild.box(helper, CpuLine.CPU_A, 2, 1, 2, 4);

        CpuBox.Result result = CpuBuild.form(helper, CpuLine.CPU_A);
        helper.assertTrue(result.reason() == CpuBox.Reason.TOO_SMALL, "too small: " + result);
        helper.assertTrue(messageKey(result).equals("message.servus_shuttles.cpu.too_small"),
                "the carrot says too small");
        helper.assertTrue(!helper.getBlockState(CpuLine.CPU_A).getValue(CpuBlock.FORMED),
                "nothing forms");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuBufferOnlyRefused(GameTestHelper helper) {
        // With the count at 0 the 2x2x2 box is all Buffer blocks. That is refused even though its
        // size would form.
        CpuBuild.box(helper, CpuLine.CPU_A, 2, 2, 2, 0);

        CpuBox.Result result = CpuBuild.form(helper, CpuLine.CPU_A);
        helper.assertTrue(result.reason() == CpuBox.Reason.NO_CPU_BLOCK, "no CPU block: " + result);
        helper.assertTrue(messageKey(result).equals("message.servus_shuttles.cpu.no_cpu_block"),
                "the carrot says no CPU block");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuBoxBesideFormedFormsAlone(GameTestHelper helper) {
        // The first box is formed before the second exists, and that order is what keeps them
        // apart. cpuTwoUnformedBoxesFormOne shows that the same blocks left unformed merge
        // instead.
        CpuBuild.box(helper, CpuLine.CPU_A, 2, 2, 2, 8);
        CpuBlockEntity first = CpuBuild.formed(helper, CpuLine.CPU_A);

        // The second box starts two blocks along x, so its faces touch the first box directly.
        BlockPos second = CpuLine.CPU_A.offset(2, 0, 0);
        CpuBuild.box(helper, second, 2, 2, 2, 8);
        CpuBlockEntity other = CpuBuild.formed(helper, second);

        // Each CPU counts only its own 8 CPU blocks, not 16, showing the formed neighbour was not
        // absorbed.
        helper.assertTrue(first != other && first.slots() == 8 && other.slots() == 8,
                "two CPUs with 8 slots each");
        helper.assertTrue(CpuLine.cpu(helper, CpuLine.CPU_A.offset(1, 1, 1)) == first
                        && CpuLine.cpu(helper, second.offset(1, 1, 1)) == other,
                "each block keeps its own CPU");

        // Breaking the centre of the second box unforms only that box. A block of the first,
        // (1,0,0), stays formed.
        helper.setBlock(second.offset(1, 1, 1), Blocks.AIR.defaultBlockState());
        helper.assertTrue(helper.getBlockState(CpuLine.CPU_A.offset(1, 0, 0)).getValue(CpuBlock.FORMED),
                "breaking the second leaves the first formed");
        helper.assertTrue(!helper.getBlockState(second).getValue(CpuBlock.FORMED), "the second unforms");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuTwoUnformedBoxesFormOne(GameTestHelper helper) {
        CpuBuild.box(helper, CpuLine.CPU_A, 2, 2, 2, 8);
        CpuBuild.box(helper, CpuLine.CPU_A.offset(2, 0, 0), 2, 2, 2, 8);

        // Clicking a block of the second box finds the combined 4x2x2 region because neither box
        // is formed yet.
        CpuBox.Result result = CpuBuild.form(helper, CpuLine.CPU_A.offset(3, 1, 1));
        helper.assertTrue(result.formed() && result.box().size().equals(new CpuShape.Vec(4, 2, 2)),
                "one 4x2x2 box: " + result);
        CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A.offset(3, 1, 1));
        // The master sits at the lowest corner of the merged box, CPU_A. Its 16 slots come from 8
        // plus 8 CPU blocks.
        helper.assertTrue(cpu.getBlockPos().equals(helper.absolutePos(CpuLine.CPU_A)) && cpu.slots() == 16,
                "one CPU with 16 slots, got " + cpu.slots());
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void cpuBufferBlockJoinsTheLine(GameTestHelper helper) {
        // Sets up the line without a CPU so that the box below, with its Buffer layer, is the only
        // one.
        CpuLine.setup(helper, false);
        // The predicate marks the whole top layer, y 1, as Buffer blocks, which leaves the bottom
        // four as CPU blocks.
        CpuBuild.box(helper, CpuLine.CPU_A, 2, 2, 2, offset -> offset.equals(new BlockPos(0, 1, 1))
                || offset.getY() == 1);
        // Confirms that the position beside the duct holds a Buffer block, so the CPU can only
        // reach the line through one.
        helper.assertTrue(helper.getBlockState(new BlockPos(6, 2, 2))
                        .is(ServusShuttlesBlocks.CPU_BUFFER.get()),
                "a Buffer block faces the duct");
        CpuBuild.formed(helper, CpuLine.CPU_A);

        Waits.when(helper,
                () -> CpuOrders.cpus(helper.getLevel(), CpuLine.line(helper)).size() == 1,
                40,
                () -> "the CPU should be on the line",
                () -> {
                    // Places the order through the line rather than a known CPU book. The result
                    // must name CPU_A as the CPU that took it, and refusal supplies the reason on
                    // failure.
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), CpuLine.line(helper),
                            CpuLine.STICK, 8, 0);
                    helper.assertTrue(placed.made()
                                    && placed.cpu().equals(helper.absolutePos(CpuLine.CPU_A)),
                            "the CPU takes the order: " + placed.refusal());
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuSlotsFromCpuBlocks(GameTestHelper helper) {
        CpuBuild.box(helper, CpuLine.CPU_A, 2, 2, 2, 8);
        CpuBlockEntity cpu = CpuBuild.formed(helper, CpuLine.CPU_A);
        // All 8 blocks are CPU blocks here, so room is 0. That matches one slot per CPU block and
        // one stack per Buffer block.
        helper.assertTrue(cpu.slots() == 8 && cpu.room() == 0,
                "8 slots and no buffer, got " + cpu.slots() + " and " + cpu.room());
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 1000)
    public static void cpuOrderCraftsShortfallOverTheLine(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        // 10 planks and no sticks in stock, so 8 sticks must be crafted.
        HeavyRackBlockEntity planks = CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 10);

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Acts after 10 ticks. cpuJoinsTheDataLine shows the CPU appears on the line only after
        // ticks pass.
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            // Builds a terminal menu for the mock player so that the request takes the same path a
            // player's would.
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(CpuLine.STICK, 8);
            // An empty stock message means the request was accepted, as opposed to refusal keys
            // such as "out_of_stock".
            helper.assertTrue(menu.stock().message().isEmpty(),
                    "the request should be accepted, got " + menu.stock().message());

            CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
            List<WorkOrder> orders = cpu.book().orders();
            // Worked numbers: 8 sticks in 2 batches means 4 sticks per batch. The 4 reserved
            // planks below mean 2 planks per batch.
            helper.assertTrue(orders.size() == 1 && orders.get(0).amount() == 8
                            && orders.get(0).steps().size() == 1
                            && orders.get(0).steps().get(0).batches() == 2,
                    "one order with one sticks step of two batches, got " + orders);
            // The step's producer is the station's world position, so the order was planned onto
            // that crafter.
            helper.assertTrue(orders.get(0).steps().get(0).producer().equals(helper.absolutePos(CpuLine.STATION)),
                    "the step runs on the station");
            helper.assertTrue(orders.get(0).reserved().getOrDefault(CpuLine.PLANKS, 0) == 4,
                    "four planks should be reserved");
            List<RequestRow> rows = menu.stock().requests();
            // The terminal's request row follows the order and must read PRODUCING right after
            // planning.
            helper.assertTrue(rows.size() == 1 && rows.get(0).state().equals("PRODUCING"),
                    "the request should be producing, got " + rows);

            // Waits up to 900 ticks for 8 sticks at the terminal output and no open order, within
            // the 1000-tick timeout. The failure message dumps each step's state and reason.
            Waits.when(helper,
                    () -> terminal.outputCount(Items.STICK) == 8
                            && cpu.book().orders().stream().noneMatch(WorkOrder::open),
                    900,
                    () -> "eight sticks should reach the terminal, had "
                            + terminal.outputCount(Items.STICK)
                            + " orders " + cpu.book().orders()
                            + " steps " + cpu.book().orders().get(0).steps().stream()
                            .map(st -> st.state() + "/" + st.reason()).toList(),
                    () -> {
                        // 10 planks minus the 4 reserved leaves 6, so only the planned amount was
                        // used.
                        helper.assertTrue(WarehouseFixtures.count(planks, Items.OAK_PLANKS) == 6,
                                "four planks should have been used, rack has "
                                        + WarehouseFixtures.count(planks, Items.OAK_PLANKS));
                        helper.assertTrue(cpu.book().orders().stream().noneMatch(WorkOrder::open),
                                "the order should be done: " + cpu.book().orders());
                        helper.succeed();
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void orderWithoutProducerIsRefused(GameTestHelper helper) {
        // No bread is stocked and nothing on the line produces bread.
        CpuLine.setup(helper, true);

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(ItemKey.of(new ItemStack(Items.BREAD)), 5);

            // Through the terminal, bread fails with "out_of_stock" and creates neither an order
            // nor a request row.
            helper.assertTrue(menu.stock().message().equals("out_of_stock"),
                    "bread cannot be made: " + menu.stock().message());
            helper.assertTrue(allOrders(helper).isEmpty() && menu.stock().requests().isEmpty(),
                    "no order and no request");

            // The same item ordered straight from the warehouse network fails with the more
            // specific "no_producer" key.
            helper.assertTrue(CpuLine.warehouse(helper)
                            .order(ItemKey.of(new ItemStack(Items.BREAD)), 5)
                            .equals("no_producer"),
                    "a manual bread order says no producer");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 1400)
    public static void twoLevelOrderRunsLeavesFirst(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        // Pattern slot 1 gets a planks job, giving the line a second recipe level under sticks.
        PatternStorageBlockEntity patterns = helper.getBlockEntity(CpuLine.PATTERNS,
                PatternStorageBlockEntity.class);
        patterns.set(1, StationJobs.planks());
        // Only 2 logs and no planks are stocked, so the planks for the sticks must be crafted
        // first.
        HeavyRackBlockEntity logs = CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_LOG, 2);

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(CpuLine.STICK, 8);
            helper.assertTrue(menu.stock().message().isEmpty(),
                    "the request should be accepted, got " + menu.stock().message());

            CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
            List<WorkOrder> orders = cpu.book().orders();
            helper.assertTrue(orders.size() == 1 && orders.get(0).steps().size() == 2,
                    "one order with two steps, got " + orders);
            List<OrderStep> steps = orders.get(0).steps();
            // Steps are ordered leaves first. Worked numbers: 2 stick batches need 4 planks and 1
            // planks batch gives them. Only that batch's single log is reserved.
            helper.assertTrue(steps.get(0).output().is(Items.OAK_PLANKS)
                            && steps.get(0).batches() == 1,
                    "planks first, one batch: " + steps.get(0).output());
            helper.assertTrue(steps.get(1).output().is(Items.STICK)
                            && steps.get(1).batches() == 2,
                    "sticks second, two batches: " + steps.get(1).output());
            helper.assertTrue(orders.get(0).reserved().getOrDefault(ItemKey.of(new ItemStack(Items.OAK_LOG)), 0) == 1,
                    "one log should be reserved");

            // Waits up to 1300 ticks, within the 1400-tick timeout. Both steps must run in
            // sequence before the sticks arrive.
            Waits.when(helper,
                    () -> terminal.outputCount(Items.STICK) == 8,
                    1300,
                    () -> "eight sticks should reach the terminal, had "
                            + terminal.outputCount(Items.STICK) + " steps "
                            + cpu.book().orders().get(0).steps().stream()
                            .map(st -> st.state() + "/" + st.reason()).toList(),
                    () -> {
                        // 2 logs minus the 1 reserved leaves 1.
                        helper.assertTrue(WarehouseFixtures.count(logs, Items.OAK_LOG) == 1,
                                "one log should be left, rack has " + WarehouseFixtures.count(logs, Items.OAK_LOG));
                        helper.succeed();
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void cancelReleasesReservation(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        // 4 planks is exactly enough for one order of 8 sticks, so the second order must come up
        // short.
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 4);

        helper.runAfterDelay(10, () -> {
            OrderBook book = CpuLine.cpu(helper, CpuLine.CPU_A).book();
            // Orders go straight into the CPU's book, bypassing the terminal and the line, so both
            // land on the same CPU.
            OrderBook.Created first = book.create(CpuLine.STICK, 8, 0);
            OrderBook.Created second = book.create(CpuLine.STICK, 8, 0);
            helper.assertTrue(first.made() && second.made(), "both orders should be created");
            helper.assertTrue(first.order().reserved().getOrDefault(CpuLine.PLANKS, 0) == 4,
                    "the first order reserves the four planks");
            // The second order is still made but is BLOCKED, with a reason starting with
            // "missing".
            helper.assertTrue(second.order().state() == WorkOrder.State.BLOCKED
                            && second.order().reason().startsWith("missing"),
                    "the second order finds no planks: "
                            + second.order().state() + " " + second.order().reason());

            // cancel returns whether an order with that id was cancelled.
            helper.assertTrue(book.cancel(first.order().id()), "the first order can be cancelled");
            // The total reads 0 right after the cancel, so the blocked second order does not claim
            // the freed planks within the cancel call.
            helper.assertTrue(book.reservedTotal().getOrDefault(CpuLine.PLANKS, 0) == 0,
                    "cancelling frees the planks");
            helper.assertTrue(first.order().state() == WorkOrder.State.CANCELLED,
                    "the first order is cancelled");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void cpuSlotsQueueThirdOrder(GameTestHelper helper) {
        CpuLine.setup(helper, false);
        // formSlotted builds a formed CPU. The assertion below expects 2 slots, and the summary
        // reports 6 buffer stacks.
        CpuBuild.formSlotted(helper, CpuLine.CPU_A);

        helper.runAfterDelay(10, () -> {
            CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
            helper.assertTrue(cpu.slots() == 2, "two slots from two CPU blocks, got " + cpu.slots());
            // Three orders for two slots. Each must land on this CPU, since it is the only one on
            // the line.
            for (int i = 0; i < 3; i++) {
                CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), CpuLine.line(helper),
                        CpuLine.STICK, 8, 0);
                helper.assertTrue(placed.made() && placed.cpu().equals(cpu.getBlockPos()),
                        "order " + i + " should land on the CPU: " + placed.refusal());
            }

            List<WorkOrder> orders = cpu.book().orders();
            // Index order in the book is taken as age: the first two hold the slots and the third
            // is WAITING with the reason "waiting for CPU".
            helper.assertTrue(orders.get(0).state() != WorkOrder.State.WAITING
                            && orders.get(1).state() != WorkOrder.State.WAITING,
                    "the two oldest take the slots: " + orders.get(0).state() + " " + orders.get(1).state());
            helper.assertTrue(orders.get(2).state() == WorkOrder.State.WAITING
                            && orders.get(2).reason().equals("waiting for CPU"),
                    "the third waits for the CPU: " + orders.get(2).state());

            Component summary = cpu.summary();
            // The summary arguments read, per the failure message: 2 slots used, 2 slots total, 1
            // order waiting, 0 buffer stacks used and 6 buffer stacks total.
            helper.assertTrue(summary.getContents() instanceof TranslatableContents contents
                            && Arrays.equals(contents.getArgs(), new Object[] {2, 2, 1, 0, 6}),
                    "summary should say 2 of 2 in use, 1 waiting and 0 of 6 buffer stacks, got "
                            + summary.getString());
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void twoCpusShareOrders(GameTestHelper helper) {
        CpuLine.setup(helper, false);
        CpuBuild.formSlotted(helper, CpuLine.CPU_A);
        CpuBuild.formSlotted(helper, CPU_B);
        // Three data ducts join CPU_B to the line, so both CPUs are found there.
        TerminalWiring.dataDuct(helper, new BlockPos(5, 2, 3));
        TerminalWiring.dataDuct(helper, new BlockPos(5, 2, 4));
        TerminalWiring.dataDuct(helper, new BlockPos(5, 2, 5));

        Waits.when(helper,
                () -> CpuOrders.cpus(helper.getLevel(), CpuLine.line(helper)).size() == 2,
                40,
                () -> "both CPUs should be on the line",
                () -> {
                    // Four orders for two CPUs of two slots each. Spreading them two per CPU fills
                    // every slot without any waiting.
                    for (int i = 0; i < 4; i++) {
                        helper.assertTrue(CpuOrders.create(helper.getLevel(), CpuLine.line(helper),
                                CpuLine.STICK, 8, 0).made(), "order " + i + " should be made");
                    }
                    CpuBlockEntity a = CpuLine.cpu(helper, CpuLine.CPU_A);
                    CpuBlockEntity b = CpuLine.cpu(helper, CPU_B);
                    helper.assertTrue(a.book().openCount() == 2 && b.book().openCount() == 2,
                            "two orders each, got " + a.book().openCount() + " and " + b.book().openCount());
                    helper.assertTrue(allOrders(helper).stream()
                                    .noneMatch(order -> order.state() == WorkOrder.State.WAITING),
                            "no order waits");
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void cpuUnformCancelsOrders(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 4);

        helper.runAfterDelay(10, () -> {
            CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
            // The order reserves all 4 stocked planks before the cube is broken.
            OrderBook.Created created = cpu.book().create(CpuLine.STICK, 8, 0);
            helper.assertTrue(created.made()
                            && cpu.book().reservedTotal().getOrDefault(CpuLine.PLANKS, 0) == 4,
                    "the order reserves four planks");

            // Breaking the far corner unforms the cube. Cancelling and releasing happen in that
            // same call, since the checks below run without waiting.
            helper.setBlock(CpuLine.CPU_A.offset(2, 2, 2), Blocks.AIR.defaultBlockState());
            helper.assertTrue(created.order().state() == WorkOrder.State.CANCELLED,
                    "the order is cancelled: " + created.order().state());
            helper.assertTrue(cpu.book().reservedTotal().isEmpty(), "reservations are released");
            helper.assertTrue(!helper.getBlockState(CpuLine.CPU_A).getValue(CpuBlock.FORMED),
                    "the cube is unformed");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void noCpuCapsRequestAtStock(GameTestHelper helper) {
        // No CPU is on this line, so nothing can be crafted even though 10 planks are stocked.
        CpuLine.setup(helper, false);
        CpuLine.stock(helper, CpuLine.RACK_B, Items.STICK, 3);
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 10);

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(CpuLine.STICK, 8);

            helper.assertTrue(menu.stock().message().isEmpty(),
                    "the request for the three sticks in stock is accepted: " + menu.stock().message());
            // Without a CPU, the request for 8 is cut to the 3 sticks in stock instead of being
            // refused.
            helper.assertTrue(menu.stock().requests().size() == 1
                            && menu.stock().requests().get(0).requested() == 3,
                    "the request is capped at three, got " + menu.stock().requests());

            // The request row disappears once the 3 capped sticks are delivered.
            Waits.when(helper,
                    () -> terminal.outputCount(Items.STICK) == 3
                            && menu.stock().requests().isEmpty(),
                    300,
                    () -> "three sticks delivered and the request done, had "
                            + terminal.outputCount(Items.STICK)
                            + " " + menu.stock().requests(),
                    helper::succeed);
        });
    }

    @ServusGameTest(timeoutTicks = 1200)
    public static void stockRuleOrdersThroughCpu(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 10);
        CpuLine.stock(helper, CpuLine.RACK_B, Items.STICK, 2);

        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = CpuLine.warehouse(helper);
            // Sets a minimum of 8 and a maximum of 16, as StockRule's min and max show in
            // stockRulesPersist.
            network.setStockRule(CpuLine.STICK, 8, 16);

            Waits.when(helper,
                    () -> !CpuLine.cpu(helper, CpuLine.CPU_A).book().orders().isEmpty(),
                    60,
                    () -> "the rule should order",
                    () -> {
                        List<WorkOrder> orders = CpuLine.cpu(helper, CpuLine.CPU_A).book().orders();
                        // Worked numbers: 2 sticks in stock is below the minimum of 8, so the rule
                        // orders up to the maximum, 16 - 2 = 14. RULE_ORIGIN marks the order as
                        // coming from a rule, not a request.
                        helper.assertTrue(orders.size() == 1 && orders.get(0).amount() == 14
                                        && orders.get(0).requestId() == OrderBook.RULE_ORIGIN,
                                "the rule should order 14 sticks, got " + orders);
                        RuleRow row = ruleRow(network, Items.STICK);
                        helper.assertTrue(row != null && row.state().equals("ordering"),
                                "the rule should read ordering: " + row);

                        // After the order, the index must count at least 16 sticks and the rule
                        // row must read "ok".
                        Waits.when(helper,
                                () -> network.index().count(CpuLine.STICK) >= 16
                                        && "ok".equals(ruleRow(network, Items.STICK).state()),
                                1100,
                                () -> "at least 16 sticks and ok expected, have "
                                        + network.index().count(CpuLine.STICK)
                                        + " " + ruleRow(network, Items.STICK),
                                helper::succeed);
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void stockRuleIgnoresWhenEnough(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        // 10 sticks is above the minimum of 8 but below the maximum of 16, so this checks that
        // only falling below the minimum triggers an order.
        CpuLine.stock(helper, CpuLine.RACK_B, Items.STICK, 10);

        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = CpuLine.warehouse(helper);
            network.setStockRule(CpuLine.STICK, 8, 16);

            // Waits a fixed 150 ticks and then expects still no order. It does not poll for a
            // condition.
            helper.runAfterDelay(150, () -> {
                helper.assertTrue(allOrders(helper).isEmpty(), "no order should be created");
                RuleRow row = ruleRow(network, Items.STICK);
                helper.assertTrue(row != null && row.state().equals("ok"),
                        "the rule should read ok: " + row);
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void stockRuleWithoutProducerShowsReason(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = CpuLine.warehouse(helper);
            // Bread has no producer, so the rule cannot order anything.
            network.setStockRule(ItemKey.of(new ItemStack(Items.BREAD)), 8, 16);

            helper.runAfterDelay(150, () -> {
                helper.assertTrue(allOrders(helper).isEmpty(), "no order should be created");
                RuleRow row = ruleRow(network, Items.BREAD);
                helper.assertTrue(row != null && row.state().equals("no_producer"),
                        "the rule should read no producer: " + row);
                // removeStockRule returns whether a rule was removed, and the rule list is then
                // empty.
                helper.assertTrue(network.removeStockRule(ItemKey.of(new ItemStack(Items.BREAD))),
                        "the rule can be removed");
                helper.assertTrue(network.ruleRows().isEmpty(), "no rules left");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void stockRuleWithoutCpu(GameTestHelper helper) {
        // No CPU is set up. Planks could supply sticks, but the rule row must report "no_cpu".
        CpuLine.setup(helper, false);
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 10);
        CpuLine.stock(helper, CpuLine.RACK_B, Items.STICK, 2);

        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = CpuLine.warehouse(helper);
            network.setStockRule(CpuLine.STICK, 8, 16);

            Waits.when(helper,
                    () -> {
                        RuleRow row = ruleRow(network, Items.STICK);
                        return row != null && row.state().equals("no_cpu");
                    },
                    200,
                    () -> "the rule should read no CPU: " + ruleRow(network, Items.STICK),
                    helper::succeed);
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void stockRulesPersist(GameTestHelper helper) {
        // Works on the controller alone, with no line or CPU built.
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper,
                CpuLine.CONTROLLER);
        controller.rules().set(new StockRule(CpuLine.STICK, 8, 16));

        // Saves the controller and loads the tag into a fresh entity at the same position and
        // state, so the rule must come back from the tag alone.
        CompoundTag tag = controller.saveWithoutMetadata(helper.getLevel().registryAccess());
        WarehouseControllerBlockEntity copy = new WarehouseControllerBlockEntity(
                helper.absolutePos(CpuLine.CONTROLLER),
                controller.getBlockState());
        // The DISCARDING reporter drops any load problems, so the test checks the loaded rule's
        // values rather than relying on errors.
        copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(), tag));

        StockRule rule = copy.rules().get(CpuLine.STICK);
        helper.assertTrue(rule != null && rule.min() == 8 && rule.max() == 16,
                "the rule should survive save and load: " + rule);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void cpuSummaryWithAnyItem(GameTestHelper helper) {
        BlockPos at = new BlockPos(3, 1, 3);
        // A single CPU block that is never formed.
        helper.setBlock(at, ServusShuttlesBlocks.CRAFTING_CPU.get().defaultBlockState());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos pos = helper.absolutePos(at);
        // A hit on the top face at the block's centre, reused for all three item uses.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        ItemStack cobble = new ItemStack(Items.COBBLESTONE);
        player.setItemInHand(InteractionHand.MAIN_HAND, cobble);
        // TRY_WITH_EMPTY_HAND makes the game fall through to the block's empty-hand use, so an
        // ordinary item still opens the summary.
        InteractionResult withBlock = helper.getBlockState(at).useItemOn(cobble, helper.getLevel(), player,
                InteractionHand.MAIN_HAND, hit);
        helper.assertTrue(withBlock == InteractionResult.TRY_WITH_EMPTY_HAND,
                "cobblestone should reach the summary, got " + withBlock);

        ItemStack carrot = new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, carrot);
        // PASS lets the carrot run its own use instead of the summary.
        InteractionResult withCarrot = helper.getBlockState(at).useItemOn(carrot, helper.getLevel(), player,
                InteractionHand.MAIN_HAND, hit);
        helper.assertTrue(withCarrot == InteractionResult.PASS,
                "the carrot should keep its own use, got " + withCarrot);

        ItemStack buffer = new ItemStack(ServusShuttlesBlocks.CPU_BUFFER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, buffer);
        // PASS lets the Buffer block item place itself against the CPU block.
        InteractionResult withBuffer = helper.getBlockState(at).useItemOn(buffer, helper.getLevel(), player,
                InteractionHand.MAIN_HAND, hit);
        helper.assertTrue(withBuffer == InteractionResult.PASS,
                "a Buffer block should place against a CPU block, got " + withBuffer);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void cpuPartsFollowForming(GameTestHelper helper) {
        // A 3x2x2 box where the count 12 fills every position. Its parts are checked against
        // CpuBox.part rather than fixed indexes.
        CpuBuild.box(helper, CpuLine.CPU_A, 3, 2, 2, 12);
        helper.assertTrue(form(helper, CpuLine.CPU_A), "the box should form");
        CpuShape.Vec size = new CpuShape.Vec(3, 2, 2);
        for (int y = 0; y < 2; y++) {
            for (int z = 0; z < 2; z++) {
                for (int x = 0; x < 3; x++) {
                    // Each expected part comes from the block's local offset and the box size, so
                    // non-cubic boxes get parts too.
                    int part = CpuBox.part(new CpuShape.Vec(x, y, z), size);
                    BlockState state = helper.getBlockState(CpuLine.CPU_A.offset(x, y, z));
                    helper.assertTrue(state.getValue(CpuBlock.FORMED) && state.getValue(CpuBlock.PART) == part,
                            "block " + x + "," + y + "," + z + " should be place " + part + ", got " + state);
                }
            }
        }
        // The expected part for (1,1,1) comes from CpuShape.part rather than a literal. The
        // failure message describes that block as middle on x only.
        helper.assertTrue(helper.getBlockState(CpuLine.CPU_A.offset(1, 1, 1)).getValue(CpuBlock.PART)
                        == CpuShape.part(1, 2, 2),
                "the middle of the top back edge is middle on x only");

        // Removing a block unforms the box. A remaining corner must reset to PART 0 with ACTIVE
        // off.
        helper.setBlock(CpuLine.CPU_A.offset(1, 1, 1), Blocks.AIR.defaultBlockState());
        BlockState corner = helper.getBlockState(CpuLine.CPU_A.offset(2, 1, 1));
        helper.assertTrue(!corner.getValue(CpuBlock.FORMED)
                        && corner.getValue(CpuBlock.PART) == 0
                        && !corner.getValue(CpuBlock.ACTIVE),
                "an unformed block shows the casing, got " + corner);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void cpuLightsFollowOrders(GameTestHelper helper) {
        CpuLine.setup(helper, true);

        helper.runAfterDelay(10, () -> {
            // The far corner is watched as well as CPU_A, so the light change must reach the whole
            // cube.
            BlockPos far = CpuLine.CPU_A.offset(2, 2, 2);
            // Idle means ACTIVE is off, which the messages call glowing.
            helper.assertTrue(!helper.getBlockState(far).getValue(CpuBlock.ACTIVE),
                    "an idle CPU glows");

            CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), CpuLine.line(helper),
                    CpuLine.STICK, 8, 0);
            helper.assertTrue(placed.made(), "the order should land: " + placed.refusal());

            // Within 20 ticks of the order, the far corner must turn ACTIVE.
            Waits.when(helper,
                    () -> helper.getBlockState(far).getValue(CpuBlock.ACTIVE),
                    20,
                    () -> "the lights should run with an order",
                    () -> {
                        // cancelAll empties the book's open work. Both the far corner and CPU_A
                        // must then drop ACTIVE within 20 ticks.
                        CpuLine.cpu(helper, CpuLine.CPU_A).book().cancelAll();
                        Waits.when(helper,
                                () -> !helper.getBlockState(far).getValue(CpuBlock.ACTIVE)
                                        && !helper.getBlockState(CpuLine.CPU_A).getValue(CpuBlock.ACTIVE),
                                20,
                                () -> "the lights should glow again once the order is cancelled",
                                helper::succeed);
                    });
        });
    }
}
