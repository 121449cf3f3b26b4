package io.github.velvonor.mc.servus.foundation.machine.sink;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** GameTests pinning down the Chimney's smoke settings, redstone switch and stacking rules. */
public final class ChimneyGameTests {
	private static final BlockPos BASE = new BlockPos(8, 0, 8);
	/**
	 * The top of the Sink box, which the chimney columns stand on.
	 */
	private static final BlockPos SINK_TOP = new BlockPos(2, 1, 3);

	private ChimneyGameTests() {
	}

	/** A stone base with a chimney column of the given height growing straight above it. */
	private static List<BlockPos> column(GameTestHelper helper, int height) {
		helper.setBlock(BASE, Blocks.STONE);
		SinkGameTests.chimneyColumn(helper, BASE, height);
		// Bottom first: index 0 sits on BASE, and the last index is the cap.
		return IntStream.rangeClosed(1, height).mapToObj(BASE::above).toList();
	}

	private static BlockState at(GameTestHelper helper, BlockPos pos) {
		return helper.getBlockState(pos);
	}

	private static void assertColumn(GameTestHelper helper, List<BlockPos> column, ChimneySmoke smoke, ChimneyRedstone mode) {
		for (var pos : column) {
			var state = at(helper, pos);
			helper.assertTrue(state.getValue(ChimneyBlock.SMOKE) == smoke && state.getValue(ChimneyBlock.REDSTONE) == mode,
				"every block is " + smoke + " and " + mode + ", got " + state + " at " + pos);
		}
	}

	@ServusGameTest(timeoutTicks = 40)
	public static void carrotStepsSmokeOverColumn(GameTestHelper helper) {
		var column = column(helper, 3);
		assertColumn(helper, column, ChimneySmoke.OFF, ChimneyRedstone.ALWAYS);

		// Plain carrots walk the whole column through the smoke settings and back around.
		SinkGameTests.carrot(helper, column.get(1), Direction.NORTH, false);
		// The click was on the middle block, yet all three blocks moved from OFF to THIN.
		assertColumn(helper, column, ChimneySmoke.THIN, ChimneyRedstone.ALWAYS);
		helper.assertTrue(ChimneyBlock.smokes(at(helper, column.get(2))), "thin and always smokes");

		// A carrot on any block of the column steps the whole column along.
		SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, false);
		SinkGameTests.carrot(helper, column.get(2), Direction.NORTH, false);
		// Two more steps from THIN: COSY, then SIGNAL.
		assertColumn(helper, column, ChimneySmoke.SIGNAL, ChimneyRedstone.ALWAYS);

		SinkGameTests.carrot(helper, column.get(1), Direction.NORTH, false);
		// One more step wraps SIGNAL back round to OFF.
		assertColumn(helper, column, ChimneySmoke.OFF, ChimneyRedstone.ALWAYS);
		helper.assertTrue(!ChimneyBlock.smokes(at(helper, column.get(2))), "off does not smoke");
		helper.succeed();
	}

	@ServusGameTest(timeoutTicks = 40)
	public static void sneakCarrotStepsRedstoneMode(GameTestHelper helper) {
		var column = column(helper, 2);
		// A sneak click steps only the redstone mode and leaves the smoke at OFF.
		SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, true);
		// The sneak click must not break or replace the clicked block.
		helper.assertBlockPresent(MachineContent.CHIMNEY.get(), column.get(0));
		assertColumn(helper, column, ChimneySmoke.OFF, ChimneyRedstone.POWERED);
		SinkGameTests.carrot(helper, column.get(1), Direction.NORTH, true);
		assertColumn(helper, column, ChimneySmoke.OFF, ChimneyRedstone.UNPOWERED);
		SinkGameTests.carrot(helper, column.get(1), Direction.NORTH, true);
		// UNPOWERED wraps back round to ALWAYS.
		assertColumn(helper, column, ChimneySmoke.OFF, ChimneyRedstone.ALWAYS);

		helper.succeed();
	}

	/** Powering any block of the column powers them all. */
	@ServusGameTest(timeoutTicks = 40)
	public static void redstoneOnAnyBlockPowersColumn(GameTestHelper helper) {
		var column = column(helper, 3);
		SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, false);
		// The column is now THIN and POWERED.
		SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, true);

		var top = column.get(2);
		helper.assertTrue(!ChimneyBlock.smokes(at(helper, top)), "thin while powered stays dark without a signal");

		var beside = column.get(0).east();
		// Only the bottom block gets the signal; the top must pick it up through the column.
		helper.setBlock(beside, Blocks.REDSTONE_BLOCK);
		helper.assertTrue(at(helper, top).getValue(ChimneyBlock.POWERED), "the top is powered by a signal at the bottom");
		helper.assertTrue(ChimneyBlock.smokes(at(helper, top)), "thin while powered smokes with a signal");

		helper.setBlock(beside, Blocks.AIR);
		for (var pos : column) helper.assertTrue(!at(helper, pos).getValue(ChimneyBlock.POWERED),
			"no block is powered once the signal is gone");
		helper.succeed();
	}

	/** A chimney placed onto another copies that block's whole configuration, and the cap moves up. */
	@ServusGameTest(timeoutTicks = 40)
	public static void newChimneyCopiesBelow(GameTestHelper helper) {
		var column = column(helper, 2);
		SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, false); // thin
		SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, false); // cosy
		SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, true);  // powered

		var player = helper.makeMockPlayer(GameType.SURVIVAL);
		// Places a Chimney on the top face of the current cap.
		SinkGameTests.useOn(helper, player, new ItemStack(MachineContent.CHIMNEY_ITEM.get()), column.get(1), Direction.UP);

		var placed = column.get(1).above();
		helper.assertBlockPresent(MachineContent.CHIMNEY.get(), placed);
		assertColumn(helper, List.of(column.get(0), column.get(1), placed), ChimneySmoke.COSY, ChimneyRedstone.POWERED);
		helper.assertTrue(at(helper, placed).getValue(ChimneyBlock.TOP) && !at(helper, column.get(1)).getValue(ChimneyBlock.TOP),
			"the cap moves to the new block");
		helper.succeed();
	}

	/** A column on a Sink is counted by it and left alone by carrots. */
	@ServusGameTest(timeoutTicks = 40)
	public static void carrotIgnoredOnSink(GameTestHelper helper) {
		var sink = SinkGameTests.sink(helper, 2);
		// The two Chimneys stacked on the Sink's top count as height 2.
		helper.assertTrue(sink.chimneyHeight() == 2, "the Sink counts the column");

		var column = List.of(SINK_TOP.above(), SINK_TOP.above(2));
		for (var pos : column) helper.assertTrue(at(helper, pos).getValue(ChimneyBlock.ON_SINK),
			"the column stands on the Sink at " + pos);

		// Neither plain nor sneak carrots change a column that stands on a Sink.
		SinkGameTests.carrot(helper, column.get(1), Direction.NORTH, false);
		SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, true);
		// Both blocks still hold the default OFF and ALWAYS.
		assertColumn(helper, column, ChimneySmoke.OFF, ChimneyRedstone.ALWAYS);
		helper.assertBlockPresent(MachineContent.CHIMNEY.get(), column.get(0));
		helper.succeed();
	}

	/** A column above a Sink gets its own settings back once the Sink unforms. */
	@ServusGameTest(timeoutTicks = 40)
	public static void settingsReturnAfterUnform(GameTestHelper helper) {
		SinkGameTests.sinkBox(helper, new BlockPos(2, 0, 2), null);
		SinkGameTests.chimneyColumn(helper, SINK_TOP, 2);
		var column = List.of(SINK_TOP.above(), SINK_TOP.above(2));

		// Three plain clicks: OFF to THIN, THIN to COSY, COSY to SIGNAL.
		for (int i = 0; i < 3; i++) SinkGameTests.carrot(helper, column.get(0), Direction.NORTH, false);
		assertColumn(helper, column, ChimneySmoke.SIGNAL, ChimneyRedstone.ALWAYS);

		// A carrot on the frame forms the Sink, and the column obeys the Sink instead of its own settings.
		SinkGameTests.carrot(helper, new BlockPos(3, 0, 2), Direction.NORTH, false);
		helper.assertTrue(SinkGameTests.formed(helper, SINK_TOP), "the Sink forms");
		for (var pos : column) helper.assertTrue(at(helper, pos).getValue(ChimneyBlock.ON_SINK),
			"forming sets the column on the Sink at " + pos);
		helper.assertTrue(!ChimneyBlock.smokes(at(helper, column.get(1))), "the Sink controls the smoke");

		// Breaking a frame block unforms it; the column takes its own settings back, signal included.
		helper.destroyBlock(new BlockPos(3, 0, 3));
		for (var pos : column) helper.assertTrue(!at(helper, pos).getValue(ChimneyBlock.ON_SINK),
			"unforming frees the column at " + pos);
		assertColumn(helper, column, ChimneySmoke.SIGNAL, ChimneyRedstone.ALWAYS);
		helper.assertTrue(ChimneyBlock.smokes(at(helper, column.get(1))), "the column smokes by its own setting again");
		helper.succeed();
	}

	/** Chimney stacks on a formed Sink's top count toward its chimney height, whatever they are built of. */
	@ServusGameTest(timeoutTicks = 40)
	public static void chimneyOnSinkStillCounts(GameTestHelper helper) {
		var sink = SinkGameTests.sink(helper, 3);
		SinkGameTests.stone(helper, SINK_TOP.above(2), Blocks.TUFF_BRICKS);
		SinkGameTests.stone(helper, SINK_TOP.above(3), Blocks.MUD_BRICKS);
		// The height is read only after this recount, so the swapped materials are part of what is
		// counted.
		sink.recountChimney();
		helper.assertTrue(sink.chimneyHeight() == 3, "mixed stones count, got " + sink.chimneyHeight());
		helper.succeed();
	}

	/** Breaking a chimney drops it with its material. */
	@ServusGameTest(timeoutTicks = 40)
	public static void chimneyKeepsStoneOnDrop(GameTestHelper helper) {
		var column = column(helper, 1); // stone is just the base here
		SinkGameTests.stone(helper, column.get(0), Blocks.TUFF_BRICKS);
		// true asks for drops, which the check below needs.
		helper.getLevel().destroyBlock(helper.absolutePos(column.get(0)), true);

		var tuff = BuiltInRegistries.BLOCK.getKey(Blocks.TUFF_BRICKS);
		var drops = GameTestSteps.drops(helper, column.get(0), 2);
		// A drop passes only if it is a Chimney item whose MATERIAL equals the tuff bricks block
		// id.
		helper.assertTrue(drops.stream().anyMatch(entity -> entity.getItem().is(MachineContent.CHIMNEY_ITEM.get())
			&& tuff.equals(entity.getItem().get(MaterialContent.MATERIAL.get()))), "the dropped Chimney carries tuff bricks, got " + drops);
		helper.succeed();
	}
}
