/*
 * Server-side handlers for channel requests made through an open UtilityDuctMenu. Each public
 * request first resolves the player's open, still-valid menu, and line-based requests also resolve
 * a usable line. Requests that name a channel check that it belongs to the given team, and any
 * failed check returns false before anything changes. On success the request updates the duct side
 * or DuctChannelData, then calls sendCableChannels(true) on the menu. cableChannels assembles the
 * CableChannelsPayload from ChannelUses and the team's channel list.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import io.github.velvonor.mc.servus.foundation.logistics.channel.Channel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ChannelList;
import io.github.velvonor.mc.servus.foundation.logistics.channel.DuctChannelData;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.network.ChannelUses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public final class ChannelRequests {

  private ChannelRequests() {}

  /** Bind or unbind (channel 0) the side a player has open. */
  public static boolean setSideChannel(Player player, UUID team, int lineOrdinal, int id) {
    Optional<UtilityDuctMenu> menu = openMenu(player);
    Optional<Line> line = channelLine(menu, lineOrdinal);
    // Id 0 skips the ownership check, so unbinding works on any usable line; any other id must be
    // one of the team's channels.
    if (line.isEmpty() || (id != 0 && ownChannel(player, team, id).isEmpty())) {
      return false;
    }
    menu.get().duct().setChannel(line.get(), menu.get().side(), id);
    menu.get().sendCableChannels(true);
    return true;
  }

  public static boolean create(Player player, UUID team, int lineOrdinal, String name,
      int colour, String icon) {
    Optional<UtilityDuctMenu> menu = openMenu(player);
    Optional<Line> line = channelLine(menu, lineOrdinal);
    if (line.isEmpty()) {
      return false;
    }
    // If creation yields nothing, the side keeps its current binding.
    Optional<Channel> created = data(player).create(team, name, colour, icon);
    if (created.isEmpty()) {
      return false;
    }
    // Bind the new channel to the side the player has open.
    menu.get().duct().setChannel(line.get(), menu.get().side(), created.get().id());
    menu.get().sendCableChannels(true);
    return true;
  }

  public static boolean edit(Player player, UUID team, int id, String name, int colour, String icon) {
    Optional<UtilityDuctMenu> menu = openMenu(player);
    // Editing changes only the channel record, so no line is needed, only an open menu.
    if (menu.isEmpty() || ownChannel(player, team, id).isEmpty()) {
      return false;
    }
    if (data(player).edit(id, name, colour, icon).isEmpty()) {
      return false;
    }
    menu.get().sendCableChannels(true);
    return true;
  }

  public static boolean delete(Player player, UUID team, int lineOrdinal, int id) {
    Optional<UtilityDuctMenu> menu = openMenu(player);
    Optional<Line> line = channelLine(menu, lineOrdinal);
    if (line.isEmpty() || ownChannel(player, team, id).isEmpty()) {
      return false;
    }
    UtilityDuctBlockEntity duct = menu.get().duct();
    Direction side = menu.get().side();
    // Server-wide loaded use count for the channel, 0 when ChannelUses has no entry.
    int loaded = ChannelUses.loaded(server(player)).getOrDefault(id, 0);
    boolean openSideOnIt = duct.channel(line.get(), side) == id;
    // This player's side only counts while a live arm serves it - a
    // bound-but-unserved side doesn't use the channel.
    int openSideUses = openSideOnIt && duct.hasArm(line.get(), side) && duct.isEndpoint(side) ? 1 : 0;
    // ChannelList.deletable decides from the id, the loaded total and this side's own use. That
    // use is 1 only when the side is bound to this channel, has an arm and is an endpoint.
    if (!ChannelList.deletable(id, loaded, openSideUses)) {
      return false;
    }
    if (openSideOnIt) {
      duct.setChannel(line.get(), side, 0); // free our side first, then delete
    }
    data(player).delete(id);
    menu.get().sendCableChannels(true);
    return true;
  }

  /**
   * The channels on this duct's cables for every line, with loaded-use counts for
   * the team's channels.
   */
  static CableChannelsPayload cableChannels(UtilityDuctMenu menu, UUID team, MinecraftServer server) {
    List<Set<Integer>> onCable = new ArrayList<>();
    for (Line line : Line.VALUES) {
      // Each line's ids are copied out of the ChannelUses map's key set into a new set. Lines are
      // added in Line.VALUES order so the list index matches the ordinal the payload looks up.
      onCable.add(new HashSet<>(ChannelUses.onCable(menu.duct(), line).keySet()));
    }
    Map<Integer, Integer> loaded = ChannelUses.loaded(server);

    // Only the team's channels get counts, each 0 when not loaded; other ids are left out and read
    // as 0 by CableChannelsPayload.loadedUses.
    Map<Integer, Integer> teamUses = new HashMap<>();
    for (Channel channel : DuctChannelData.get(server).list().forTeam(team)) {
      teamUses.put(channel.id(), loaded.getOrDefault(channel.id(), 0));
    }
    return new CableChannelsPayload(team, onCable, teamUses);
  }

  /** The caller's open menu while it is still valid; client requests are never trusted. */
  private static Optional<UtilityDuctMenu> openMenu(Player player) {
    // Rejects calls on the client side, players whose open container is another menu, and menus no
    // longer valid for the player.
    if (player.level().isClientSide() || !(player.containerMenu instanceof UtilityDuctMenu menu)
        || !menu.stillValid(player)) {
      return Optional.empty();
    }
    return Optional.of(menu);
  }

  private static Optional<Line> channelLine(Optional<UtilityDuctMenu> menu, int ordinal) {
    if (menu.isEmpty() || ordinal < 0 || ordinal >= Line.VALUES.length) {
      return Optional.empty();
    }
    Line line = Line.VALUES[ordinal];
    // The DATA line and any line this duct lacks never take a channel here.
    return line == Line.DATA || !menu.get().duct().has(line) ? Optional.empty() : Optional.of(line);
  }

  private static Optional<Channel> ownChannel(Player player, UUID team, int id) {
    // Id 0 never resolves to a channel; an id missing from the list, or held by another team, also
    // gives empty.
    Channel channel = id == 0 ? null : data(player).list().get(id);
    return channel != null && channel.team().equals(team) ? Optional.of(channel) : Optional.empty();
  }

  private static MinecraftServer server(Player player) {
    return player.level().getServer();
  }

  private static DuctChannelData data(Player player) {
    return DuctChannelData.get(server(player));
  }
}
