/*
 * Keeps the latest cable channel payload in one static field, which update replaces whole and
 * clear resets to null; the field is volatile, so a reader on another thread sees the last write.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

/**
 * Client-side holder for the most recent {@link CableChannelsPayload}.
 */
public final class ClientCableChannels {

  private static volatile CableChannelsPayload last;

  private ClientCableChannels() {}

  public static void update(CableChannelsPayload payload) {
    last = payload;
  }

  public static CableChannelsPayload get() {
    return last;
  }

  public static void clear() {
    last = null;
  }
}
