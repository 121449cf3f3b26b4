package io.github.velvonor.mc.servus.foundation.material;

/**
 * A block entity that holds a material slot, read by {@link Material#stamp}.
 */
public interface MaterialHolder {

    /** The slot this holder stamps a carried item with. */
    MaterialSlot materialSlot();
}
