package io.github.velvonor.mc.servus.foundation.logistics;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.production.ProductionProvider;
import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.UpkeepHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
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
import net.neoforged.neoforge.transfer.item.ItemUtil;

/**
 * A fresh stand-in world of a server that loaded Servus Foundation. Its levels tick as the server
 * ticks them, so the networks tick through the level tick event. Chests stand for plain
 * inventories and redstone blocks for plain energy stores.
 */
public final class LogisticsWorld {
    public static final ModLoader.Loaded LOADED = ModLoader.load(ServusFoundation.class);
    private static final Map<Object, Object> FIXTURES = new HashMap<>();
    private static int worlds;

    /** What a furnace was asked to supply: the target and the amount. */
    public record Request(BlockPos target, ItemStack item, int amount) {}

    /** A hopper's upkeep: the item, the level to keep and the count it holds. */
    public static final class Upkeep implements UpkeepHolder {
        public ItemStack item = ItemStack.EMPTY;
        public int level;
        public int count;

        @Override public ItemStack upkeepItem() { return item; }
        @Override public int upkeepLevel() { return level; }
        @Override public int upkeepCount() { return count; }
    }

    static {
        // Chests are stock (NeoForge makes them inventories), furnaces producers and suppliers, hoppers upkeep
        // holders, redstone blocks energy stores.
        RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();
        event.registerBlock(ServusFoundationCapabilities.STOCK_SINK, (level, pos, state, entity, side) ->
                stack -> ItemUtil.insertItemReturnRemaining(level.getCapability(Capabilities.Item.BLOCK, pos, null), stack, false, null),
                Blocks.CHEST);
        event.registerBlock(ServusFoundationCapabilities.PRODUCTION, (level, pos, state, entity, side) ->
                new ProductionProvider() {
                    @Override public List<ProductionRecipe> recipes() { return List.of(); }
                    @Override public Optional<Identifier> active() { return Optional.empty(); }
                }, Blocks.FURNACE);
        event.registerBlock(ServusFoundationCapabilities.SUPPLIER, (level, pos, state, entity, side) ->
                (target, item, amount) -> {
                    fixture(level, pos, "requests", ArrayList<Request>::new).add(new Request(target, item, amount));
                    return amount;
                }, Blocks.FURNACE);
        event.registerBlock(ServusFoundationCapabilities.UPKEEP, (level, pos, state, entity, side) ->
                fixture(level, pos, "upkeep", Upkeep::new), Blocks.HOPPER);
        event.registerBlock(Capabilities.Energy.BLOCK, (level, pos, state, entity, side) ->
                fixture(level, pos, "cell", () -> new SimpleEnergyHandler(100_000, 100_000, 100_000)),
                Blocks.REDSTONE_BLOCK);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fixture(Level level, BlockPos pos, String kind, Supplier<T> make) {
        return (T) FIXTURES.computeIfAbsent(List.of(level, pos.immutable(), kind), key -> make.get());
    }

    public final ServerLevel level;

    public LogisticsWorld() {
        level = LOADED.server().createLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.fromNamespaceAndPath("servus_test", "logistics_" + worlds++)));
    }

    /** The overworld of a server of its own, where joining players stand, for a test that ticks or stops it. */
    public LogisticsWorld(MinecraftServer server) {
        level = server.overworld();
    }

    /** One server tick: game time, block ticks, block entities, then the level tick event. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.setGameTime(level.getGameTime() + 1);
            level.getServer().runAllTasks();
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

    /** A chest, returned as its inventory. */
    public Container chest(BlockPos pos) {
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        return (Container) level.getBlockEntity(pos);
    }

    /** A furnace: a producer that books whatever it is asked to supply in the returned list. */
    public List<Request> furnace(BlockPos pos) {
        level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), Block.UPDATE_ALL);
        return fixture(level, pos, "requests", ArrayList<Request>::new);
    }

    /** A hopper holding upkeep. */
    public Upkeep hopper(BlockPos pos) {
        level.setBlock(pos, Blocks.HOPPER.defaultBlockState(), Block.UPDATE_ALL);
        return fixture(level, pos, "upkeep", Upkeep::new);
    }

    /** A redstone block holding energy, as the returned store. */
    public SimpleEnergyHandler cell(BlockPos pos) {
        level.setBlock(pos, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        return fixture(level, pos, "cell", () -> new SimpleEnergyHandler(100_000, 100_000, 100_000));
    }

    public static int count(Container slots, net.minecraft.world.item.Item item) {
        return slots.countItem(item);
    }

    /** A survival server player that keeps the overlay messages it is sent. */
    public Tester player() {
        return new Tester(this);
    }

    public static final class Tester extends ServerPlayer {
        public final List<Component> overlays = new ArrayList<>();

        Tester(LogisticsWorld world) {
            super(world.level.getServer(), world.level, new GameProfile(UUID.randomUUID(), "tester"),
                    ClientInformation.createDefault());
        }

        public final List<Component> chat = new ArrayList<>();

        @Override
        public void sendSystemMessage(Component message, boolean overlay) {
            (overlay ? overlays : chat).add(message);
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
