// Stand-in for NeoForge's FluidType: only what Servus calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
    private final String descriptionId;
    private final int lightLevel;

    /**
     * Takes its values directly; NeoForge's FluidType takes FluidType.Properties.
     */
    public FluidType(String descriptionId, int lightLevel) {
        this.descriptionId = descriptionId;
        this.lightLevel = lightLevel;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public int getLightLevel(FluidStack stack) {
        return lightLevel;
    }
}
