// Stand-in for Mojang's Lighting: only what Servus calls.
package com.mojang.blaze3d.platform;

public class Lighting {
  public void setupFor(Entry entry) {}

  public enum Entry {
    ITEMS_FLAT, ITEMS_3D
  }
}
