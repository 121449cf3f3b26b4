/*
 * Builds the chat lines the potato shows for a duct. First comes a header naming the centre or a
 * side, then one line for each carried line in `Line` order. The data line always gets its tier
 * summary. Other lines get a run summary at the centre, or at a side the mode, channel, run size
 * and endpoint tally. Item sides also show the side's priority. Channel names are looked up in
 * server-side data, so on the client every channel shows as the default.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import io.github.velvonor.mc.servus.foundation.data.CableTier;
import io.github.velvonor.mc.servus.foundation.logistics.channel.Channel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.DuctChannelData;
import io.github.velvonor.mc.servus.foundation.logistics.network.EndpointTally;
import io.github.velvonor.mc.servus.foundation.logistics.network.LineNetwork;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The potato's report on a duct: a header for the centre or the side, then one line per carried
 * line.
 */
public final class DuctReport {
    private static final String KEY = "message.servus_foundation.potato.";

    private DuctReport() {}

    /** The report for the arm (or centre) at the given location. */
    public static List<Component> at(UtilityDuctBlockEntity duct, Vec3 location) {
        // The `Direction` from `hitArm` goes straight to `of`, where null reports the centre.
        return of(duct, UtilityDuctBlock.hitArm(duct, location, duct.getBlockPos()));
    }

    /** A side of {@code null} reports the centre. */
    public static List<Component> of(UtilityDuctBlockEntity duct, Direction side) {
        List<Component> lines = new ArrayList<>();
        lines.add(side == null
                ? Component.translatable(KEY + "duct_centre")
                : Component.translatable(KEY + "duct_side",
                        Component.translatable("gui.servus_foundation.side." + side.getSerializedName())));
        for (Line line : Line.VALUES) {
            // Lines the duct does not carry are skipped, so the list holds the header plus one
            // entry per carried line.
            if (!duct.has(line)) {
                continue;
            }
            // The data line is reported the same way at the centre and at any side.
            lines.add(line == Line.DATA
                    ? dataLine(duct)
                    : side == null
                            ? runLine(duct, line)
                            : sideLine(duct, line, side));
        }
        return lines;
    }

    private static Component runLine(UtilityDuctBlockEntity duct, Line line) {
        return Component.translatable(KEY + "run", lineName(line), runSize(duct, line));
    }

    private static Component sideLine(UtilityDuctBlockEntity duct, Line line, Direction side) {
        int channel = duct.channel(line, side);
        // Without a network the tally is built from an empty list of block sides.
        EndpointTally tally = EndpointTally.of(
                channel,
                duct.<LineNetwork<?>>network(line).map(LineNetwork::blockSides).orElse(List.of()));
        // The mode's enum name, lowercased, completes the translation key, so renaming a mode
        // constant needs a matching translation.
        Component mode = Component.translatable("gui.servus_foundation.mode."
                + duct.mode(line, side).name().toLowerCase(Locale.ROOT));
        if (line == Line.ITEM) {
            // The priority sits between the channel name and the run size, so the item translation
            // must take its arguments in this order.
            return Component.translatable(KEY + "item_side",
                    lineName(line), mode, channelName(duct, channel),
                    duct.priority(side), runSize(duct, line), tally.in(), tally.out());
        }
        return Component.translatable(KEY + "side",
                lineName(line), mode, channelName(duct, channel),
                runSize(duct, line), tally.in(), tally.out());
    }

    private static Component dataLine(UtilityDuctBlockEntity duct) {
        CableTier tier = duct.dataTier();
        // The load is read at this duct's own node position. It is 0 when there is no data
        // network.
        int load = duct.dataNetwork()
                .map(net -> net.load(Conversions.toNodePos(duct.getBlockPos())))
                .orElse(0);
        return Component.translatable(KEY + "data",
                lineName(Line.DATA),
                duct.lineItem(Line.DATA).getDefaultInstance().getHoverName(),
                (int) Math.round(tier.itemsPerSecond()), load);
    }

    private static Component lineName(Line line) {
        return ServusLogisticsItems.lineItem(line).getDefaultInstance().getHoverName();
    }

    private static int runSize(UtilityDuctBlockEntity duct, Line line) {
        // The run size is the network's size, or 0 when the line has no network.
        return duct.network(line).map(ServusNetwork::size).orElse(0);
    }

    private static Component channelName(UtilityDuctBlockEntity duct, int id) {
        // The channel list is reached only through a server level. On the client, and for an id
        // with no entry, the default channel is used.
        Channel found = duct.getLevel() instanceof ServerLevel server
                ? DuctChannelData.get(server.getServer()).list().get(id)
                : null;
        Channel channel = found == null ? Channel.DEFAULT : found;
        MutableComponent name = channel.isDefault()
                ? Component.translatable("gui.servus_foundation.channel.default")
                : Component.literal("\"" + channel.name() + "\"");
        // The alpha byte is masked off before colouring, e.g. 0xFF3366CC becomes 0x3366CC.
        return name.withStyle(s -> s.withColor(TextColor.fromRgb(channel.argb() & 0xffffff)));
    }
}
