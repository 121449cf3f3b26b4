package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlock;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBox;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;

/// Raises structures for the CPU game tests.
public final class CpuBuild {
    private CpuBuild() {
    }

    /// The first `crafting` blocks, counted along x, then z, then y, are CPU blocks;
    /// the rest are buffers.
    public static void box(GameTestHelper helper, BlockPos origin, int sx, int sy, int sz, int crafting) {
        // Blocks are indexed x first, then z, then y; an index at or above crafting becomes a
        // buffer. In a 2 x 2 x 2 box, (1, 1, 0) is 1 + 0 + 4 = 5.
        box(helper, origin, sx, sy, sz, p -> p.getX() + sx * p.getZ() + sx * sz * p.getY() >= crafting);
    }

    /// Fills the whole box; `kind` picks the positions that become buffers.
    public static void box(GameTestHelper helper, BlockPos origin, int sx, int sy, int sz,
            Predicate<BlockPos> kind) {
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // `kind` sees positions relative to `origin`, each from (0, 0, 0) to (sx-1,
                    // sy-1, sz-1).
                    helper.setBlock(origin.offset(p), kind.test(p)
                            ? ServusShuttlesBlocks.CPU_BUFFER.get().defaultBlockState()
                            : ServusShuttlesBlocks.CRAFTING_CPU.get().defaultBlockState());
                }
            }
        }
    }

    /// A 3 x 3 x 3 box of CPU blocks without a buffer.
    public static void cube(GameTestHelper helper, BlockPos origin) {
        // 27 is the full block count, so no index reaches it and every block is a CPU block.
        box(helper, origin, 3, 3, 3, 27);
    }

    /// A 2 x 2 x 2 box: two CPU blocks along x on the bottom, the rest buffers.
    public static void slotted(GameTestHelper helper, BlockPos origin) {
        box(helper, origin, 2, 2, 2, 2);
    }

    public static CpuBox.Result form(GameTestHelper helper, BlockPos origin) {
        // tryForm works in level coordinates, so the test-relative origin is made absolute.
        return CpuBlock.tryForm(helper.getLevel(), helper.absolutePos(origin));
    }

    /// Forms the box and returns it, asserting that it formed.
    public static CpuBlockEntity formed(GameTestHelper helper, BlockPos origin) {
        CpuBox.Result result = form(helper, origin);
        helper.assertTrue(result.formed(), "the box should form, got " + result.reason());
        return cpu(helper, origin);
    }

    public static CpuBlockEntity formCube(GameTestHelper helper, BlockPos origin) {
        cube(helper, origin);
        return formed(helper, origin);
    }

    public static CpuBlockEntity formSlotted(GameTestHelper helper, BlockPos origin) {
        slotted(helper, origin);
        return formed(helper, origin);
    }

    public static CpuBlockEntity cpu(GameTestHelper helper, BlockPos origin) {
        CpuBlockEntity master = CpuBlock.master(helper.getLevel(), helper.absolutePos(origin));
        // A missing master throws, so the test fails here instead of getting null.
        if (master == null) {
            throw new AssertionError("no formed CPU at " + origin);
        }
        return master;
    }
}
