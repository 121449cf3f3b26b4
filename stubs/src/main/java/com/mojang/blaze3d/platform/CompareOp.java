// Stand-in for Mojang's CompareOp: only what Servus calls.
package com.mojang.blaze3d.platform;

public enum CompareOp {
  ALWAYS_PASS
}
