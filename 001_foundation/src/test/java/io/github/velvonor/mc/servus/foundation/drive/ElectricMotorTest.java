/*
 * Checks an electric motor placed east of a mill and turned to face west, so its front points back
 * at the mill. The motor offers an energy capability on its east (back) face and none on its west
 * (front) face. With an empty mill it spends nothing over five ticks. Once gravel sits in the
 * mill's first slot and a speed upgrade in the motor's first upgrade slot, a single tick costs 40
 * energy and sets the mill's data value 0 to 10. Each test instance gets its own MachineWorld.
 */
package io.github.velvonor.mc.servus.foundation.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlockEntity;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

class ElectricMotorTest {
    private static final BlockPos MILL = new BlockPos(0, 64, 0);
    /**
     * One block east of the mill, at (1, 64, 0), so a west-facing motor has the mill directly in
     * front of it.
     */
    private static final BlockPos MOTOR = MILL.east();
    private final MachineWorld world = new MachineWorld();

    @Test
    void theMotorTakesPowerFromItsBackAndDrivesTheBlockInFront() {
        MillBlockEntity mill = world.place(MILL, MachineContent.MILL.get().defaultBlockState(), MillBlockEntity.class);
        ElectricMotorBlockEntity motor = world.place(MOTOR, MachineContent.ELECTRIC_MOTOR.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.WEST), ElectricMotorBlockEntity.class);
        assertNotNull(world.level.getCapability(Capabilities.Energy.BLOCK, MOTOR, Direction.EAST));
        assertNull(world.level.getCapability(Capabilities.Energy.BLOCK, MOTOR, Direction.WEST));
        // Energy is set straight into the store, so the test needs no generator or cable.
        motor.energyStorage().setEnergy(8000);

        // Nothing to grind: the motor stands and keeps its energy.
        world.tick(5);
        // The full 8000 is still there after five ticks, so an idle motor draws no energy at all.
        assertEquals(8000, motor.energyStorage().getEnergyStored());

        // A Speed Upgrade doubles both the work and the energy of a tick.
        mill.inventory().setStackInSlot(0, new ItemStack(Items.GRAVEL));
        motor.upgrades().setStackInSlot(0, new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()));
        // A single tick is enough to read the per-tick cost: 8000 drops to 7960.
        world.tick(1);
        assertEquals(8000 - 40, motor.energyStorage().getEnergyStored());
        assertEquals(10, mill.containerData().get(0));
    }
}
