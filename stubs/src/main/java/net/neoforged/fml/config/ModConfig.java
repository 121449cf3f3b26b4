// Stand-in for FML's ModConfig: only what Servus calls.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public record ModConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container) {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }
}
