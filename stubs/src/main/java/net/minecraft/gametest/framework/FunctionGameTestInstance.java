// Stand-in for Minecraft's FunctionGameTestInstance: only what Servus calls.
// Runs the test function registered under the key.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class FunctionGameTestInstance extends GameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
                                    TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    public ResourceKey<Consumer<GameTestHelper>> function() { return function; }

    @Override
    @SuppressWarnings("unchecked")
    public void run(GameTestHelper helper) {
        // The stub resolves the function through BuiltInRegistries.REGISTRY, whereas the game
        // looks it up in the test level's registry access.
        Registry<Consumer<GameTestHelper>> registry =
                (Registry<Consumer<GameTestHelper>>) BuiltInRegistries.REGISTRY.getValue(function.registry());
        Consumer<GameTestHelper> test = registry == null ? null : registry.getValue(function.identifier());
        if (test == null) throw new IllegalStateException("Missing test function " + function);
        test.accept(helper);
    }
}
