// Stand-in for Minecraft's RenderType: only what Servus calls.
package net.minecraft.client.renderer.rendertype;

/**
 * Name and setup only; the game's render types also draw.
 */
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
