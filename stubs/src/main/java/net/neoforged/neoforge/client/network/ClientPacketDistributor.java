// Stand-in for NeoForge's ClientPacketDistributor: only what Servus calls.
// Sent payloads queue up
// for the host to read (there is no real server connection).
package net.neoforged.neoforge.client.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
  private static final List<CustomPacketPayload> SENT = new ArrayList<>();

  private ClientPacketDistributor() {}

  public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... others) {
    SENT.add(payload);
    SENT.addAll(List.of(others));
  }

  public static List<CustomPacketPayload> sent() {
    return SENT;
  }
}
