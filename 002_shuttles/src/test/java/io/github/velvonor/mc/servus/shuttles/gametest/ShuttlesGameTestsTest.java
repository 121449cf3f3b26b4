/*
 * Loads both mods and collects the game tests they register. It checks one wide test's structure
 * and tick limit, that foundation tests share the same map, and that the number of shuttles test
 * classes matches the listed classes. Every test must also have its structure file and a
 * registered function.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.shuttles.ServusShuttles;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

import org.junit.jupiter.api.Test;

class ShuttlesGameTestsTest {

    @Test
    void everyShuttlesTestIsRegisteredWithItsFunctionAndShippedTemplate() {
        Map<Identifier, GameTestInstance> tests = ModLoader.load(ServusFoundation.class, ServusShuttles.class)
                .event(RegisterGameTestsEvent.class).getTests();
        // Ids are the lower-cased class and method names joined by a dot under the mod's
        // namespace.
        GameTestInstance wide = tests.get(Identifier.parse("servus_shuttles:controllersitegametests.spanfollowsrailintonextchunk"));
        assertNotNull(wide, "registered: " + tests.keySet());
        assertEquals(Identifier.parse("servus_shuttles:empty_34x6x4"), wide.info().structure());
        assertEquals(200, wide.info().maxTicks());
        assertNotNull(tests.get(Identifier.parse("servus_foundation:coalgeneratorgametests.placestwohalves")));
        // Every listed class gives tests under the shuttles id.
        assertEquals(ShuttlesGameTests.CLASSES.size(), tests.keySet().stream()
                .filter(id -> id.getNamespace().equals("servus_shuttles"))
                .map(id -> id.getPath().split("\\.")[0]).distinct().count());
        // The loop covers tests from both namespaces; the cast throws a ClassCastException for any
        // test that is not function-based.
        for (GameTestInstance test : tests.values()) {
            Identifier structure = test.info().structure();
            // The structure must be on the test classpath: servus_shuttles:empty_34x6x4, for
            // example, is looked up as data/servus_shuttles/structure/empty_34x6x4.nbt.
            assertNotNull(getClass().getClassLoader().getResource(
                    "data/" + structure.getNamespace() + "/structure/" + structure.getPath() + ".nbt"), structure::toString);
            assertNotNull(BuiltInRegistries.TEST_FUNCTION.getValue(((FunctionGameTestInstance) test).function().identifier()));
        }
    }
}
