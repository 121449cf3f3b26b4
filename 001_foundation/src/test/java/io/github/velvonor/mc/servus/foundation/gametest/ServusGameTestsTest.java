/*
 * Checks that the mod's game tests are registered through the RegisterGameTestsEvent of a loaded
 * ServusFoundation, and that ServusGameTests.register rejects wrongly shaped methods. The first
 * test looks up one generator test by id and checks its 20-tick limit. It counts the distinct test
 * classes from the id paths, and for every test checks for a structure .nbt under
 * data/<namespace>/structure/ and a registered test function. It then runs one upgrade test on the
 * overworld and expects success. The nested NotStatic and TwoParameters classes each carry one
 * @ServusGameTest method that breaks the rule, and the second test expects the exact error message
 * for each.
 */
package io.github.velvonor.mc.servus.foundation.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

import org.junit.jupiter.api.Test;

class ServusGameTestsTest {

    /**
     * The annotated method is an instance method, so registration must reject it as not static.
     */
    static final class NotStatic {
        @ServusGameTest
        void run(GameTestHelper helper) {
        }
    }

    /**
     * Static, but it takes an extra int after the helper, so it breaks the helper-only rule.
     */
    static final class TwoParameters {
        @ServusGameTest
        static void run(GameTestHelper helper, int extra) {
        }
    }

    @Test
    void everyFoundationTestIsRegisteredWithItsFunctionAndShippedTemplate() {
        ModLoader.Loaded loaded = ModLoader.load(ServusFoundation.class);
        Map<Identifier, GameTestInstance> tests = loaded.event(RegisterGameTestsEvent.class).getTests();
        // Ids are the lower-cased class and method names joined by a dot.
        GameTestInstance generator = tests.get(Identifier.parse("servus_foundation:coalgeneratorgametests.placestwohalves"));
        assertNotNull(generator, "registered: " + tests.keySet());
        assertEquals(20, generator.info().maxTicks());
        // Every one of the 15 listed classes gives tests.
        assertEquals(15, tests.keySet().stream().map(id -> id.getPath().split("\\.")[0]).distinct().count());
        for (GameTestInstance test : tests.values()) {
            Identifier structure = test.info().structure();
            assertNotNull(getClass().getClassLoader().getResource(
                    "data/" + structure.getNamespace() + "/structure/" + structure.getPath() + ".nbt"), structure::toString);
            // The cast assumes every registered instance is a FunctionGameTestInstance; any other
            // kind would throw here.
            assertNotNull(BuiltInRegistries.TEST_FUNCTION.getValue(((FunctionGameTestInstance) test).function().identifier()));
        }
        // A registered test runs its own method.
        GameTestHelper helper = new GameTestHelper(loaded.server().overworld(), BlockPos.ZERO, new BlockPos(12, 6, 12));
        tests.get(Identifier.parse("servus_foundation:upgradegametests.upgradeslotstakeonlyupgrades")).run(helper);
        assertTrue(helper.succeeded());
    }

    @Test
    void wronglyAnnotatedMethodFailsRegistration() {
        for (Class<?> type : List.of(NotStatic.class, TwoParameters.class)) {
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> ServusGameTests.register(BusBuilder.builder().build(), "servus_foundation", List.of(type)));
            assertEquals("GameTest " + type.getName() + "#run must be static and take only a GameTestHelper", e.getMessage());
        }
    }
}
