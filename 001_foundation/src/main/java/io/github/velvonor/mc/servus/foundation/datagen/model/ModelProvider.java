/*
 * Collects model builders keyed by a resolved location and, when write runs, saves each one as a
 * models json. For a model in the item folder whose name is a registered item, it also saves an
 * items definition, unless a raw definition was registered for that item. Raw definitions are
 * saved separately, each wrapped under "model". The type, tint and oversized maps are read only
 * while write runs, so they must be filled before it. Items fixes the folder to "item" and builds
 * with ItemModelBuilder.
 */
package io.github.velvonor.mc.servus.foundation.datagen.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * Generates model jsons and item model definitions.
 * A model location used as a key without a <code>namespace:</code> prefix is in
 * the mod's namespace, and its path is prefixed with the folder when it
 * contains no <code>/</code>.
 */
public class ModelProvider<T extends ModelBuilder<T>> {

    /**
     * Type given to an item whose Material.kindOf is non-null when no override is registered for
     * it.
     */
    private static final String MATERIAL_TYPE = "servus_foundation:material";

    protected final String modid;
    protected final String folder;
    private final Function<Identifier, T> factory;

    /**
     * One builder per resolved location. Insertion order is kept, so files are saved in the order
     * they were first requested.
     */
    private final Map<Identifier, T> generated = new LinkedHashMap<>();
    /**
     * An entry here replaces the computed type and also stops the "kind" property from being
     * written.
     */
    private final Map<Identifier, String> itemTypes = new HashMap<>();
    /**
     * A raw definition takes the place of the generated definition for the same item, so only one
     * items file is saved for that id.
     */
    private final Map<Identifier, JsonObject> rawItemModels = new LinkedHashMap<>();
    private final Set<Identifier> oversizedInGui = new HashSet<>();
    private final Map<Identifier, JsonArray> itemTints = new HashMap<>();

    public ModelProvider(String modid, String folder, Function<Identifier, T> factory) {
        this.modid = modid;
        this.folder = folder;
        this.factory = factory;
    }

    public Identifier modLoc(String path) {
        return Identifier.fromNamespaceAndPath(modid, path);
    }

    public Identifier mcLoc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * Worked examples with folder "block": "stone" becomes modid:block/stone, "x:y" becomes
     * x:block/y, and "minecraft:a/b" stays as it is because its path already has a slash.
     */
    private Identifier location(String path) {
        Identifier location = path.contains(":") ? Identifier.parse(path) : modLoc(path);
        return location.getPath().contains("/") ? location : location.withPrefix(folder + "/");
    }

    public T getBuilder(String path) {
        // A repeated name returns the same builder, so later calls add to it rather than replace
        // it.
        return generated.computeIfAbsent(location(path), factory);
    }

    public T withExistingParent(String name, Identifier parent) {
        return getBuilder(name).parent(getExistingFile(parent));
    }

    public T withExistingParent(String name, String parent) {
        // A parent without a namespace gets the mod's namespace but, unlike a model key, no folder
        // prefix, so "block/base" becomes modid:block/base.
        return withExistingParent(name, Identifier.parse(parent.contains(":") ? parent : modid + ":" + parent));
    }

    public ModelFile.ExistingModelFile getExistingFile(Identifier location) {
        return new ModelFile.ExistingModelFile(location);
    }

    public T cubeAll(String name, Identifier texture) {
        return withExistingParent(name, mcLoc("block/cube_all")).texture("all", texture);
    }

    public T orientable(String name, Identifier side, Identifier front, Identifier top) {
        return withExistingParent(name, mcLoc("block/orientable"))
                .texture("side", side)
                .texture("front", front)
                .texture("top", top);
    }

    public T cube(String name, Identifier down, Identifier up, Identifier north, Identifier south, Identifier east,
            Identifier west) {
        return withExistingParent(name, mcLoc("block/cube"))
                .texture("down", down)
                .texture("up", up)
                .texture("north", north)
                .texture("south", south)
                .texture("east", east)
                .texture("west", west)
                .texture("particle", north);
    }

    /**
     * Registers a raw item model definition, written as the "model" of the
     * item's definition file.
     */
    public void itemModelDefinition(Identifier itemId, JsonObject model) {
        rawItemModels.put(itemId, model);
    }

    /**
     * Overrides the item model type written to the generated item definition.
     */
    public void itemModelType(Identifier itemId, String type) {
        itemTypes.put(itemId, type);
    }

    /**
     * Adds tints to the generated item definition.
     */
    public void itemTints(Identifier itemId, JsonArray tints) {
        itemTints.put(itemId, tints);
    }

    public void oversizedInGui(Identifier itemId) {
        oversizedInGui.add(itemId);
    }

    /**
     * Saves go to the resource pack's "models" and "items" folders, and the returned future
     * completes only when every save has finished.
     */
    CompletableFuture<?> write(CachedOutput cache, PackOutput output) {
        PackOutput.PathProvider models = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "models");
        PackOutput.PathProvider items = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "items");
        List<CompletableFuture<?>> futures = new ArrayList<>();
        generated.forEach((location, builder) -> {
            futures.add(DataProvider.saveStable(cache, builder.toJson(), models.json(location)));
            Identifier itemId = itemOf(location);
            // Skipped when a raw definition exists, because the raw loop below writes that same
            // items file.
            if (itemId != null && !rawItemModels.containsKey(itemId)) {
                futures.add(DataProvider.saveStable(cache, itemDefinition(location, itemId), items.json(itemId)));
            }
        });
        // Raw definitions are saved even when no model builder exists for the item.
        rawItemModels.forEach((itemId, model) -> {
            JsonObject root = new JsonObject();
            root.add("model", model);
            futures.add(DataProvider.saveStable(cache, root, items.json(itemId)));
        });
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    private @Nullable Identifier itemOf(Identifier location) {
        // Only a provider using the "item" folder maps models to items. For example,
        // modid:item/ingot gives modid:ingot, while modid:item/tools/axe gives null because the
        // remaining path still has a slash.
        if (!folder.equals("item") || !location.getPath().startsWith("item/")) {
            return null;
        }
        Identifier itemId = location.withPath(location.getPath().substring("item/".length()));
        return !itemId.getPath().contains("/") && BuiltInRegistries.ITEM.containsKey(itemId) ? itemId : null;
    }

    private JsonObject itemDefinition(Identifier model, Identifier itemId) {
        JsonObject inner = new JsonObject();
        inner.addProperty("type", itemModelTypeOf(itemId));
        inner.addProperty("model", model.toString());
        // The kind is written only when no type override exists and the material lookup finds one.
        MaterialKind kind = itemTypes.containsKey(itemId) ? null : Material.kindOf(itemId);
        if (kind != null) {
            inner.addProperty("kind", kind.getSerializedName());
        }
        if (itemTints.containsKey(itemId)) {
            inner.add("tints", itemTints.get(itemId));
        }
        JsonObject root = new JsonObject();
        root.add("model", inner);
        // This flag sits at the root, beside "model", not inside it.
        if (oversizedInGui.contains(itemId)) {
            root.addProperty("oversized_in_gui", true);
        }
        return root;
    }

    private String itemModelTypeOf(Identifier itemId) {
        if (itemTypes.containsKey(itemId)) {
            return itemTypes.get(itemId);
        }
        // Without an override, a material item gets the material type and any other item gets
        // "minecraft:model".
        return Material.kindOf(itemId) != null ? MATERIAL_TYPE : "minecraft:model";
    }

    public static class Items extends ModelProvider<ItemModelBuilder> {

        public Items(String modid) {
            super(modid, "item", ItemModelBuilder::new);
        }

        public ItemModelBuilder basicItem(Item item) {
            return basicItem(BuiltInRegistries.ITEM.getKey(item));
        }

        public ItemModelBuilder basicItem(Identifier itemId) {
            // The id string has a namespace and no slash in its path, so modid:ingot resolves to
            // modid:item/ingot. Its layer0 texture is modid:item/ingot, under the vanilla
            // item/generated parent.
            return getBuilder(itemId.toString())
                    .parent(new ModelFile.UncheckedModelFile("item/generated"))
                    .texture("layer0", Identifier.fromNamespaceAndPath(itemId.getNamespace(), "item/" + itemId.getPath()));
        }
    }
}
