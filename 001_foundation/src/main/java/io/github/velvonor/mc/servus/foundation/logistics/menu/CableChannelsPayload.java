/*
 * Carries a team id, the channel ids present on a duct's cables for each line, and loaded-use
 * counts per channel id, as built by ChannelRequests.cableChannels. The codec writes everything
 * after the UUID as varints. The two accessors answer with an empty set or zero when an entry is
 * missing.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CableChannelsPayload(
    UUID team,
    List<Set<Integer>> onCable,
    Map<Integer, Integer> loadedUses) implements CustomPacketPayload {

  public static final Type<CableChannelsPayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("servus_foundation", "cable_channels"));

  public static final StreamCodec<RegistryFriendlyByteBuf, CableChannelsPayload> STREAM_CODEC = StreamCodec.of(
      (buf, payload) -> {
        UUIDUtil.STREAM_CODEC.encode(buf, payload.team());
        // Wire layout is the line count, then for each line its id count followed by the ids, then
        // the map size and id/uses pairs; the decoder must read in exactly this order.
        buf.writeVarInt(payload.onCable().size());
        for (Set<Integer> ids : payload.onCable()) {
          buf.writeVarInt(ids.size());
          ids.forEach(buf::writeVarInt);
        }
        buf.writeVarInt(payload.loadedUses().size());
        payload.loadedUses().forEach((id, uses) -> {
          buf.writeVarInt(id);
          buf.writeVarInt(uses);
        });
      },
      buf -> {
        UUID team = UUIDUtil.STREAM_CODEC.decode(buf);
        int lines = buf.readVarInt();
        List<Set<Integer>> onCable = new ArrayList<>(lines);
        // List position is the Line ordinal, so lines are re-added in the order they were written.
        for (int line = 0; line < lines; line++) {
          int size = buf.readVarInt();
          Set<Integer> ids = new HashSet<>();
          for (int i = 0; i < size; i++) {
            ids.add(buf.readVarInt());
          }
          onCable.add(ids);
        }
        int size = buf.readVarInt();
        Map<Integer, Integer> uses = new HashMap<>();
        for (int i = 0; i < size; i++) {
          // Java evaluates arguments left to right, so the id is read before its use count,
          // matching the encoder.
          uses.put(buf.readVarInt(), buf.readVarInt());
        }
        return new CableChannelsPayload(team, onCable, uses);
      });

  public Set<Integer> onCable(Line line) {
    // A list shorter than Line.VALUES yields an empty set rather than an index error.
    return line.ordinal() < this.onCable.size() ? this.onCable.get(line.ordinal()) : Set.of();
  }

  public int loadedUses(int id) {
    return this.loadedUses.getOrDefault(id, 0);
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
