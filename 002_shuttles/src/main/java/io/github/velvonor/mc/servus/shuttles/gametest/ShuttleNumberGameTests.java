/*
 * Game tests for shuttle numbers, built from fixed positions inside the test structure: garages
 * and a workshop are placed, Mk1 shuttle stacks are put into them, and the number stored on each
 * stack is compared with the server's shuttle-number counter read through last. Every expected
 * number is an offset from the counter value read just before the action, so the results do not
 * depend on numbers handed out earlier. The label test checks translation keys and argument lists
 * instead of rendered text.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleGarageMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.CounterData;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleWorkshopBlockEntity;

import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Shuttle numbers, end to end: a shuttle gets a number when it is put into a
 * garage, the counter counts up, and the number follows the shuttle.
 *
 * <p>Everything is asserted relative to the counter's value at the start of each
 * test.
 */
public final class ShuttleNumberGameTests {

	/**
	 * Positions relative to the test structure; the second garage is needed only by the test that
	 * moves a shuttle between garages.
	 */
	private static final BlockPos GARAGE_A = new BlockPos(2, 1, 2);
	private static final BlockPos GARAGE_B = new BlockPos(5, 1, 2);
	private static final BlockPos WORKSHOP = new BlockPos(2, 1, 5);

	private ShuttleNumberGameTests() {
	}

	/**
	 * Places a fresh garage block and then fetches its block entity, so calling this twice on one
	 * position replaces the earlier garage.
	 */
	private static ShuttleGarageBlockEntity garage(GameTestHelper helper, BlockPos pos) {
		helper.setBlock(pos, ServusShuttlesBlocks.SHUTTLE_GARAGE.get().defaultBlockState());
		return helper.getBlockEntity(pos, ShuttleGarageBlockEntity.class);
	}

	/**
	 * Builds a new stack on each call, so numbering one shuttle never changes a stack used
	 * elsewhere in the same test.
	 */
	private static ItemStack mk1() {
		return new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get());
	}

	/**
	 * The highest shuttle number handed out so far, read from the server's CounterData; if it is
	 * 7, the next shuttle put into a garage is expected to become 8.
	 */
	private static int last(GameTestHelper helper) {
		return CounterData.get(helper.getLevel().getServer(), CounterData.Kind.SHUTTLE_NUMBERS).last();
	}

	/**
	 * Reads the number from whatever stack sits in the slot; an unnumbered shuttle gives an empty
	 * OptionalInt.
	 */
	private static OptionalInt numberIn(ShuttleGarageBlockEntity garage, int slot) {
		return ShuttleItem.number(garage.shuttles().getStackInSlot(slot));
	}

	/** Shuttles set into a garage get the next numbers in slot order. */
	@ServusGameTest
	public static void garageNumbersShuttlesInOrder(GameTestHelper helper) {
		ShuttleGarageBlockEntity garage = garage(helper, GARAGE_A);

		helper.assertTrue(ShuttleItem.number(mk1()).isEmpty(), "a crafted shuttle has no number");

		// Read after the garage is placed but before any insert, so only the two inserts below
		// count towards the move by two checked at 280.
		int before = last(helper);
		// Numbering happens on the slot write itself, with no tick in between; slot 0 is written
		// first, so it expects before + 1 and slot 1 expects before + 2.
		garage.shuttles().setStackInSlot(0, mk1());
		garage.shuttles().setStackInSlot(1, mk1());

		helper.assertTrue(numberIn(garage, 0).equals(OptionalInt.of(before + 1)),
				"the first shuttle is number " + (before + 1) + ", got " + numberIn(garage, 0));
		helper.assertTrue(numberIn(garage, 1).equals(OptionalInt.of(before + 2)),
				"the second shuttle is number " + (before + 2) + ", got " + numberIn(garage, 1));
		helper.assertTrue(last(helper) == before + 2, "the counter moved on by two");

		helper.succeed();
	}

	/** Shift-clicking a shuttle into a garage numbers it too. */
	@ServusGameTest
	public static void shiftClickNumbersShuttle(GameTestHelper helper) {
		ShuttleGarageBlockEntity garage = garage(helper, GARAGE_A);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.getInventory().setItem(0, mk1());
		ShuttleGarageMenu menu = new ShuttleGarageMenu(1, player.getInventory(), garage);

		// The first hotbar slot, after the garage slots and the 27 main inventory slots.
		menu.quickMoveStack(player, garage.capacity() + 27);

		// The assertion expects the quick move to land in garage slot 0, the first empty slot.
		helper.assertTrue(numberIn(garage, 0).isPresent(), "the shift clicked shuttle has a number");

		helper.succeed();
	}

	/** A shuttle keeps its number when moved into another garage, and the counter does not move. */
	@ServusGameTest
	public static void numberStaysWithTheShuttle(GameTestHelper helper) {
		ShuttleGarageBlockEntity first = garage(helper, GARAGE_A);
		ShuttleGarageBlockEntity second = garage(helper, GARAGE_B);

		first.shuttles().setStackInSlot(0, mk1());
		// Copied before the slot is cleared, so the copy keeps the number assigned by the insert
		// on the line above.
		ItemStack taken = first.shuttles().getStackInSlot(0).copy();

		first.shuttles().setStackInSlot(0, ItemStack.EMPTY);

		// Read after the first insert, so only the move into the second garage is measured.
		int before = last(helper);
		second.shuttles().setStackInSlot(2, taken);

		helper.assertTrue(numberIn(second, 2).equals(ShuttleItem.number(taken)), "the shuttle keeps its number");
		helper.assertTrue(last(helper) == before, "the counter did not move");

		helper.succeed();
	}

	/**
	 * Shuttles saved before numbers existed get numbered, in slot order, when such a
	 * garage loads.
	 */
	@ServusGameTest
	public static void oldGarageNumbersOnLoad(GameTestHelper helper) {
		ShuttleGarageBlockEntity garage = garage(helper, GARAGE_A);
		HolderLookup.Provider registries = helper.getLevel().registryAccess();
		// Starts from the garage's own save so that every other key stays as the garage wrote it;
		// only the shuttle slots are replaced below.
		CompoundTag saved = garage.saveWithoutMetadata(registries);

		// An old save: the slots hold shuttles without numbers.
		CompoundTag oldSlots = new CompoundTag();
		oldSlots.put("ShuttleItems", unnumbered(registries, garage.capacity()));
		// merge writes the unnumbered slot contents over the saved ShuttleItems entry.
		saved.merge(oldSlots);

		int before = last(helper);
		garage.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, saved));
		// onLoad is called by hand after reading the tag, and the numbers are checked only after
		// both calls.
		garage.onLoad();

		// Numbers go out in slot order and skip the empty slot; with before = 7, slot 0 becomes 8
		// and slot 2 becomes 9.
		helper.assertTrue(numberIn(garage, 0).equals(OptionalInt.of(before + 1))
				&& numberIn(garage, 2).equals(OptionalInt.of(before + 2)),
				"slots 0 and 2 got the next numbers in order, got " + numberIn(garage, 0)
						+ " and " + numberIn(garage, 2));
		helper.assertTrue(garage.shuttles().getStackInSlot(1).isEmpty(), "the empty slot stays empty");

		helper.succeed();
	}

	/** Unnumbered shuttles in slots 0 and 2, as a save from before numbers would hold. */
	private static CompoundTag unnumbered(HolderLookup.Provider registries, int capacity) {
		// Uses the garage's capacity so the serialized slot list has the size the garage reads
		// back.
		ItemSlots slots = new ItemSlots(capacity);
		slots.setStackInSlot(0, mk1());
		slots.setStackInSlot(2, mk1());
		return slots.serializeNBT(registries);
	}

	/**
	 * Every label form in one test: base, engraved, numbered, both combined, and the
	 * hover name agreeing with the displayed label for the combined one.
	 */
	@ServusGameTest
	public static void labelForms(GameTestHelper helper) {
		ItemStack plain = mk1();
		assertLabel(helper, ShuttleItem.label(plain), "item.servus_shuttles.shuttle");

		ItemStack named = new ItemStack(ServusShuttlesItems.SHUTTLE_MK2.get());
		ShuttleItem.engrave(named, "Berta");
		assertLabel(helper, ShuttleItem.label(named), "item.servus_shuttles.shuttle.named", "Berta");

		// The same stacks are reused, so each step adds one component to a stack already checked:
		// a number on the plain stack, then a number on the engraved one.
		plain.set(ServusShuttlesComponents.SHUTTLE_NUMBER.get(), 12);
		assertLabel(helper, ShuttleItem.label(plain), "shuttle.servus_shuttles.label", 12);

		named.set(ServusShuttlesComponents.SHUTTLE_NUMBER.get(), 12);
		assertLabel(helper, ShuttleItem.label(named), "shuttle.servus_shuttles.label.named", "Berta", 12);
		// The hover name must use the same key and arguments as label for a named, numbered
		// shuttle.
		assertLabel(helper, named.getHoverName(), "shuttle.servus_shuttles.label.named", "Berta", 12);

		helper.succeed();
	}

	/**
	 * Passes when the key matches and the arguments begin with firstArgs; extra arguments are
	 * allowed. For example, arguments "Berta", 12, x pass for firstArgs "Berta", 12, and the boxed
	 * 12 must equal an Integer argument.
	 */
	private static void assertLabel(GameTestHelper helper, Component label, String key, Object... firstArgs) {
		helper.assertTrue(label.getContents() instanceof TranslatableContents,
				"the label is translatable, got " + label);
		// Reached only when the instanceof assertion passed, because a failed assertTrue throws
		// and ends the test.
		TranslatableContents translatable = (TranslatableContents) label.getContents();
		List<Object> args = Arrays.asList(translatable.getArgs());
		helper.assertTrue(translatable.getKey().equals(key),
				"label key " + key + ", got " + translatable.getKey());
		helper.assertTrue(args.size() >= firstArgs.length
						&& args.subList(0, firstArgs.length).equals(Arrays.asList(firstArgs)),
				"label arguments start with " + Arrays.asList(firstArgs) + ", got " + args);
	}

	/** Building the next tier keeps the shuttle's number. */
	@ServusGameTest
	public static void tierBuildKeepsNumber(GameTestHelper helper) {
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		ShuttleWorkshopMenu menu = ShuttleModuleGameTests.menu(helper, player, WORKSHOP);
		ShuttleWorkshopBlockEntity workshop =
				helper.getBlockEntity(WORKSHOP, ShuttleWorkshopBlockEntity.class);

		ItemStack numbered = mk1();
		// The number is set directly rather than through a garage, so the counter plays no part in
		// this test.
		numbered.set(ServusShuttlesComponents.SHUTTLE_NUMBER.get(), 5);
		workshop.shuttle().setStackInSlot(0, numbered);
		// The 2 matches the Mk2 that the build is expected to produce.
		ShuttleModuleGameTests.supplyFor(workshop, 2);

		// Button 3 is Build.
		helper.assertTrue(menu.clickMenuButton(player, 3),
				"Build now builds a Mk2");
		// The slot is read again after the button press, because the built Mk2 is checked in place
		// of the stack that was put in.
		ItemStack mk2 = workshop.shuttle().getStackInSlot(0);
		helper.assertTrue(mk2.is(ServusShuttlesItems.SHUTTLE_MK2.get())
						&& ShuttleItem.number(mk2).equals(OptionalInt.of(5)),
				"the Mk2 is still shuttle 5, got " + ShuttleItem.number(mk2));

		helper.succeed();
	}
}
