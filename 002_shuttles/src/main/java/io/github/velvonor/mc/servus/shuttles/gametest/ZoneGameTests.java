package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.block.BlockEntityItems;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.ZoneLabelMenu;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.zone.PutAwayPlan;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneDefinition;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneFilter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;

/**
 * Game tests for zones. The label path is the one a player takes — {@link ItemStack#useOn}
 * on the face of a rack. Put-away goes through {@link WarehouseNetwork#putAwayTarget}.
 */
public final class ZoneGameTests {

	private ZoneGameTests() {
	}

	/** The player path: use the label on the face of a rack. */
	private static void useLabel(GameTestHelper helper, Player player, ItemStack label, BlockPos pos) {
		BlockPos absolute = helper.absolutePos(pos);
		// Aim at the north face of the block. Vec3.atCenterOf adds 0.5 to each axis and the -0.5
		// on z pulls the point back to the face, so a block at absolute (10, 1, 20) is hit at
		// (10.5, 1.5, 20.0). The racks are placed facing NORTH, so this is their front.
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute).add(0.0, 0.0, -0.5),
				Direction.NORTH, absolute, false);
		// The UseOnContext built below reads its stack from the player's hand, so the label has to
		// be held first. Without this the context would carry whatever the player held before.
		player.setItemInHand(InteractionHand.MAIN_HAND, label);
		label.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
	}

	/** A label with an optional zone name and an optional filter. */
	private static ItemStack label(String name, ZoneFilter filter) {
		ItemStack label = new ItemStack((ItemLike) ServusShuttlesItems.ZONE_LABEL.get());
		if (name != null) {
			// The zone name comes from the custom name; a null name leaves the label unnamed.
			label.set(DataComponents.CUSTOM_NAME, Component.literal(name));
		}
		if (filter != null) {
			label.set((DataComponentType) ServusShuttlesComponents.ZONE_FILTER.get(), filter);
		}
		return label;
	}

	/**
	 * Label mechanics on a live rack: a name is required, the label is never consumed,
	 * the filter rides on the label, and sneak-clicking clears it. A dismantled rack
	 * keeps its zone and filter.
	 */
	@ServusGameTest(timeoutTicks = 100)
	public static void zoneLabelStampsAndClears(GameTestHelper helper) {
		WarehouseFixtures.rack(helper, ZL_OTHER, Direction.NORTH);
		WarehouseFixtures.rack(helper, ZL_RACK, Direction.NORTH);
		HeavyRackBlockEntity crate = helper.getBlockEntity(ZL_OTHER, HeavyRackBlockEntity.class);
		HeavyRackBlockEntity rack = helper.getBlockEntity(ZL_RACK, HeavyRackBlockEntity.class);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);

		// An unnamed label must not zone anything, and a label is never consumed.
		ItemStack unnamed = label(null, new ZoneFilter(List.of(), List.of("c:ores")));
		// The unnamed label carries a filter, so this checks that the name alone gates stamping.
		useLabel(helper, player, unnamed, ZL_OTHER);
		helper.assertTrue(crate.zone().isEmpty(), "an unnamed label must not zone the rack");
		helper.assertTrue(crate.isEmpty(), "the label must not be inserted into the rack");

		// Stamp one label onto two racks — it still has its name.
		ItemStack aisle = label(" Aisle 3 ", new ZoneFilter(List.of(), List.of("c:ores")));
		useLabel(helper, player, aisle, ZL_OTHER);
		// The same stack stamps a second rack, which shows that the first use kept its name and
		// count.
		useLabel(helper, player, aisle, ZL_RACK);
		helper.assertTrue(crate.zone().equals("Aisle 3"),
				"first rack zone should be trimmed to Aisle 3, was '" + crate.zone() + "'");
		helper.assertTrue(rack.zone().equals("Aisle 3"),
				"rack zone should be Aisle 3, was '" + rack.zone() + "'");
		helper.assertTrue(crate.zoneKey().equals("aisle 3"), "zone key should be lower case");
		helper.assertTrue(crate.zoneFilter().tags().equals(List.of("c:ores")) ,
				"the first rack should carry the label's tags, had " + crate.zoneFilter().tags());
		helper.assertTrue(rack.getDisplayName().getString().endsWith("(Aisle 3)"),
				"rack title should carry the zone, was " + rack.getDisplayName().getString());
		helper.assertTrue(!aisle.isEmpty() && aisle.getCount() == 1, "the label must not be consumed");

		// Re-stamping the rack replaces its zone and filter.
		ItemStack food = label("Food", new ZoneFilter(List.of(new ItemStack(Items.BREAD)), List.of()));
		useLabel(helper, player, food, ZL_RACK);
		helper.assertTrue(rack.zone().equals("Food"), "restamp should replace the zone");
		helper.assertTrue(rack.zoneFilter().items().size() == 1
				&& rack.zoneFilter().items().get(0).is(Items.BREAD), "restamp should replace the filter");

		// Sneak-clicking clears the zone of the first rack.
		player.setShiftKeyDown(true);
		// The sneak flag is read during the click. It is reset right after so later clicks stamp
		// again.
		useLabel(helper, player, food, ZL_OTHER);
		player.setShiftKeyDown(false);
		helper.assertTrue(crate.zone().isEmpty() && crate.zoneFilter().isEmpty(),
				"sneak click should clear the zone");

		// A dismantled rack carries its zone and filter.
		ItemStack drop = new ItemStack((ItemLike) ServusShuttlesBlocks.HEAVY_RACK.get());
		BlockEntityItems.saveToItem(rack, drop, helper.getLevel().registryAccess());
		// Clear the block first so the fixture builds a new block entity. Otherwise the old entity
		// with its zone would be reused and the check would prove nothing.
		helper.setBlock(ZL_RACK, Blocks.AIR.defaultBlockState());
		WarehouseFixtures.rack(helper, ZL_RACK, Direction.NORTH);
		// Copy the saved data from the dropped item onto the new block entity, the same way as
		// placing the item.
		BlockItem.updateCustomBlockEntityTag(helper.getLevel(), player, helper.absolutePos(ZL_RACK), drop);
		// Fetch the entity again: the earlier reference points at the removed rack.
		HeavyRackBlockEntity placed = helper.getBlockEntity(ZL_RACK, HeavyRackBlockEntity.class);
		helper.assertTrue(placed.zone().equals("Food"),
				"a dismantled and placed rack keeps its zone, was '" + placed.zone() + "'");
		helper.assertTrue(placed.zoneFilter().items().size() == 1, "a dismantled and placed rack keeps its filter");
		helper.succeed();
	}

	/**
	 * Only racks take zones: the controller takes no zone from a label.
	 */
	@ServusGameTest(timeoutTicks = 40)
	public static void zoneLabelOnlyOnRacks(GameTestHelper helper) {
		// This spot is away from both label test racks, so the controller is clicked on its own.
		BlockPos controllerPos = new BlockPos(5, 1, 9);
		WarehouseFixtures.controller(helper, controllerPos);
		WarehouseFixtures.rack(helper, ZL_RACK, Direction.NORTH);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		ItemStack ores = label("Ores", new ZoneFilter(List.of(), List.of("c:ores")));
		useLabel(helper, player, ores, controllerPos);
		WarehouseControllerBlockEntity controller = helper.getBlockEntity(controllerPos, WarehouseControllerBlockEntity.class);
		helper.assertTrue(controller.zone().isEmpty() && controller.zoneFilter().isEmpty(),
				"the controller takes no zone, got '" + controller.zone() + "'");
		useLabel(helper, player, ores, ZL_RACK);
		HeavyRackBlockEntity rack = helper.getBlockEntity(ZL_RACK, HeavyRackBlockEntity.class);
		helper.assertTrue(rack.zone().equals("Ores") && rack.zoneFilter().tags().equals(List.of("c:ores")),
				"the rack takes the zone, got '" + rack.zone() + "'");
		helper.succeed();
	}

	/**
	 * Edit a label through its menu: the name field, the parsed tag list, and the
	 * single ghost slot all land on the stack in the player's hand, and the cursor
	 * stack stays untouched.
	 */
	@ServusGameTest(timeoutTicks = 100)
	public static void zoneLabelMenuEditsDefinition(GameTestHelper helper) {
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ServusShuttlesItems.ZONE_LABEL.get()));
		// The menu edits the stack in the main hand, which is why the label is put there first.
		ZoneLabelMenu menu = new ZoneLabelMenu(1, player.getInventory(), InteractionHand.MAIN_HAND);

		// A label with no name defines no zone.
		helper.assertTrue(ZoneDefinition.of(player.getItemInHand(InteractionHand.MAIN_HAND)) == null,
				"a fresh label defines no zone");

		// Type a name and a tag string; hold five bread on the cursor and click the
		// ghost slot.
		menu.setName("  Ores ");
		// Expect "c:ores" kept, the leading # stripped from "minecraft:logs", and the malformed
		// entry dropped. The result is [c:ores, minecraft:logs].
		menu.setTags("c:ores, #minecraft:logs, not a tag!!");
		menu.setCarried(new ItemStack(Items.BREAD, 5));
		// Slot 0 is the ghost slot. It takes a copy of one item and leaves the cursor stack at
		// five.
		menu.clicked(0, 0, ContainerInput.PICKUP, player);

		ItemStack labelStack = player.getItemInHand(InteractionHand.MAIN_HAND);
		ZoneDefinition definition = ZoneDefinition.of(labelStack);
		helper.assertTrue(definition != null && definition.name().equals("Ores"),
				"the label should be named Ores");
		helper.assertTrue(definition.filter().tags().equals(List.of("c:ores", "minecraft:logs")),
				"tags should be parsed and cleaned, were " + definition.filter().tags());
		helper.assertTrue(definition.filter().items().size() == 1
				&& definition.filter().items().get(0).is(Items.BREAD)
				&& definition.filter().items().get(0).getCount() == 1,
				"the ghost slot should put one bread on the label");
		helper.assertTrue(menu.getCarried().getCount() == 5, "the cursor keeps its bread");
		helper.assertTrue(labelStack.getHoverName().getString().equals("Ores"),
				"the item shows the zone name");

		// An empty cursor on the ghost slot clears it; a blank name unnames the label.
		menu.setCarried(ItemStack.EMPTY);
		menu.clicked(0, 0, ContainerInput.PICKUP, player);
		helper.assertTrue(ZoneDefinition.of(player.getItemInHand(InteractionHand.MAIN_HAND)).filter().items().isEmpty(),
				"an empty cursor clears the ghost slot");
		// A blank name has to make ZoneDefinition.of return null, the same as a fresh label.
		menu.setName("");
		helper.assertTrue(ZoneDefinition.of(player.getItemInHand(InteractionHand.MAIN_HAND)) == null,
				"a blank name unnames the label");

		// The edited stack stamps racks like any other label.
		menu.setName("Ores");
		HeavyRackBlockEntity crate = WarehouseFixtures.rack(helper, ZL_OTHER, Direction.NORTH);
		useLabel(helper, player, player.getItemInHand(InteractionHand.MAIN_HAND), ZL_OTHER);
		helper.assertTrue(crate.zone().equals("Ores")
				&& crate.zoneFilter().tags().equals(List.of("c:ores", "minecraft:logs")),
				"the edited label should stamp name and tags, got " + crate.zone() + " " + crate.zoneFilter().tags());
		helper.succeed();
	}

	private static ZoneDefinition zone(String name, List<ItemStack> items, List<String> tags) {
		return new ZoneDefinition(name, new ZoneFilter(items, tags));
	}

	/**
	 * Store a stack as far as it fits: the network picks the target,
	 * {@link WarehouseNetwork#insertAt} moves it. Returns what is left over.
	 */
	private static ItemStack store(WarehouseNetwork network, ItemStack stack) {
		// Work on a copy so the caller's stack keeps its count; with no target at all, the
		// returned stack equals the input.
		ItemStack left = stack.copy();
		// One insertAt may place only part of the stack, so ask for a new target until the stack
		// is gone. The loop ends when nothing is left or no target remains.
		while (!left.isEmpty()) {
			// The filter accepts every position, so only the network's own zone rules choose the
			// rack.
			Optional<BlockPos> target = network.putAwayTarget(left, pos -> true);
			if (target.isEmpty()) {
				break;
			}
			left = network.insertAt(target.get(), left);
		}
		return left;
	}

	/**
	 * The rule, on a live warehouse: a matching zone first (an item list beats a tag),
	 * and unzoned racks as overflow.
	 */
	@ServusGameTest(timeoutTicks = 200)
	public static void insertRespectsZones(GameTestHelper helper) {
		// Rails run along z = 9 for x 4 to 8. The racks and the controller line up beside them at
		// z = 10.
		for (int x = 4; x <= 8; x++) {
			WarehouseFixtures.railOnStone(helper, new BlockPos(x, 1, 9));
		}
		WarehouseFixtures.controller(helper, IZ_CONTROLLER);
		for (BlockPos pos : List.of(IZ_ORES, IZ_PLAIN, IZ_SPARE, IZ_IRON)) {
			WarehouseFixtures.rack(helper, pos, Direction.NORTH);
		}
		HeavyRackBlockEntity ores = helper.getBlockEntity(IZ_ORES, HeavyRackBlockEntity.class);
		HeavyRackBlockEntity iron = helper.getBlockEntity(IZ_IRON, HeavyRackBlockEntity.class);
		HeavyRackBlockEntity plain = helper.getBlockEntity(IZ_PLAIN, HeavyRackBlockEntity.class);
		HeavyRackBlockEntity spare = helper.getBlockEntity(IZ_SPARE, HeavyRackBlockEntity.class);
		WarehouseControllerBlockEntity controller = helper.getBlockEntity(IZ_CONTROLLER, WarehouseControllerBlockEntity.class);
		ores.setZone(zone("Ores", List.of(), List.of("c:ores")));
		iron.setZone(zone("Iron", List.of(new ItemStack(Items.IRON_ORE)), List.of()));
		// The plain rack already holds one bread.
		plain.items().insertItem(0, new ItemStack(Items.BREAD, 1), false);

		// Give the controller ten ticks to form its network. orElseThrow fails the test if no
		// network exists yet.
		helper.runAfterDelay(10L, () -> {
			WarehouseNetwork network = controller.network().orElseThrow();
			helper.assertTrue(network.status() == WarehouseNetwork.Status.ONLINE, "warehouse should be online");
			// Counts are keyed by the lower-case zone key, and unzoned racks do not appear.
			helper.assertTrue(network.zoneBlockCounts().equals(Map.of("ores", 1, "iron", 1)),
					"two zones with one block each, got " + network.zoneBlockCounts());

			// The item-list zone wins over the tag zone for iron ore.
			ItemStack left = store(network, new ItemStack(Items.IRON_ORE, 10));
			helper.assertTrue(left.isEmpty(), "iron ore should fit");
			helper.assertTrue(WarehouseFixtures.count(iron, Items.IRON_ORE) == 10,
					"iron ore should land in the Iron rack (exact beats tag), had " + WarehouseFixtures.count(iron, Items.IRON_ORE));
			helper.assertTrue(ores.isEmpty(), "the Ores rack should not take it while the exact match has room");

			left = store(network, new ItemStack(Items.COPPER_ORE, 10));
			helper.assertTrue(left.isEmpty(), "copper ore should fit");
			helper.assertTrue(WarehouseFixtures.count(ores, Items.COPPER_ORE) == 10,
					"copper ore should land in the Ores rack by tag");
			helper.assertTrue(WarehouseFixtures.count(plain, Items.COPPER_ORE) == 0 && spare.isEmpty(),
					"unzoned racks must not take ore while a zone has room");

			helper.runAfterDelay(10L, () -> {
				// Same item, two candidates: the unzoned rack already holding bread wins.
				ItemStack bread = store(network, new ItemStack(Items.BREAD, 5));
				helper.assertTrue(bread.isEmpty(), "bread should fit");
				// The plain rack started with one bread, and 1 + 5 = 6.
				helper.assertTrue(WarehouseFixtures.count(plain, Items.BREAD) == 6,
						"bread should join the unzoned rack already holding bread, had " + WarehouseFixtures.count(plain, Items.BREAD));

				// With the zones full, unzoned racks take the overflow.
				WarehouseFixtures.fill(iron, Items.IRON_ORE);
				WarehouseFixtures.fill(ores, Items.COPPER_ORE);
				ItemStack ore = store(network, new ItemStack(Items.IRON_ORE, 7));
				helper.assertTrue(ore.isEmpty(), "with the zones full an unzoned rack takes the ore");
				// The overflow may split across both unzoned racks, so only the sum is checked.
				helper.assertTrue(WarehouseFixtures.count(plain, Items.IRON_ORE)
						+ WarehouseFixtures.count(spare, Items.IRON_ORE) == 7,
						"the ore should be in the unzoned racks");

				// Every rack full: the whole stack comes back.
				WarehouseFixtures.fill(plain, Items.DIRT);
				WarehouseFixtures.fill(spare, Items.DIRT);
				ore = store(network, new ItemStack(Items.IRON_ORE, 7));
				// Nothing fits, so store returns all seven.
				helper.assertTrue(ore.getCount() == 7, "with everything full nothing is stored, left " + ore.getCount());
				helper.succeed();
			});
		});
	}

	/**
	 * With its zone full the intake backs up with {@code NO_ROOM} and names the blocked
	 * zone; a fresh unzoned rack on the row lets the station unload again.
	 */
	@ServusGameTest(timeoutTicks = 400)
	public static void stationBacksUpWhenZoneFull(GameTestHelper helper) {
		MiniWarehouse warehouse = MiniWarehouse.build(helper, new BlockPos(3, 1, 4));
		HeavyRackBlockEntity full = warehouse.rack();
		full.setZone(zone("Ores", List.of(), List.of("c:ores")));
		// Fill the only zoned rack so no rack matches the ore with room to spare.
		WarehouseFixtures.fill(full, Items.IRON_ORE);

		InboundStationBlockEntity station = warehouse.withInbound();
		BlockPos stationPos = warehouse.inboundPos();
		helper.runAfterDelay(10L, () -> {
			Transfer.insertItem(station.intake(), new ItemStack(Items.IRON_ORE, 7), false);
			// Twenty ticks give the station time to try to unload and report why it cannot.
			helper.runAfterDelay(20L, () -> {
				helper.assertTrue(!station.isEmpty(), "the ore should wait in the buffer");
				helper.assertTrue(WarehouseFixtures.blocked(helper, stationPos), "the lamp should be red");
				helper.assertTrue(station.blockedReason() == PutAwayPlan.Reason.NO_ROOM,
						"reason should be no room, was " + station.blockedReason());
				helper.assertTrue("Ores".equals(station.blockedZone()),
						"blocked zone should read Ores, was " + station.blockedZone());

				// A plain rack is built: it takes the overflow and the station unloads.
				BlockPos freshPos = warehouse.railPos(0).south();
				// The new rack sits south of the first rail and has no zone, so it qualifies as
				// overflow.
				HeavyRackBlockEntity fresh = WarehouseFixtures.rack(helper, freshPos, Direction.NORTH);
				// Wait up to 240 ticks. With the 30 ticks of delays before it, that stays under
				// the 400-tick timeout.
				Waits.when(helper, () -> WarehouseFixtures.count(fresh, Items.IRON_ORE) == 7, 240,
						() -> "the waiting ore should go into the new unzoned rack, had "
								+ WarehouseFixtures.count(fresh, Items.IRON_ORE), () -> {
					helper.assertTrue(station.isEmpty(), "the buffer should be empty again");
					helper.assertTrue(!WarehouseFixtures.blocked(helper, stationPos), "the lamp should be back to normal");
					helper.succeed();
				});
			});
		});
	}

	/**
	 * Two racks two blocks apart on z, both facing north, each clicked separately.
	 */
	private static final BlockPos ZL_OTHER = new BlockPos(2, 1, 9);
	private static final BlockPos ZL_RACK = new BlockPos(2, 1, 7);
	/**
	 * The controller sits at x = 6, between the plain and spare racks on the same row.
	 */
	private static final BlockPos IZ_CONTROLLER = new BlockPos(6, 1, 10);
	private static final BlockPos IZ_ORES = new BlockPos(4, 1, 10);
	private static final BlockPos IZ_PLAIN = new BlockPos(5, 1, 10);
	private static final BlockPos IZ_SPARE = new BlockPos(7, 1, 10);
	private static final BlockPos IZ_IRON = new BlockPos(8, 1, 10);

}
