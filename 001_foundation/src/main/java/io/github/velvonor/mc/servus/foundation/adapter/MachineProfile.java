package io.github.velvonor.mc.servus.foundation.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.foundation.side.RelativeSide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed machine profile: the blocks it applies to, the recipe type the machine
 * processes, the role of each relative side, and the default upkeep item and level.
 * Sides the profile leaves out are OFF.
 */
public record MachineProfile(
        List<String> blocks,
        String recipeType,
        Map<RelativeSide, Role> sides,
        String upkeepItem,
        int upkeepLevel) {
    /** The upkeep level used when {@code upkeep.level} is absent. */
    public static final int DEFAULT_LEVEL = 16;

    /** The machine's role at one side. */
    public enum Role {
        INGREDIENTS,
        UPKEEP,
        OUTPUT,
        OFF
    }

    public MachineProfile {
        // An immutable copy. List.copyOf rejects null elements.
        blocks = List.copyOf(blocks);
        var all = new EnumMap<RelativeSide, Role>(RelativeSide.class);
        for (var side : RelativeSide.values()) {
            // Sides the map leaves out become OFF.
            all.put(side, sides.getOrDefault(side, Role.OFF));
        }
        // Every side gets an entry, so lookups never return null.
        sides = Collections.unmodifiableMap(all);
    }

    /** The role at the given side, OFF where the profile named none. */
    public Role role(RelativeSide side) {
        return sides.get(side);
    }

    /**
     * Parses a profile from JSON. Unknown side or role names throw; keys the parser
     * doesn't read are ignored. Only {@code blocks} and {@code recipe_type} are required.
     */
    public static MachineProfile parse(JsonObject json) {
        // Only presence is checked here. A non-string recipe_type or block entry throws when it is
        // read below.
        if (!json.has("blocks") || !json.get("blocks").isJsonArray() || !json.has("recipe_type")) {
            throw new IllegalArgumentException("a machine profile needs blocks and recipe_type");
        }
        var blocks = new ArrayList<String>();
        for (JsonElement block : json.getAsJsonArray("blocks")) {
            blocks.add(block.getAsString());
        }
        var sides = new EnumMap<RelativeSide, Role>(RelativeSide.class);
        if (json.has("sides")) {
            for (var entry : json.getAsJsonObject("sides").entrySet()) {
                sides.put(
                        RelativeSide.valueOf(entry.getKey().toUpperCase(Locale.ROOT)),
                        Role.valueOf(entry.getValue().getAsString().toUpperCase(Locale.ROOT)));
            }
        }
        String upkeepItem = "";
        // The level is not clamped here. The adapter clamps it when applying defaults.
        int upkeepLevel = DEFAULT_LEVEL;
        if (json.has("upkeep")) {
            JsonObject upkeep = json.getAsJsonObject("upkeep");
            // A missing item leaves the string empty, which the adapter treats as no default
            // upkeep item.
            upkeepItem = upkeep.has("item") ? upkeep.get("item").getAsString() : "";
            upkeepLevel = upkeep.has("level") ? upkeep.get("level").getAsInt() : DEFAULT_LEVEL;
        }
        return new MachineProfile(blocks, json.get("recipe_type").getAsString(), sides, upkeepItem, upkeepLevel);
    }
}
