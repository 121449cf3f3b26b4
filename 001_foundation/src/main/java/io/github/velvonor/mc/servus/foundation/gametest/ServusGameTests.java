/*
 * Finds static methods marked with ServusGameTest in the given classes and registers each one as a
 * NeoForge GameTest. Scanning and checks happen when register is called. Each test then gets a
 * test-function registry entry that calls the method reflectively. A listener on the game-test
 * event groups the tests into environments by batch and creates one test instance per function.
 * Both are added to the mod bus, so register must run before those registry and test events fire.
 */
package io.github.velvonor.mc.servus.foundation.gametest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Scans {@link ServusGameTest} methods and registers them with NeoForge. */
public final class ServusGameTests {

    /**
     * Same value as the annotation's default template.
     */
    public static final String EMPTY = "empty_12x6x12";

    public static final String DEFAULT_BATCH = "default";

    private record Test(Identifier id, Method method, ServusGameTest settings) {}

    private ServusGameTests() {}

    /** Registers the tests found in {@code classes} on the mod event bus. */
    public static void register(IEventBus modBus, String modId, List<Class<?>> classes) {
        // A wrongly shaped test method throws here, before anything is added to the bus.
        List<Test> tests = scan(modId, classes);

        DeferredRegister<Consumer<GameTestHelper>> functions =
                DeferredRegister.create(Registries.TEST_FUNCTION, modId);
        for (Test test : tests) {
            // Each entry supplies a function that runs the test method with the helper the
            // framework passes in.
            functions.register(test.id().getPath(), () -> helper -> invoke(test.method(), helper));
        }
        functions.register(modBus);

        modBus.addListener(RegisterGameTestsEvent.class, event -> {
            // Each batch name gets one environment, registered the first time a test uses it:
            // tests in batches default, default and slow create two environments.
            Map<String, Holder<TestEnvironmentDefinition<?>>> batches = new HashMap<>();
            for (Test test : tests) {
                Holder<TestEnvironmentDefinition<?>> environment = batches.computeIfAbsent(
                        test.settings().batch(),
                        batch -> event.registerEnvironment(
                                Identifier.fromNamespaceAndPath(modId, batch)));
                // The template name is resolved in the mod's namespace, so the default becomes
                // modId:empty_12x6x12.
                var data = new TestData<>(environment,
                        Identifier.fromNamespaceAndPath(modId, test.settings().template()),
                        test.settings().timeoutTicks(), 0, true);
                // The function key reuses the test id, which matches the name given to the
                // function entry above.
                event.registerTest(test.id(),
                        new FunctionGameTestInstance(
                                ResourceKey.create(Registries.TEST_FUNCTION, test.id()), data));
            }
        });
    }

    private static List<Test> scan(String modId, List<Class<?>> classes) {
        List<Test> tests = new ArrayList<>();
        for (Class<?> type : classes) {
            for (Method method : type.getDeclaredMethods()) {
                ServusGameTest settings = method.getAnnotation(ServusGameTest.class);
                if (settings == null) {
                    continue;
                }
                if (!Modifier.isStatic(method.getModifiers())
                        || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != GameTestHelper.class) {
                    throw new IllegalStateException("GameTest " + type.getName() + "#"
                            + method.getName() + " must be static and take only a GameTestHelper");
                }
                // Lets invoke call methods that are not public.
                method.setAccessible(true);

                // Example: method checkPower in class PowerTests gets the path
                // powertests.checkpower.
                String path = (type.getSimpleName() + "." + method.getName()).toLowerCase(Locale.ROOT);
                tests.add(new Test(Identifier.fromNamespaceAndPath(modId, path), method, settings));
            }
        }
        // Sorting by path fixes the registration order, since getDeclaredMethods returns methods
        // in no set order.
        tests.sort(Comparator.comparing(test -> test.id().getPath()));
        return tests;
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            // Null receiver, because the method was checked to be static.
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            // An unchecked exception from the test is rethrown unwrapped, so failures surface as
            // the test threw them; a checked cause is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
