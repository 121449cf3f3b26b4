// Stand-in for FML's mod loading: only what Servus calls.
// Builds the buses, constructs the @Mod classes, registers the
// @EventBusSubscriber classes and posts the loader's events, as the game's loader would.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.DataGenerator;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    /** What one load did: the server it started, the events it posted and what failed. */
    public record Loaded(List<Class<?>> mods, MinecraftServer server, Map<Class<?>, Event> events,
                         Map<ResourceKey<CreativeModeTab>, BuildCreativeModeTabContentsEvent> tabs,
                         List<String> subscribers, List<String> failures) {
        @SuppressWarnings("unchecked")
        public <E extends Event> E event(Class<E> type) {
            return (E) events.get(type);
        }

        /** A client data run: one generator writing into the folder, gathered by each mod's bus, then run. */
        public void runData(Path folder) {
            DataGenerator generator = new DataGenerator(folder);
            GatherDataEvent.Client event = new GatherDataEvent.Client(generator,
                    CompletableFuture.completedFuture(server.overworld().registryAccess()));
            for (Class<?> type : mods) {
                ModList.get().getModContainerById(type.getAnnotation(Mod.class).value()).orElseThrow().getEventBus().post(event);
            }
            generator.run();
        }
    }

    private static Loaded loaded;

    private ModLoader() {
    }

    /** Loads the given @Mod classes once per JVM; later calls with the same classes return the first load. */
    public static synchronized Loaded load(Class<?>... modClasses) {
        List<Class<?>> mods = List.of(modClasses);
        if (loaded != null) {
            if (!loaded.mods().equals(mods)) {
                throw new IllegalStateException("Mods already loaded: " + loaded.mods());
            }
            return loaded;
        }
        List<String> failures = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        Map<String, IEventBus> buses = new LinkedHashMap<>();
        for (Class<?> type : mods) {
            String modId = type.getAnnotation(Mod.class).value();
            IEventBus bus = BusBuilder.builder().build();
            buses.put(modId, bus);
            try {
                // Only a constructor taking (IEventBus, ModContainer) is looked up. FML also
                // accepts other parameter sets, such as one that takes a Dist or one with no
                // parameters. A mod without this exact constructor ends up only in failures, yet
                // its subscribers below are still registered.
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, new ModContainer(modId, bus));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                failures.add("construct " + modId + ": " + cause(e));
            }
            registerSubscribers(type, buses, subscribers, failures);
        }
        Map<Class<?>, Event> events = new LinkedHashMap<>();
        Consumer<Event> postToMods = event -> {
            events.put(event.getClass(), event);
            for (IEventBus bus : buses.values()) {
                post(bus, event, failures);
            }
        };
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort((a, b) -> Integer.compare(order(a), order(b)));
        for (Registry<?> registry : registries) {
            postToMods.accept(new net.neoforged.neoforge.registries.RegisterEvent(registry.key()));
        }
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        postToMods.accept(capabilities);
        net.neoforged.neoforge.capabilities.VanillaCapabilities.register(capabilities);
        postToMods.accept(new RegisterPayloadHandlersEvent());
        postToMods.accept(new RegisterTicketControllersEvent());
        postToMods.accept(new RegisterGameTestsEvent());
        Map<ResourceKey<CreativeModeTab>, BuildCreativeModeTabContentsEvent> tabs = new LinkedHashMap<>();
        for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id));
            tabs.put(event.getTabKey(), event);
            postToMods.accept(event);
        }
        // These client-side events are posted on every run here, while FML posts them only on the
        // client.
        for (Event event : List.of(new FMLClientSetupEvent(), new RegisterMenuScreensEvent(),
                new EntityRenderersEvent.RegisterRenderers(), new RegisterColorHandlersEvent.BlockTintSources(),
                new RegisterItemModelsEvent(), new RegisterPictureInPictureRenderersEvent(),
                new RegisterRenderPipelinesEvent(), new ModelEvent.RegisterStandalone())) {
            postToMods.accept(event);
        }

        MinecraftServer server = new MinecraftServer();
        RegisterCommandsEvent commands = new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(server.overworld().registryAccess()));
        AddServerReloadListenersEvent reload = new AddServerReloadListenersEvent();
        for (Event event : List.of(commands, reload)) {
            events.put(event.getClass(), event);
            post(NeoForge.EVENT_BUS, event, failures);
        }
        List<Path> roots = dataRoots(failures);
        ResourceManager resources = ResourceManager.ofRoots(roots);
        reload.getListeners().forEach((id, listener) -> {
            try {
                listener.reload(resources);
            } catch (RuntimeException e) {
                failures.add("reload " + id + ": " + cause(e));
            }
        });
        server.getRecipeManager().replaceRecipes(recipes(roots, failures));
        server.replaceLootTables(lootTables(roots, failures));
        bindTags(roots, failures);
        injectLanguage(failures);
        post(NeoForge.EVENT_BUS, new ServerStartedEvent(server), failures);
        loaded = new Loaded(mods, server, Collections.unmodifiableMap(events), tabs, subscribers, failures);
        return loaded;
    }

    private static int order(Registry<?> registry) {
        ResourceKey<?> key = registry.key();
        return key.equals(Registries.BLOCK) ? 0 : key.equals(Registries.FLUID) ? 1 : key.equals(Registries.ITEM) ? 2 : 3;
    }

    private static void post(IEventBus bus, Event event, List<String> failures) {
        try {
            bus.post(event);
        } catch (RuntimeException | LinkageError e) {
            failures.add(event.getClass().getSimpleName() + ": " + cause(e));
        }
    }

    /** Registers each static @SubscribeEvent method of the mod's @EventBusSubscriber classes on the bus its event belongs to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerSubscribers(Class<?> modClass, Map<String, IEventBus> buses, List<String> subscribers, List<String> failures) {
        // The @EventBusSubscriber list of dists is never read, so a client-only subscriber is
        // registered too. FML skips subscribers whose dists exclude the running side.
        for (String name : classNames(modClass, failures)) {
            try {
                Class<?> type = Class.forName(name, false, modClass.getClassLoader());
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber == null) {
                    continue;
                }
                IEventBus modBus = buses.get(subscriber.modid());
                subscribers.add(name);
                for (Method method : type.getDeclaredMethods()) {
                    SubscribeEvent settings = method.getAnnotation(SubscribeEvent.class);
                    if (settings == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                        continue;
                    }
                    Class eventType = method.getParameterTypes()[0];
                    IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
                    method.setAccessible(true);
                    bus.addListener(settings.priority(), settings.receiveCanceled(), eventType, (Consumer<Event>) event -> {
                        try {
                            method.invoke(null, event);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(name + "#" + method.getName() + ": " + cause(e), e);
                        }
                    });
                }
            } catch (ClassNotFoundException | LinkageError e) {
                failures.add("subscriber " + name + ": " + cause(e));
            }
        }
    }

    /** The classes below the mod class's package, read from its folder or jar. */
    private static List<String> classNames(Class<?> modClass, List<String> failures) {
        // Only classes in the mod class's package and below are scanned for subscribers, while FML
        // uses the annotation scan of the whole mod file.
        String packagePath = modClass.getPackageName().replace('.', '/');
        try {
            URI location = modClass.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path root = Paths.get(location);
            if (!Files.isDirectory(root)) {
                root = FileSystems.newFileSystem(root).getPath("/");
            }
            Path top = root;
            try (Stream<Path> files = Files.walk(root.resolve(packagePath))) {
                return files.map(path -> top.relativize(path).toString())
                        .filter(path -> path.endsWith(".class") && !path.contains("module-info"))
                        .map(path -> path.substring(0, path.length() - 6).replace('/', '.'))
                        .sorted().toList();
            }
        } catch (Exception e) {
            failures.add("scan " + modClass.getName() + ": " + cause(e));
            return List.of();
        }
    }

    /** The resource roots on the class path that hold a data folder. */
    private static List<Path> dataRoots(List<String> failures) {
        List<Path> roots = new ArrayList<>();
        try {
            for (URI uri : Collections.list(ModLoader.class.getClassLoader().getResources("data")).stream().map(url -> {
                try {
                    return url.toURI();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList()) {
                Path data = "jar".equals(uri.getScheme()) ? jarPath(uri) : Paths.get(uri);
                roots.add(data.getParent() == null ? data.getRoot() : data.getParent());
            }
        } catch (IOException | RuntimeException e) {
            failures.add("data roots: " + cause(e));
        }
        return roots;
    }

    private static Path jarPath(URI uri) {
        try {
            return FileSystems.newFileSystem(uri, Map.of()).getPath("/data");
        } catch (java.nio.file.FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(uri).getPath("/data");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every data/<namespace>/recipe/**.json under the roots, read through the recipe's serializer. */
    private static List<RecipeHolder<?>> recipes(List<Path> roots, List<String> failures) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (Path root : roots) {
            try (Stream<Path> namespaces = Files.list(root.resolve("data"))) {
                for (Path namespace : namespaces.toList()) {
                    Path folder = namespace.resolve("recipe");
                    if (!Files.isDirectory(folder)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                            String path = folder.relativize(file).toString().replace('\\', '/');
                            Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                    path.substring(0, path.length() - 5));
                            try {
                                recipes.add(RecipeManager.fromJson(ResourceKey.create(Registries.RECIPE, id),
                                        JsonParser.parseString(Files.readString(file))));
                            } catch (RuntimeException e) {
                                failures.add("recipe " + id + ": " + cause(e));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                failures.add("recipes in " + root + ": " + cause(e));
            }
        }
        return recipes;
    }

    /** Every data/<namespace>/loot_table/**.json under the roots, read back as the data run wrote it. */
    private static Map<Identifier, LootTable> lootTables(List<Path> roots, List<String> failures) {
        Map<Identifier, LootTable> tables = new LinkedHashMap<>();
        for (Path root : roots) {
            try (Stream<Path> namespaces = Files.list(root.resolve("data"))) {
                for (Path namespace : namespaces.toList()) {
                    Path folder = namespace.resolve("loot_table");
                    if (!Files.isDirectory(folder)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                            String path = folder.relativize(file).toString().replace('\\', '/');
                            Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                    path.substring(0, path.length() - 5));
                            try {
                                tables.put(id, LootTable.fromJson(JsonParser.parseString(Files.readString(file)).getAsJsonObject()));
                            } catch (RuntimeException e) {
                                failures.add("loot table " + id + ": " + cause(e));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                failures.add("loot tables in " + root + ": " + cause(e));
            }
        }
        return tables;
    }

    /** Every assets/<namespace>/lang/en_us.json on the class path, given to Language as the one language. */
    private static void injectLanguage(List<String> failures) {
        Map<String, String> translations = new LinkedHashMap<>();
        try {
            for (URI uri : Collections.list(ModLoader.class.getClassLoader().getResources("assets")).stream().map(url -> {
                try {
                    return url.toURI();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList()) {
                Path assets = "jar".equals(uri.getScheme()) ? jarPath(uri).resolveSibling("assets") : Paths.get(uri);
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespace : namespaces.toList()) {
                        Path file = namespace.resolve("lang/en_us.json");
                        if (Files.isRegularFile(file)) {
                            JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()
                                    .forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            failures.add("language: " + cause(e));
        }
        net.minecraft.locale.Language.inject(new net.minecraft.locale.Language(translations));
    }

    /** Every data/<namespace>/tags/<registry>/**.json under the roots, bound to the registered values it names. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bindTags(List<Path> roots, List<String> failures) {
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root.resolve("data"))) {
                for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                    Path relative = root.resolve("data").relativize(file);
                    // Only the first folder under tags names the registry. A folder such as
                    // tags/worldgen/biome resolves to worldgen, finds no registry and is skipped,
                    // while Minecraft reads it as the biome registry's tags.
                    if (relative.getNameCount() < 4 || !relative.getName(1).toString().equals("tags")) {
                        continue;
                    }
                    String registryPath = relative.getName(2).toString().replace("/", "");
                    Registry registry = BuiltInRegistries.REGISTRY.getValue(Identifier.withDefaultNamespace(registryPath));
                    if (!(registry instanceof net.minecraft.core.MappedRegistry mapped)) {
                        continue;
                    }
                    String name = relative.subpath(3, relative.getNameCount()).toString().replace('\\', '/');
                    Identifier id = Identifier.fromNamespaceAndPath(relative.getName(0).toString().replace("/", ""),
                            name.substring(0, name.length() - 5));
                    TagKey tag = TagKey.create(registry.key(), id);
                    List<Object> values = new ArrayList<>();
                    registry.getTagOrEmpty(tag).forEach(holder -> values.add(((net.minecraft.core.Holder) holder).value()));
                    // Each file only adds to what the tag already holds, and the replace field is
                    // not read. In Minecraft, replace set to true discards the entries that
                    // earlier packs gave.
                    for (var value : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("values")) {
                        // Entries that name another tag with # and object-form entries both become
                        // null and are skipped, so nested tags add nothing here, while Minecraft
                        // resolves them. Ids that are not registered are dropped silently, where
                        // Minecraft fails to load a tag whose required entry is missing.
                        Identifier valueId = value.isJsonPrimitive() && !value.getAsString().startsWith("#")
                                ? Identifier.parse(value.getAsString()) : null;
                        if (valueId != null && registry.containsKey(valueId) && !values.contains(registry.getValue(valueId))) {
                            values.add(registry.getValue(valueId));
                        }
                    }
                    mapped.bindTag(tag, values);
                }
            } catch (IOException | RuntimeException e) {
                failures.add("tags in " + root + ": " + cause(e));
            }
        }
    }

    private static String cause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.toString();
    }
}
