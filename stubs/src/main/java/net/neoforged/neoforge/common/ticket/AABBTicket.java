// Stand-in for NeoForge's AABBTicket: only what Servus calls.
package net.neoforged.neoforge.common.ticket;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class AABBTicket extends SimpleTicket<Vec3> {
    public final AABB bb;

    public AABBTicket(AABB bb) {
        this.bb = bb;
    }

    @Override
    public boolean matches(Vec3 toMatch) {
        return bb.contains(toMatch);
    }
}
