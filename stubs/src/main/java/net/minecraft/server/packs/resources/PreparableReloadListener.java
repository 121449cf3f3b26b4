// Stand-in for Minecraft's PreparableReloadListener: only what Servus calls.
// Something the host reloads from the data files.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
