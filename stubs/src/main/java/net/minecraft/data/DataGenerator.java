// Stand-in for Minecraft's DataGenerator: only what Servus calls.
package net.minecraft.data;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Collects providers and runs them one after another into one PackOutput. */
public class DataGenerator {
    private final PackOutput packOutput;
    private final List<DataProvider> providers = new ArrayList<>();

    public DataGenerator(Path outputFolder) {
        this.packOutput = new PackOutput(outputFolder);
    }

    public PackOutput getPackOutput() {
        return packOutput;
    }

    public <T extends DataProvider> T addProvider(boolean run, T provider) {
        if (run) {
            providers.add(provider);
        }
        return provider;
    }

    public void run() {
        run(CachedOutput.NO_CACHE);
    }

    public void run(CachedOutput output) {
        for (DataProvider provider : providers) {
            provider.run(output).join();
        }
    }
}
