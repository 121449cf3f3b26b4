package io.github.velvonor.mc.servus.foundation.datagen.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Generates blockstate files, block models and item models.
 * Register blocks and their models in {@link #registerStatesAndModels()}.
 */
public abstract class BlockStateProvider implements DataProvider {

    private final PackOutput output;
    private final String modid;
    private final ModelProvider<BlockModelBuilder> blockModels;
    private final ModelProvider.Items itemModels;
    /**
     * Insertion order keeps blockstate files in registration order. Suppliers are read only in
     * run, so changes made after a builder is returned are still written.
     */
    private final Map<Block, Supplier<JsonObject>> states = new LinkedHashMap<>();

    protected BlockStateProvider(PackOutput output, String modid) {
        this.output = output;
        this.modid = modid;
        this.blockModels = new ModelProvider<>(modid, "block", BlockModelBuilder::new);
        this.itemModels = new ModelProvider.Items(modid);
    }

    /** Register all block states and models here. */
    protected abstract void registerStatesAndModels();

    /** Block model builder ({@code assets/<modid>/models/block/}). */
    public ModelProvider<BlockModelBuilder> models() {
        return blockModels;
    }

    /** Item model builder ({@code assets/<modid>/models/item/}). */
    public ModelProvider.Items itemModels() {
        return itemModels;
    }

    /** A model in this mod's namespace, e.g. {@code modLoc("block/copper_gear")}. */
    public Identifier modLoc(String path) {
        return Identifier.fromNamespaceAndPath(modid, path);
    }

    /** A vanilla model, e.g. {@code mcLoc("block/oak_planks")}. */
    public Identifier mcLoc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private static String name(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).getPath();
    }

    /** Declare a variant-based blockstate for a block; returns its builder. */
    public VariantBlockStateBuilder getVariantBuilder(Block block) {
        VariantBlockStateBuilder builder = new VariantBlockStateBuilder(block);
        // Registered before the caller configures it; the JSON is taken only in run, so later
        // variants and parts still count.
        register(block, builder::toJson);
        return builder;
    }

    /** Declare a multipart blockstate for a block; returns its builder. */
    public MultiPartBlockStateBuilder getMultipartBuilder(Block block) {
        MultiPartBlockStateBuilder builder = new MultiPartBlockStateBuilder(block);
        register(block, builder::toJson);
        return builder;
    }

    private void register(Block block, Supplier<JsonObject> json) {
        // Each block gets one blockstate. A second getVariantBuilder, getMultipartBuilder or
        // simpleBlock for the same block throws instead of replacing the first.
        if (states.putIfAbsent(block, json) != null) {
            throw new IllegalStateException("Block state of " + block + " written twice");
        }
    }

    // ----- one-call helpers ---------------------------------------

    /** A {@code cube_all} model named after the block, in {@code block/}. */
    public ModelFile cubeAll(Block block) {
        // The model is named by the registry path alone, e.g. block "mymod:copper_gear" gives
        // model "copper_gear" with texture "mymod:block/copper_gear".
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return models().cubeAll(id.getPath(), id.withPrefix("block/"));
    }

    /** A single, unrotated model shared by all block states. */
    public void simpleBlock(Block block, ModelFile model) {
        getVariantBuilder(block).single(new ConfiguredModel(model));
    }

    /** An item model parented to {@code model}. */
    public void simpleBlockItem(Block block, ModelFile model) {
        // The full registry key, namespace included, names the item model.
        itemModels.getBuilder(BuiltInRegistries.BLOCK.getKey(block).toString()).parent(model);
    }

    /** {@link #simpleBlock} plus {@link #simpleBlockItem}. */
    public void simpleBlockWithItem(Block block, ModelFile model) {
        simpleBlock(block, model);
        simpleBlockItem(block, model);
    }

    /** A block state that rotates {@code model} to match {@link BlockStateProperties#FACING}. */
    public void directionalBlock(Block block, ModelFile model) {
        // The block must have the FACING property. The model is drawn facing up: UP stays
        // unrotated, DOWN gets x=180, and a horizontal facing gets x=90 plus a y from
        // ModelRotations.
        getVariantBuilder(block).forAllStates(state -> {
            Direction facing = state.getValue(BlockStateProperties.FACING);
            return ConfiguredModel.builder()
                    .modelFile(model)
                    .rotationX(facing == Direction.DOWN ? 180
                            : facing.getAxis().isHorizontal() ? 90 : 0)
                    .rotationY(facing.getAxis().isVertical() ? 0 : ModelRotations.rotationY(facing))
                    .build();
        });
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        // Registration happens on every run, so running the same instance twice registers each
        // block again and register throws.
        registerStatesAndModels();

        PackOutput.PathProvider blockstates = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "blockstates");
        List<CompletableFuture<?>> futures = new ArrayList<>();
        // Each supplier is called here, after all registration, so every file reflects its
        // builder's final contents.
        states.forEach((block, json) -> futures.add(
                DataProvider.saveStable(cache, json.get(), blockstates.json(BuiltInRegistries.BLOCK.getKey(block)))));

        futures.add(blockModels.write(cache, output));
        futures.add(itemModels.write(cache, output));
        // Completes once every blockstate, block model and item model file has been saved.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() {
        return "Block states and models: " + modid;
    }
}
