package io.github.velvonor.mc.servus.foundation.side;

import java.util.Locale;

/** Which side rules the Configuration Carrot edits: the item modes or the fluid rows. */
public enum SideLayer {
    ITEMS,
    FLUIDS;

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public SideLayer next() {
        return this == ITEMS ? FLUIDS : ITEMS;
    }
}
