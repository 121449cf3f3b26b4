package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleDrive;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Where a shuttle is between its last reading and now, extrapolated with {@link ShuttleDrive}'s
 * glide along the view's path.
 */
final class ShuttleGlide {
  private ShuttleGlide() {}

  /** The glided position of the view's shuttle {@code elapsed} after its last reading. */
  static double[] at(ShuttleView view, double elapsed) {
    List<BlockPos> path = view.path();
    ShuttleView.Drive drive = view.drive();
    // Without a lead, nothing ahead is at a finite distance, so no lead limits the glide.
    double leadAt =
        view.lead().map(lead -> (double) lead.at()).orElse(Double.POSITIVE_INFINITY);
    double leadSpeed = view.lead().map(lead -> (double) lead.speed()).orElse(0.0);
    return ShuttleDrive.glide(
        path.size(),
        view.segment(),
        view.progress(),
        drive.speed(),
        drive.top(),
        drive.accel(),
        elapsed,
        segment -> !horizontal(path, segment),
        point -> corner(path, point),
        drive.corner(),
        leadAt,
        leadSpeed);
  }

  private static boolean corner(List<BlockPos> path, int point) {
    // Only interior points have a neighbour on both sides; the path's ends never count as corners.
    if (point <= 0 || point >= path.size() - 1) {
      return false;
    }
    BlockPos in = path.get(point - 1);
    BlockPos apex = path.get(point);
    BlockPos out = path.get(point + 1);
    return ShuttleDrive.corner(
        in.getX(), in.getY(), in.getZ(),
        apex.getX(), apex.getY(), apex.getZ(),
        out.getX(), out.getY(), out.getZ());
  }

  /** Whether the segment moves along x or z rather than only vertically. */
  static boolean horizontal(List<BlockPos> path, int segment) {
    // This requires segment + 1 < path.size(). A segment that changes only y counts as vertical
    // for the glide.
    BlockPos from = path.get(segment);
    BlockPos to = path.get(segment + 1);
    return from.getX() != to.getX() || from.getZ() != to.getZ();
  }
}
