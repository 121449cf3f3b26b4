package io.github.velvonor.mc.servus.shuttles.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Runs one of the mod's own game tests on a fresh stand-in world of the loaded mods, ticking it until the test
 * succeeds or fails. The item tags the tests lean on are bound as the game's data would bind them.
 */
public final class GameTestRun {
    static {
        MappedRegistry<Item> items = (MappedRegistry<Item>) BuiltInRegistries.ITEM;
        items.bindTag(ItemTags.PLANKS, List.of(Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS, Items.ACACIA_PLANKS));
        items.bindTag(FieldHeadBlockEntity.FERTILIZER, List.of(Items.BONE_MEAL));
        items.bindTag(FieldHeadBlockEntity.ANTI_CORROSION, List.of(Items.HONEYCOMB));
    }

    private GameTestRun() {
    }

    /** Runs the test for up to {@code maxTicks} ticks and fails unless it succeeded. */
    public static void passes(Consumer<GameTestHelper> test, int maxTicks) {
        ShuttlesWorld world = new ShuttlesWorld();
        test.accept(world.helper);
        for (int i = 0; i < maxTicks && !world.helper.isDone(); i++) {
            world.tick(1);
        }
        Throwable why = world.helper.failure() != null ? world.helper.failure() : world.helper.lastWaitError();
        assertTrue(world.helper.succeeded(), () -> "the game test did not pass: " + (why == null ? "timed out" : why));
    }
}
