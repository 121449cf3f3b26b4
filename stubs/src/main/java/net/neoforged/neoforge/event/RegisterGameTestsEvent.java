// Stand-in for NeoForge's RegisterGameTestsEvent: only what Servus calls.
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted by the host on the mod bus; it then runs the registered tests. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, Holder<TestEnvironmentDefinition<?>>> environments = new LinkedHashMap<>();
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id,
            TestEnvironmentDefinition<?>... definitions) {
        TestEnvironmentDefinition<?> definition = new TestEnvironmentDefinition.AllOf(definitions);
        // The holder is built directly and bound to no registry here, unlike NeoForge, which
        // registers the environment.
        Holder<TestEnvironmentDefinition<?>> holder = new Holder.Reference<>(
                ResourceKey.create(Registries.TEST_ENVIRONMENT, id), definition);
        environments.put(id, holder);
        return holder;
    }

    public void registerTest(Identifier id, GameTestInstance test) {
        if (tests.putIfAbsent(id, test) != null) throw new IllegalArgumentException("Duplicate test " + id);
    }

    public Map<Identifier, GameTestInstance> getTests() {
        return Collections.unmodifiableMap(tests);
    }
}
