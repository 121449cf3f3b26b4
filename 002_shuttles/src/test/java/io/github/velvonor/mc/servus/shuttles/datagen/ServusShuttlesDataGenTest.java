/*
 * Runs one data generation pass of the loaded mods into a JUnit temporary folder before the tests.
 * It then parses the written JSON to check a lang entry, a tooltip format, and a blockstate
 * variant's model and rotation.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServusShuttlesDataGenTest {

    @TempDir
    static Path out;

    /** One client data run of both loaded mods into the temporary folder. */
    @BeforeAll
    static void runData() {
        ShuttlesWorld.LOADED.runData(out);
    }

    private static JsonObject read(String path) throws IOException {
        // Paths are resolved against the output folder; a missing file makes Files.readString
        // throw, and the test fails with an IOException.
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
        // The east-facing online variant uses the online model turned 90 degrees about the
        // vertical axis.
        assertEquals(90, east.get("y").getAsInt());
    }
}
