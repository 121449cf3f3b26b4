/*
 * Tests the material_shaped recipe and the MaterialPick helper. A recipe is parsed from JSON
 * through the recipe serializer's codec and assembled from a 3x1 grid, and the result carries the
 * majority material in a MATERIAL component. The crafted Sink is then placed and picked up again
 * with a sneaking carrot use, and the dropped item is checked for the same component. A separate
 * test covers MaterialPick's tie and empty cases.
 */
package io.github.velvonor.mc.servus.foundation.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class MaterialRecipeTest {
    /**
     * The floor sits at y 63, so a block placed on its UP face lands at y 64.
     */
    private static final BlockPos FLOOR = new BlockPos(0, 63, 0);
    private final MachineWorld world = new MachineWorld();

    /**
     * Binds the MaterialKind.STONES tag to three items so that the recipe's tag ingredient has
     * members in this test, then parses the recipe with the serializer's codec; getOrThrow makes a
     * parse error fail the test.
     */
    static MaterialRecipe sinkRecipe() {
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTag(MaterialKind.STONES,
                List.of(Items.STONE_BRICKS, Items.BRICKS, Items.POLISHED_DEEPSLATE));
        String json = """
                {"type": "servus_foundation:material_shaped", "kind": "stone", "pattern": ["SSS"],
                 "key": {"S": ["#servus_foundation:stones"]}, "result": {"id": "servus_foundation:sink"}}""";
        return MaterialContent.MATERIAL_SHAPED.get().codec().codec()
                .parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void materialShapedStampsTheMajorityAndTheBlockKeepsIt() {
        // Two stone bricks against one brick make stone bricks the majority.
        ItemStack sink = sinkRecipe().assemble(CraftingInput.of(3, 1, List.of(new ItemStack(Items.STONE_BRICKS),
                new ItemStack(Items.BRICKS), new ItemStack(Items.STONE_BRICKS))));
        Identifier stoneBricks = Identifier.withDefaultNamespace("stone_bricks");
        assertEquals(stoneBricks, sink.get(MaterialContent.MATERIAL.get()));

        // Placed, then picked up with the carrot: the dropped casing still carries stone bricks.
        world.level.setBlock(FLOOR, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        Player player = world.player();
        // Placing the stamped item on the floor's top face puts the Sink at FLOOR.above().
        world.useOn(player, sink, FLOOR, Direction.UP);
        assertEquals(MachineContent.SINK.get(), world.level.getBlockState(FLOOR.above()).getBlock());
        // A sneaking carrot use picks the block up, which spawns the casing as an item entity.
        player.setShiftKeyDown(true);
        world.useOn(player, new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()), FLOOR.above(), Direction.NORTH);
        // Gathers every item entity within two blocks of the floor, which covers the drop spot.
        List<ItemStack> drops = world.level.getEntitiesOfClass(ItemEntity.class, new AABB(FLOOR).inflate(2)).stream()
                .map(ItemEntity::getItem).toList();
        assertEquals(1, drops.size());
        assertEquals(stoneBricks, drops.get(0).get(MaterialContent.MATERIAL.get()));
    }

    @Test
    void aTieGoesToTheFirstNamedAndNothingPicksNothing() {
        // A tie between "a" and "b" goes to "a", the first one named, and an empty list gives
        // null.
        assertEquals("a", MaterialPick.pick(List.of("a", "b")));
        assertNull(MaterialPick.pick(List.of()));
    }
}
