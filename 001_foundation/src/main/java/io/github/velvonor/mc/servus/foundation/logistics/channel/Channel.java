package io.github.velvonor.mc.servus.foundation.logistics.channel;

import java.util.UUID;

/**
 * A colour channel used by the ducts: id, owning team, name, colour and an optional icon.
 */
public record Channel(int id, UUID team, String name, int colour, String icon) {

    /** The channel that can never be deleted. */
    public static final Channel DEFAULT = new Channel(0, null, "", 0, null);

    /**
     * Identity is by id alone, so any channel with id 0 counts as the default whatever its other
     * fields hold.
     */
    public boolean isDefault() {
        return id == 0;
    }

    /** The colour as displayed. */
    public int argb() {
        return ChannelColours.argb(colour);
    }
}
