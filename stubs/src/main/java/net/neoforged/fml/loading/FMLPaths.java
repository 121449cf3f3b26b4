// Stand-in for FML's FMLPaths: only what Servus calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** GAMEDIR is the system property "standin.gameDir" (default: working directory). */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path game = Path.of(System.getProperty("standin.gameDir", ".")).toAbsolutePath().normalize();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
