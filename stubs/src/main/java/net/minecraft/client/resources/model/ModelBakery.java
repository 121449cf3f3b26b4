// Stand-in for Minecraft's ModelBakery: only what Servus calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import org.jspecify.annotations.Nullable;

public class ModelBakery {
    /** What model baking produced: block-state models (mutable, for ModifyBakingResult) and standalone models. */
    public static class BakingResult {
        private final Map<BlockState, BlockStateModel> blockStateModels = new LinkedHashMap<>();
        private final StandaloneModels standaloneModels = new StandaloneModels();

        public Map<BlockState, BlockStateModel> blockStateModels() {
            return blockStateModels;
        }

        public StandaloneModels standaloneModels() {
            return standaloneModels;
        }
    }

    /** Standalone models by key, typed by the key. */
    public static class StandaloneModels {
        private final Map<StandaloneModelKey<?>, Object> models = new HashMap<>();

        @SuppressWarnings("unchecked")
        public <T> @Nullable T get(StandaloneModelKey<T> key) {
            return (T) models.get(key);
        }
    }
}
