package io.github.velvonor.mc.servus.shuttles.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.data.event.GatherDataEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServusShuttlesDataGenTest {

    @TempDir
    static Path out;

    /** One client data run: the event goes to the shuttles mod's bus, as a data run posts it. */
    @BeforeAll
    static void runData() {
        DataGenerator generator = new DataGenerator(out);
        HolderLookup.Provider registries = ShuttlesWorld.LOADED.server().overworld().registryAccess();
        ModList.get().getModContainerById("servus_shuttles").orElseThrow().getEventBus()
                .post(new GatherDataEvent.Client(generator, CompletableFuture.completedFuture(registries)));
        generator.run();
    }

    private static JsonObject read(String path) throws IOException {
        return JsonParser.parseString(Files.readString(out.resolve(path))).getAsJsonObject();
    }

    @Test
    void dataRunWritesTheLangAndTheTerminalBlockState() throws IOException {
        JsonObject lang = read("assets/servus_shuttles/lang/en_us.json");
        assertEquals("Heavy Duty Rack", lang.get("block.servus_shuttles.heavy_rack").getAsString());
        assertEquals("Wood: %s", lang.get("tooltip.servus_shuttles.heavy_rack.wood").getAsString());

        JsonObject variants = read("assets/servus_shuttles/blockstates/storage_terminal.json").getAsJsonObject("variants");
        // Variant keys list the properties in any order.
        JsonObject east = variants.entrySet().stream()
                .filter(entry -> Set.of(entry.getKey().split(",")).equals(Set.of("online=true", "facing=east")))
                .findFirst().orElseThrow().getValue().getAsJsonObject();
        assertEquals("servus_shuttles:block/storage_terminal_online", east.get("model").getAsString());
        assertEquals(90, east.get("y").getAsInt());
    }
}
