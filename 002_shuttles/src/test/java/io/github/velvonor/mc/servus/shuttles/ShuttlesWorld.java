package io.github.velvonor.mc.servus.shuttles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A fresh stand-in world of a server that loaded both mods, ticked the way the server ticks it: server and level
 * tick events around the scheduled and block entity ticks. The game-test helper over it lets tests build with the
 * mod's own fixtures; its positions are absolute.
 */
public final class ShuttlesWorld {
    public static final ModLoader.Loaded LOADED = ModLoader.load(ServusFoundation.class, ServusShuttles.class);
    private static int worlds;

    public final ServerLevel level;
    public final GameTestHelper helper;

    public ShuttlesWorld() {
        this(LOADED.server());
    }

    /** A world of its own server, for a test that stops the server. */
    public ShuttlesWorld(MinecraftServer server) {
        level = server.createLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.fromNamespaceAndPath("servus_test", "shuttles_" + worlds++)));
        helper = new GameTestHelper(level, BlockPos.ZERO, new BlockPos(48, 16, 48));
    }

    public void tick(int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            level.setGameTime(level.getGameTime() + 1);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.runScheduledTicks();
            level.tickBlockEntities();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            server.runAllTasks();
            helper.tick();
        }
    }

    /** A survival player standing two blocks north of {@code near}, within reach of its menus. */
    public TestPlayer player(BlockPos near) {
        TestPlayer player = new TestPlayer(level);
        player.snapTo(near.getX() + 0.5, near.getY(), near.getZ() - 1.5, 0f, 0f);
        return player;
    }

    /** Uses the block with the player's main hand: first with the held item, then with an empty hand. */
    public InteractionResult use(TestPlayer player, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        BlockState state = level.getBlockState(pos);
        InteractionResult result = state.useItemOn(player.getItemInHand(InteractionHand.MAIN_HAND), level, player,
                InteractionHand.MAIN_HAND, hit);
        return result == InteractionResult.TRY_WITH_EMPTY_HAND ? state.useWithoutItem(level, player, hit) : result;
    }

    /** Hands a client's payload to the server handler registered for it, as sent by {@code player}. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.deliver(payload, () -> player);
    }

    /** A server player that keeps its overlay messages and the extra data sent with each opened menu. */
    public static final class TestPlayer extends ServerPlayer {
        public final List<Component> overlay = new ArrayList<>();
        private RegistryFriendlyByteBuf opening;

        TestPlayer(ServerLevel level) {
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), "tester"),
                    ClientInformation.createDefault());
        }

        @Override
        public void sendSystemMessage(Component message, boolean overlaid) {
            if (overlaid) overlay.add(message);
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
            return openMenu(provider, buf -> buf.writeBlockPos(pos));
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
            opening = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
            extraData.accept(opening);
            return super.openMenu(provider);
        }

        /** The open menu as the client builds it from the opening data, which it must read to the end. */
        public AbstractContainerMenu clientMenu() {
            AbstractContainerMenu menu = containerMenu.getType().create(containerMenu.containerId, getInventory(), opening);
            assertEquals(0, opening.readableBytes(), "the client menu reads all the opening data");
            return menu;
        }

        public void hold(ItemStack stack) {
            setItemInHand(InteractionHand.MAIN_HAND, stack);
        }
    }
}
