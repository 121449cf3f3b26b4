package io.github.velvonor.mc.servus.shuttles.gametest;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Runs one of the mod's registered game tests on a fresh stand-in world of the loaded mods, ticking it until the
 * test succeeds or fails or its time is up. The item tags the tests lean on are bound as the game's data binds them.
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

    /** Runs the test method {@code name} of {@code tests} as registered and fails unless it passes in time. */
    public static void passes(Class<?> tests, String name) {
        Identifier id = Identifier.fromNamespaceAndPath("servus_shuttles",
                (tests.getSimpleName() + "." + name).toLowerCase(Locale.ROOT));
        GameTestInstance test = ShuttlesWorld.LOADED.event(RegisterGameTestsEvent.class).getTests().get(id);
        assertNotNull(test, () -> id + " is registered");
        ShuttlesWorld world = new ShuttlesWorld();
        // The test area stands on solid ground, as the game places it.
        for (int x = 0; x <= 48; x++) {
            for (int z = 0; z <= 48; z++) {
                world.level.setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        test.run(world.helper);
        for (int i = 0; i < test.info().maxTicks() && !world.helper.isDone(); i++) {
            world.tick(1);
        }
        Throwable why = world.helper.failure() != null ? world.helper.failure() : world.helper.lastWaitError();
        assertTrue(world.helper.succeeded(), () -> id + " did not pass: " + (why == null ? "timed out" : why));
    }
}
