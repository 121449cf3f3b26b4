/*
 * Collects item models through the inherited item model registry and writes them as one data
 * provider; run first lets subclasses add models in registerModels, then hands the registry and
 * the pack output to write.
 */
package io.github.velvonor.mc.servus.foundation.datagen.model;

import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public abstract class ItemModelProvider extends ModelProvider.Items implements DataProvider {

    private final PackOutput output;

    protected ItemModelProvider(PackOutput output, String modid) {
        super(modid);
        this.output = output;
    }

    /** Register all item models. */
    protected abstract void registerModels();

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        // Registration has to come before write so the models exist when they are serialized.
        registerModels();
        return write(cache, output);
    }

    @Override
    public String getName() {
        return "Item models: " + this.modid;
    }
}
