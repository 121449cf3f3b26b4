package io.github.velvonor.mc.servus.foundation.logistics;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;

/**
 * A fresh stand-in world of a server that loaded Servus Foundation. Its levels tick as the server
 * ticks them, so the networks tick through the level tick event. Chests stand for plain
 * inventories and redstone blocks for plain energy stores.
 */
public final class LogisticsWorld {
    public static final ModLoader.Loaded LOADED = ModLoader.load(ServusFoundation.class);
    private static final Map<ServerLevel, Map<BlockPos, ItemSlots>> CHESTS = new HashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, SimpleEnergyHandler>> CELLS = new HashMap<>();
    private static int worlds;

    static {
        RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();
        event.registerBlock(Capabilities.Item.BLOCK, (level, pos, state, entity, side) -> CHESTS
                .computeIfAbsent((ServerLevel) level, l -> new HashMap<>())
                .computeIfAbsent(pos.immutable(), p -> new ItemSlots(27)), Blocks.CHEST);
        event.registerBlock(Capabilities.Energy.BLOCK, (level, pos, state, entity, side) -> CELLS
                .computeIfAbsent((ServerLevel) level, l -> new HashMap<>())
                .computeIfAbsent(pos.immutable(), p -> new SimpleEnergyHandler(100_000, 100_000, 100_000)),
                Blocks.REDSTONE_BLOCK);
    }

    public final ServerLevel level = LOADED.server().createLevel(ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("servus_test", "logistics_" + worlds++)));

    /** One server tick: game time, block ticks, block entities, then the level tick event. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.setGameTime(level.getGameTime() + 1);
            LOADED.server().runAllTasks();
            level.runScheduledTicks();
            level.tickBlockEntities();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
    }

    /** Places a duct carrying the lines, then lets it connect to what is already there. */
    public UtilityDuctBlockEntity duct(BlockPos pos, Line... lines) {
        level.setBlock(pos, ServusLogisticsBlocks.UTILITY_DUCT.get().defaultBlockState(), Block.UPDATE_ALL);
        UtilityDuctBlockEntity duct = (UtilityDuctBlockEntity) level.getBlockEntity(pos);
        for (Line line : lines) {
            duct.addLine(line);
        }
        return duct;
    }

    /** A chest whose inventory is the returned slots. */
    public ItemSlots chest(BlockPos pos) {
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        return (ItemSlots) level.getCapability(Capabilities.Item.BLOCK, pos, Direction.UP);
    }

    /** A redstone block holding energy, as the returned store. */
    public SimpleEnergyHandler cell(BlockPos pos) {
        level.setBlock(pos, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        return (SimpleEnergyHandler) level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.UP);
    }

    public static int count(ItemSlots slots, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < slots.getSlots(); slot++) {
            if (slots.getStackInSlot(slot).is(item)) count += slots.getStackInSlot(slot).getCount();
        }
        return count;
    }

    /** A survival server player that keeps the overlay messages it is sent. */
    public Tester player() {
        return new Tester(this);
    }

    public static final class Tester extends ServerPlayer {
        public final java.util.List<Component> overlays = new java.util.ArrayList<>();

        Tester(LogisticsWorld world) {
            super(LOADED.server(), world.level, new GameProfile(UUID.randomUUID(), "tester"),
                    ClientInformation.createDefault());
        }

        @Override
        public void sendOverlayMessage(Component message) {
            overlays.add(message);
        }
    }

    /** Uses the stack from the player's main hand on a face of a block, hitting the face's centre. */
    public InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false)));
    }

    /** Uses the block with the player's main hand: first with the held item, then with an empty hand. */
    public InteractionResult use(ServerPlayer player, BlockPos pos, Vec3 at) {
        BlockHitResult hit = new BlockHitResult(at, Direction.UP, pos, false);
        BlockState state = level.getBlockState(pos);
        InteractionResult result = state.useItemOn(player.getItemInHand(InteractionHand.MAIN_HAND), level, player,
                InteractionHand.MAIN_HAND, hit);
        return result == InteractionResult.TRY_WITH_EMPTY_HAND ? state.useWithoutItem(level, player, hit) : result;
    }

    /** Hands a payload to its registered handler as sent by the player. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.deliver(payload, () -> player);
    }

    /** Delivers to the player's client what the server sent to it or to everyone; returns those payloads. */
    public static List<CustomPacketPayload> receive(ServerPlayer player) {
        List<CustomPacketPayload> received = PacketDistributor.takeSent().stream()
                .filter(sent -> sent.player() == null || sent.player() == player)
                .map(PacketDistributor.Sent::payload).toList();
        received.forEach(payload -> PayloadRegistrar.deliver(payload, () -> player));
        return received;
    }

    /** The item stacks lying around a position. */
    public List<ItemStack> drops(BlockPos pos) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream()
                .map(ItemEntity::getItem).toList();
    }
}
