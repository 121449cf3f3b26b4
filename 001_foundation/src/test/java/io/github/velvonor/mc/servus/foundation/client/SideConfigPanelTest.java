/*
 * Checks that SideConfigPanel sends a face click to the handler of the layer whose tab is shown,
 * skips faces locked in that layer, and still reports the click as consumed.
 */
package io.github.velvonor.mc.servus.foundation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.side.SideTank;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SideConfigPanelTest {

  @Test
  void clicksGoToTheShownLayerAndSkipLockedFaces() {
    List<String> clicks = new ArrayList<>();
    // Item layer: every face is AUTO, FRONT is locked, and each click is logged as "item <side>".
    SideConfigPanel panel = new SideConfigPanel(side -> SideMode.AUTO, side -> side == RelativeSide.FRONT,
        side -> clicks.add("item " + side));
    // Fluid layer with one tank. Here LEFT is locked instead of FRONT.
    panel.enableFluids(side -> 1, List.of(new SideTank("tank")), side -> side == RelativeSide.LEFT,
        side -> clicks.add("fluid " + side));
    // Beside a screen at 100, 50 the panel starts at 44, 50: tabs on top (items left, fluids
    // right), then the net with LEFT at 48, 82 and FRONT at 64, 82.
    panel.placeBeside(100, 50);

    // The items tab is shown first, so LEFT logs "item LEFT" and the locked FRONT logs nothing but
    // still returns true.
    assertTrue(panel.mouseClicked(50, 85));
    assertTrue(panel.mouseClicked(66, 85));
    // This click hits the fluids tab on the right, switching the net to the fluid layer.
    assertTrue(panel.mouseClicked(80, 55));
    assertTrue(panel.mouseClicked(50, 85));
    assertTrue(panel.mouseClicked(66, 85));
    // x 120 lies inside the screen, past the panel's right edge, so the panel does not take the
    // click.
    assertFalse(panel.mouseClicked(120, 85));
    assertEquals(List.of("item LEFT", "fluid FRONT"), clicks);
  }
}
