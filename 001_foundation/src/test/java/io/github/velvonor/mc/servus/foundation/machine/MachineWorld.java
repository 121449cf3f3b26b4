package io.github.velvonor.mc.servus.foundation.machine;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

/** A fresh stand-in world of a server that loaded Servus Foundation, ticked the way the server ticks it. */
public final class MachineWorld {
    public static final ModLoader.Loaded LOADED = ModLoader.load(ServusFoundation.class);
    private static int worlds;

    public final ServerLevel level;

    public MachineWorld() {
        this(LOADED.server());
    }

    /** A world of its own server, for a test that stops the server. */
    public MachineWorld(MinecraftServer server) {
        level = server.createLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.fromNamespaceAndPath("servus_test", "world_" + worlds++)));
    }

    /** Advances the game time, runs the scheduled block ticks, then the block entities. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.setGameTime(level.getGameTime() + 1);
            level.runScheduledTicks();
            level.tickBlockEntities();
        }
    }

    public <T extends BlockEntity> T place(BlockPos pos, BlockState state, Class<T> type) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return type.cast(level.getBlockEntity(pos));
    }

    public Player player() {
        return new Player(level, new GameProfile(UUID.randomUUID(), "tester")) {
            @Override
            public GameType gameMode() {
                return GameType.SURVIVAL;
            }
        };
    }

    /** Uses the stack as held in the player's main hand on a face of a block, as the item does. */
    public InteractionResult useOn(Player player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false)));
    }

    /** Uses the block with the player's main hand: first with the held item, then with an empty hand. */
    public InteractionResult use(Player player, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        BlockState state = level.getBlockState(pos);
        InteractionResult result = state.useItemOn(player.getItemInHand(InteractionHand.MAIN_HAND), level, player,
                InteractionHand.MAIN_HAND, hit);
        return result == InteractionResult.TRY_WITH_EMPTY_HAND ? state.useWithoutItem(level, player, hit) : result;
    }
}
