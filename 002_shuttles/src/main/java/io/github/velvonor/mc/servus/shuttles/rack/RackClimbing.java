package io.github.velvonor.mc.servus.shuttles.rack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Climbing the heavy rack by walking into it.
 *
 * <p>While a player presses against the left or right side of a rack, its vertical motion is replaced with a slow,
 * controlled climb or slide. Pure geometry and physics live in {@link RackClimb}.
 */
@EventBusSubscriber(modid = "servus_shuttles")
public final class RackClimbing {
    /** The collision tolerance for touching the rack's geometry. */
    static final double TOLERANCE = 0.001;

    private RackClimbing() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        tick(event.getEntity());
    }

    /** Applies the rack climb to a player; on the client only to the local player. */
    public static void tick(Player player) {
        var level = player.level();
        // The server moves every player, while a client moves only its own. Other players' client
        // copies are skipped.
        if (level.isClientSide() && !player.isLocalPlayer()) return;
        // Spectators, fliers and passengers do not climb.
        if (player.isSpectator() || player.getAbilities().flying || player.isPassenger()) return;

        // An entity resting ON the rack shares its boundary without pressing into it, and
        // that is not a climb.
        if (player.onGround() && !player.horizontalCollision) return;
        // Contacts with a rack's front or back, or with non-rack blocks, never start a climb.
        if (!touchesRackSide(level, player.getBoundingBox())) return;

        var movement = player.getDeltaMovement();
        var vertical = RackClimb.verticalMotion(movement.y, player.horizontalCollision, player.isShiftKeyDown(), player.getGravity());
        player.setDeltaMovement(movement.x, vertical, movement.z);
        // A controlled slide must not turn into fall damage on landing.
        player.resetFallDistance();
    }

    /** Whether the entity box presses against the side of any rack. */
    private static boolean touchesRackSide(Level level, AABB entity) {
        var box = new RackClimb.Box(entity.minX, entity.minY, entity.minZ, entity.maxX, entity.maxY, entity.maxZ);
        // A single mutable position is reused across all contacts.
        var cursor = new BlockPos.MutableBlockPos();
        for (var contact : RackClimb.contacts(box, TOLERANCE)) {
            cursor.set(contact.cellX(), contact.cellY(), contact.cellZ());
            var state = level.getBlockState(cursor);
            if (!(state.getBlock() instanceof HeavyRackBlock)) continue;
            Direction facing = state.getValue(HeavyRackBlock.FACING);
            if (RackClimb.isSide(facing.getStepX(), facing.getStepZ(), contact.dx(), contact.dz())) return true;
        }
        return false;
    }
}
