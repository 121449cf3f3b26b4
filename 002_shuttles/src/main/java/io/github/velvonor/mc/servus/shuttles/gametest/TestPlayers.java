package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.PlayerClicks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Server players for tests: everything sent to them is dropped. */
final class TestPlayers {

    private TestPlayers() {}

    /** A survival player with an empty hand. */
    static ServerPlayer quiet(GameTestHelper helper) {
        return holding(helper, ItemStack.EMPTY);
    }

    /** A survival player holding {@code stack} itself, so a use consumes from it. */
    static ServerPlayer holding(GameTestHelper helper, ItemStack stack) {
        return PlayerClicks.player(helper, BlockPos.ZERO, stack);
    }

    /** Uses {@code stack} on the top face of the block at {@code pos}. */
    static InteractionResult useOnTop(GameTestHelper helper, Player player, ItemStack stack, BlockPos pos) {
        return GameTestSteps.useOn(helper, player, stack, pos, Direction.UP);
    }
}
