package io.github.velvonor.mc.servus.foundation.machine;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Test helpers for server-side interaction, menus, and items shared across machine game tests.
 */
public final class MachineTestSupport {

    private MachineTestSupport() { }

    /** Total count of the given item among the items dropped in the world. */
    public static int count(List<ItemEntity> drops, Item item) {
        // Sums stack counts rather than entities: drops of 3 and 5 of the item give 8.
        return drops.stream()
                .filter(entity -> entity.getItem().is(item))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
    }

    /** Whether the double-block half at {@code pos} is the given half of {@code block}. */
    public static boolean isHalf(GameTestHelper helper, BlockPos pos, DoubleBlockHalf half,
                                 Block block) {
        BlockState state = helper.getBlockState(pos);
        // The block check comes first so getValue is never asked for HALF on a state that lacks
        // it.
        return state.is(block) && state.getValue(TwoHalves.HALF) == half;
    }

    /** Whether both halves of a double block at {@code pos} are gone. */
    public static boolean bothHalvesGone(GameTestHelper helper, BlockPos pos) {
        return helper.getBlockState(pos).isAir() && helper.getBlockState(pos.above()).isAir();
    }

    /**
     * Place the given block item at {@code surface} as a real player would: a survival mock
     * player, a main-hand item stack, and an upward click on the surface below.
     *
     * @return the item stack after use
     */
    public static ItemStack placeWithItem(GameTestHelper helper, BlockPos surface, ItemStack stack) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // The click lands on the block below surface; the hit result needs world coordinates,
        // hence absolutePos.
        BlockPos absolute = helper.absolutePos(surface.below());
        // Aims at the centre of the top face (block centre plus half a block up) with face UP, so
        // the new block goes into surface.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute).add(0, 0.5, 0),
                Direction.UP, absolute, false);
        stack.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND,
                stack, hit));
        // The same stack is returned so callers can see whether use spent an item from it.
        return stack;
    }

    /** A survival mock player that records the menu it is sent. */
    public static final class MenuRecorder extends Player {

        /**
         * Both stay null until openMenu is called; a later call overwrites them.
         */
        private MenuProvider opened;
        private BlockPos openedAt;

        public MenuRecorder(GameTestHelper helper, String name) {
            // A random UUID per recorder keeps several players in one test distinct.
            super(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
        }

        public GameType gameMode() {
            return GameType.SURVIVAL;
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
            this.opened = provider;
            this.openedAt = pos;
            // Nothing is opened; the provider and position are only recorded for opened() and
            // openedAt().
            return OptionalInt.of(1);
        }

        public MenuProvider opened() {
            return opened;
        }

        public BlockPos openedAt() {
            return openedAt;
        }
    }
}
