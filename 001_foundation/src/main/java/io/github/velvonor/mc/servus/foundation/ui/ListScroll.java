package io.github.velvonor.mc.servus.foundation.ui;

// offset arithmetic shared by scrolling list menus: a viewport of visible rows over rows rows,
// scrolled by an offset and shown by a thumb along a track
public final class ListScroll {

  private ListScroll() {
  }

  // the offset clamped to what rows can scroll in a visible-row viewport
  public static int clamp(int offset, int rows, int visible) {
    // When rows do not exceed visible, the upper bound is zero or negative, so the offset becomes
    // 0.
    return Math.max(0, Math.min(offset, rows - visible));
  }

  // a wheel step of delta rows, clamped to what can scroll
  public static int scroll(int offset, int delta, int rows, int visible) {
    return clamp(offset + delta, rows, visible);
  }

  public static boolean scrolls(int rows, int visible) {
    return rows > visible;
  }

  // the thumb bar length for a track pixels tall; the full track while nothing scrolls
  public static int thumbLength(int rows, int visible, int track) {
    if (!scrolls(rows, visible)) {
      return track;
    }
    // Example: track 60, visible 5, rows 20 gives 15 pixels. The thumb is never shorter than 2.
    return Math.max(2, track * visible / rows);
  }

  // the thumb bar top for an offset within a track pixels tall
  public static int thumbStart(int offset, int rows, int visible, int track) {
    if (!scrolls(rows, visible)) {
      return 0;
    }
    int free = track - thumbLength(rows, visible, track);
    // The thumb moves over the free pixels in proportion to the offset. The largest offset puts
    // the thumb flush with the track's bottom.
    return free * clamp(offset, rows, visible) / (rows - visible);
  }
}
