package io.github.velvonor.mc.servus.foundation.logistics.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.upgrade.CapacityUpgradeSlots;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradeSlots;
import io.github.velvonor.mc.servus.foundation.upgrade.Upgrades;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradesManager;

import java.util.ArrayList;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The upgrade slots, the Speed and Capacity Upgrades and the Heating Element.
 *
 * <p>The slots are plain container slots, so the question is what they refuse – cobblestone must
 * never stop a machine – what they do with what they accept, and that a multiplier read from data
 * reaches the machines.
 */
@SuppressWarnings("unused")
public final class UpgradeGameTests {

    private static final String EMPTY = "empty_12x6x12";

    private UpgradeGameTests() {
    }

    /** Only upgrades go in, and each slot keeps only one. */
    @ServusGameTest(timeoutTicks = 20)
    public static void upgradeSlotsTakeOnlyUpgrades(GameTestHelper h) {
        // Standalone slots, not attached to any machine.
        var slots = new UpgradeSlots(2, null);

        // Not an upgrade – nothing may enter.
        var cobble = new ItemStack(Items.COBBLESTONE);
        // insertItem returns what was not taken, so a count of 1 means the whole stack was
        // refused.
        h.assertTrue(slots.insertItem(0, cobble, false).getCount() == 1,
                "cobblestone is refused");

        // One per slot: three Speed Upgrades dropped on one slot use one and hand back two.
        var upgrades = new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get(), 3);
        // Three offered, one kept: the slot holds at most a single upgrade.
        var left = slots.insertItem(0, upgrades, false);
        h.assertTrue(left.getCount() == 2, "one upgrade per slot, left " + left.getCount());
        h.assertTrue(slots.multiplier() == 2.0, "one Speed Upgrade doubles, got " + slots.multiplier());

        // The second level into the second slot.
        slots.insertItem(1, left, false);
        // Levels multiply: 2 x 2 = 4. Adding the bonuses would give 3.
        h.assertTrue(slots.multiplier() == 4.0, "two Speed Upgrades give 4, got " + slots.multiplier());
        // And what that means for a machine: 8 items a second becomes 32.
        h.assertTrue(8.0 * slots.multiplier() == 32.0, "a base rate of 8 becomes 32");
        h.succeed();
    }

    /** The multiplier comes from data, and the slots use whatever they are told it is. */
    @ServusGameTest(timeoutTicks = 20)
    public static void upgradeMultiplierFromData(GameTestHelper h) {
        var id = Identifier.fromNamespaceAndPath("servus_foundation", "speed_upgrade");
        // A boxed Double, so null can mark an entry that did not exist before.
        Double original = UpgradesManager.INSTANCE.multiplier(id);
        // The data value of 4.0 differs from the 2.0 the slot test sees, so one upgrade reading
        // 4.0 proves the data is used.
        UpgradesManager.INSTANCE.set(id, 4.0);
        try {
            var slots = new UpgradeSlots(1, null);
            slots.insertItem(0, new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()), false);
            h.assertTrue(slots.multiplier() == 4.0,
                    "the multiplier from data is used, got " + slots.multiplier());
        } finally {
            // The manager is shared, so the old value is restored even when the assertion throws;
            // otherwise 4.0 would leak into other tests.
            if (original == null) UpgradesManager.INSTANCE.remove(id);
            else UpgradesManager.INSTANCE.set(id, original);
        }
        h.succeed();
    }

    /**
     * The recipe exists and yields the item. The crafting menu is the player's screen of it; here
     * the recipe is looked up at the level and assembled, which is the whole contract it offers.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void speedUpgradeCrafts(GameTestHelper h) {
        // R G R      R redstone, G gold, C copper
        // G C G
        // R G R
        var pattern = "RGRGCGRGR".toCharArray();
        var grid = new ArrayList<ItemStack>();
        // The grid is filled row by row, matching the pattern above from top left.
        for (char cell : pattern) grid.add(new ItemStack(cell == 'R' ? Items.REDSTONE
                : cell == 'G' ? Items.GOLD_INGOT : Items.COPPER_INGOT));
        var input = CraftingInput.of(3, 3, grid);
        // When no recipe matches, the result is EMPTY, so a missing recipe fails the check below
        // rather than throwing.
        var result = h.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, h.getLevel())
                .map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY);
        h.assertTrue(result.is(ServusFoundationItems.SPEED_UPGRADE.get()) && result.getCount() == 1,
                "the recipe makes one Speed Upgrade, got " + result);
        h.succeed();
    }

    /** The capacity slot takes only Capacity Upgrades, one of them each slot. */
    @ServusGameTest(timeoutTicks = 20)
    public static void capacitySlotTakesOnlyCapacityUpgrades(GameTestHelper h) {
        var slots = new CapacityUpgradeSlots(2, null);

        // Not one of these – a Speed Upgrade is refused.
        var speed = new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get());
        // The capacity slot refuses other upgrade kinds as well as plain items.
        h.assertTrue(slots.insertItem(0, speed, false).getCount() == 1, "the Speed Upgrade is refused");

        // One per slot: four on one slot use one and hand back three, and one upgrade is counted.
        var left = slots.insertItem(0, new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get(), 4), false);
        // Four offered, one kept, three handed back.
        h.assertTrue(left.getCount() == 3, "one Capacity Upgrade per slot, left " + left.getCount());
        h.assertTrue(slots.count() == 1, "one upgrade counted, got " + slots.count());

        // A second tier into the second slot.
        slots.insertItem(1, left, false);
        // count() counts upgrades, one per filled slot.
        h.assertTrue(slots.count() == 2, "two upgrades counted, got " + slots.count());
        h.succeed();
    }

    /** An upgrade only fits the slot it belongs to. */
    @ServusGameTest(timeoutTicks = 20)
    public static void speedSlotRefusesCapacityUpgrade(GameTestHelper h) {
        var slots = new UpgradeSlots(1, null);
        var capacity = new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get());
        // isUpgrade means speed upgrade only; the Capacity Upgrade answers false.
        h.assertFalse(Upgrades.isUpgrade(capacity), "the Capacity Upgrade is not a speed upgrade");
        h.assertTrue(slots.insertItem(0, capacity, false).getCount() == 1, "the speed slot refuses it");
        // Anything that is not a speed upgrade has a multiplier of 1.0 and so leaves rates
        // unchanged.
        h.assertTrue(Upgrades.multiplier(capacity) == 1.0, "it changes no rate");
        h.succeed();
    }

    /**
     * The recipe exists and yields the item. The crafting menu is the player's screen of it; here
     * the recipe is looked up at the level and assembled, which is the whole contract it offers.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void capacityUpgradeRecipe(GameTestHelper h) {
        // I G I      I iron, G glass, B bucket
        // G B G
        // I G I
        var pattern = "IGIGBGIGI".toCharArray();
        var grid = new ArrayList<ItemStack>();
        for (char cell : pattern) grid.add(new ItemStack(cell == 'I' ? Items.IRON_INGOT
                : cell == 'G' ? Items.GLASS : Items.BUCKET));
        var input = CraftingInput.of(3, 3, grid);
        var result = h.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, h.getLevel())
                .map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY);
        h.assertTrue(result.is(ServusFoundationItems.CAPACITY_UPGRADE.get()) && result.getCount() == 1,
                "the recipe makes one Capacity Upgrade, got " + result);
        h.succeed();
    }

    /**
     * The Heating Element is never an upgrade: it changes no rate and no slot takes it. Its own
     * recipe still makes it.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void heatingElementIsNoUpgrade(GameTestHelper h) {
        var element = new ItemStack(ServusFoundationItems.HEATING_ELEMENT.get());
        h.assertFalse(Upgrades.isUpgrade(element), "the Heating Element is not a speed upgrade");
        h.assertTrue(Upgrades.multiplier(element) == 1.0, "it changes no rate");
        // Each slot is offered its own copy, so one refusal does not depend on what the other
        // insert did to the stack.
        h.assertTrue(new UpgradeSlots(1, null).insertItem(0, element.copy(), false).getCount() == 1,
                "the speed slot refuses it");
        h.assertTrue(new CapacityUpgradeSlots(1, null).insertItem(0, element.copy(), false).getCount() == 1,
                "the capacity slot refuses it");
        // C C C      C copper, R redstone, I iron
        // R I R
        // C C C
        var pattern = "CCCRIRCCC".toCharArray();
        var grid = new ArrayList<ItemStack>();
        for (char cell : pattern) grid.add(new ItemStack(cell == 'C' ? Items.COPPER_INGOT
                : cell == 'R' ? Items.REDSTONE : Items.IRON_INGOT));
        var input = CraftingInput.of(3, 3, grid);
        var result = h.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, h.getLevel())
                .map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY);
        h.assertTrue(result.is(ServusFoundationItems.HEATING_ELEMENT.get()) && result.getCount() == 1,
                "the recipe makes one Heating Element, got " + result);
        h.succeed();
    }
}
