// Stand-in for Minecraft's CollisionContext: only what Servus calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public interface CollisionContext {
    @Nullable Entity getEntity();

    // A sneaking entity is on its way down.
    default boolean isDescending() {
        Entity entity = getEntity();
        return entity != null && entity.isShiftKeyDown();
    }

    // Whether the entity's feet are at or above the top of the shape placed at pos.
    default boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        Entity entity = getEntity();
        return entity != null && entity.getY() > pos.getY() + shape.max(Direction.Axis.Y) - (canAscend ? 1.0E-5 : 0);
    }

    static CollisionContext empty() { return () -> null; }
    static CollisionContext of(Entity entity) { return () -> entity; }
}
