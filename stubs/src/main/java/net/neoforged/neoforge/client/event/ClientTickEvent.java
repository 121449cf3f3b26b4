// Stand-in for NeoForge's ClientTickEvent: only what Servus calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
  public static class Post extends ClientTickEvent {}
}
