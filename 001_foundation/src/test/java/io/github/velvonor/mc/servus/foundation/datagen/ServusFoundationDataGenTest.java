/*
 * Runs data generation once into a JUnit temporary folder before any test of the class. The tests
 * then parse the JSON written there: the coal generator's blockstate variants and lit model, and
 * the sink recipe saved as a stone material recipe.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServusFoundationDataGenTest {

    @TempDir
    static Path out;

    /** One client data run of the loaded mods into the temporary folder. */
    @BeforeAll
    static void runData() {
        ModLoader.load(ServusFoundation.class).runData(out);
    }

    private static JsonObject read(String path) throws IOException {
        // The path is relative to the output folder; a file that is missing makes the read throw
        // IOException.
        return JsonParser.parseString(Files.readString(out.resolve(path))).getAsJsonObject();
    }

    /** The variant whose key holds exactly the given name=value pairs, in any order. */
    private static JsonObject variant(JsonObject variants, String... properties) {
        return variants.entrySet().stream()
                .filter(entry -> Set.of(entry.getKey().split(",")).equals(Set.of(properties)))
                .findFirst().orElseThrow().getValue().getAsJsonObject();
    }

    @Test
    void generatorGetsItsBlockStateAndModels() throws IOException {
        JsonObject variants = read("assets/servus_foundation/blockstates/coal_generator.json").getAsJsonObject("variants");
        JsonObject lit = variant(variants, "facing=east", "half=lower", "lit=true");
        assertEquals("servus_foundation:block/coal_generator_lit", lit.get("model").getAsString());
        // A y rotation of 90 turns the model a quarter turn, from its north-facing front to east.
        assertEquals(90, lit.get("y").getAsInt());
        assertEquals("servus_foundation:block/coal_generator_chimney",
                variant(variants, "facing=north", "half=upper", "lit=true").get("model").getAsString());

        JsonObject model = read("assets/servus_foundation/models/block/coal_generator_lit.json");
        // The lit model keeps the orientable parent and swaps only its front texture.
        assertEquals("minecraft:block/orientable", model.get("parent").getAsString());
        assertEquals("servus_foundation:block/coal_generator_front_lit",
                model.getAsJsonObject("textures").get("front").getAsString());
    }

    @Test
    void stoneRecipesAreSavedAsMaterialRecipesOfTheirKind() throws IOException {
        JsonObject sink = read("data/servus_foundation/recipe/sink.json");
        assertEquals("servus_foundation:material_shaped", sink.get("type").getAsString());
        assertEquals("stone", sink.get("kind").getAsString());
        // The leading # makes the B key a tag of stones rather than a single item.
        assertEquals("#servus_foundation:stones", sink.getAsJsonObject("key").get("B").getAsString());
        assertEquals(8, sink.getAsJsonObject("result").get("count").getAsInt());
    }
}
