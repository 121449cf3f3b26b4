package io.github.velvonor.mc.servus.foundation.logistics.channel;

/**
 * The 16 channel colours, indexed like the dyes: a channel stores the index, never the ARGB value.
 */
public final class ChannelColours {

    /** Dye names, used in the "color.minecraft.&lt;dye&gt;" translation keys. */
    private static final String[] DYES = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    /** Display colours, in the same order as DYES. */
    private static final int[] ARGB = {
            0xFFF2F2F2, 0xFFF28C1C, 0xFFC44FBE, 0xFF4FB6E0, 0xFFF5D43A, 0xFF7CCB2A, 0xFFF29BB5, 0xFF4A4F54,
            0xFF9C9C96, 0xFF178F96, 0xFF7D2FB5, 0xFF3443A6, 0xFF7A5030, 0xFF5A7419, 0xFFB3302A, 0xFF1F1F24};

    private ChannelColours() {
    }

    /** Whether the index names one of the 16 colours. */
    public static boolean valid(int colour) {
        return colour >= 0 && colour < ARGB.length;
    }

    /** The display colour of an index; an unknown index shows as the first colour. */
    public static int argb(int colour) {
        return ARGB[valid(colour) ? colour : 0];
    }

    /** The dye name of an index; an unknown index names the first dye. */
    public static String dye(int colour) {
        return DYES[valid(colour) ? colour : 0];
    }
}
