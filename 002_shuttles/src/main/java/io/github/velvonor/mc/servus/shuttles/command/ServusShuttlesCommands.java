/*
 * Registers one command tree for gamemasters and answers each subcommand by finding a block
 * entity, network, data line or site from the given position, calling into it, and reporting back
 * in chat. Warehouse subcommands resolve their network through networkAt, which sends its own
 * failure message, so callers just return 0. CPU and producer subcommands start from a data-line
 * position through CpuOrders, field subcommands go through fieldHead, and site subcommands use
 * SiteWakes and SiteRegistry. Each handler returns 0 on failure and otherwise a count or 1 tied to
 * what it reported. Nothing is cached between calls, so every command reads live state.
 */
package io.github.velvonor.mc.servus.shuttles.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.velvonor.mc.servus.foundation.data.DataMember;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.foundation.production.ProductionProvider;
import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBuffer;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuShape;
import io.github.velvonor.mc.servus.shuttles.field.FieldCorrosion;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldStatus;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.SiteWakes;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.RuleRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * {@code /servus_warehouse ...} (GAMEMASTERS). Talks straight to the network through a storage block.
 */
@EventBusSubscriber(modid = "servus_shuttles")
public final class ServusShuttlesCommands {

    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private ServusShuttlesCommands() {
    }

    /**
     * Found through the EventBusSubscriber annotation and run once for each command registration,
     * building the whole tree in one pass. The permission check sits on the root literal, so it
     * guards every subcommand below it. Each branch ends in an executes call that names one
     * handler, and that handler reads its arguments back by the same names used here.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Brigadier bounds the integer arguments before any handler runs. Counts for feed, order
        // and ship take 1 to 4096, take allows only 1 to 64, rule min and max start at 0 with no
        // order between them, and field age water starts at 1. The field branch can run with only
        // a position, or continue into recheck or age.
        event.getDispatcher().register(Commands.literal("servus_warehouse")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("info").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ServusShuttlesCommands::info)))
                .then(Commands.literal("wake").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ServusShuttlesCommands::wake)))
                .then(Commands.literal("sites").executes(ServusShuttlesCommands::sites))
                .then(Commands.literal("fluids").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ServusShuttlesCommands::fluids)))
                .then(Commands.literal("zones").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ServusShuttlesCommands::zones)))
                .then(Commands.literal("producers").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ServusShuttlesCommands::producers)))
                .then(Commands.literal("feed")
                        .then(Commands.argument("station", BlockPosArgument.blockPos()).then(
                                Commands.argument("item", ItemArgument.item(event.getBuildContext()))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 4096))
                                                .executes(ServusShuttlesCommands::feed)))))
                .then(Commands.literal("orders").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ServusShuttlesCommands::orders)))
                .then(Commands.literal("order").then(Commands.argument("pos", BlockPosArgument.blockPos()).then(
                        Commands.argument("item", ItemArgument.item(event.getBuildContext()))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 4096))
                                        .executes(ServusShuttlesCommands::order)))))
                .then(Commands.literal("rules").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ServusShuttlesCommands::rules)))
                .then(Commands.literal("rule").then(Commands.argument("pos", BlockPosArgument.blockPos()).then(
                        Commands.argument("item", ItemArgument.item(event.getBuildContext()))
                                .then(Commands.argument("min", IntegerArgumentType.integer(0))
                                        .then(Commands.argument("max", IntegerArgumentType.integer(0))
                                                .executes(ServusShuttlesCommands::rule))))))
                .then(Commands.literal("unrule").then(Commands.argument("pos", BlockPosArgument.blockPos()).then(
                        Commands.argument("item", ItemArgument.item(event.getBuildContext()))
                                .executes(ServusShuttlesCommands::unrule))))
                .then(Commands.literal("ship").then(Commands.argument("pos", BlockPosArgument.blockPos()).then(
                        Commands.argument("target", BlockPosArgument.blockPos()).then(
                                Commands.argument("item", ItemArgument.item(event.getBuildContext()))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 4096))
                                                .executes(ServusShuttlesCommands::ship))))))
                .then(Commands.literal("field")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ServusShuttlesCommands::field)
                                .then(Commands.literal("recheck").executes(ServusShuttlesCommands::fieldRecheck))
                                .then(Commands.literal("age").then(Commands.argument("water", IntegerArgumentType.integer(1))
                                        .executes(ServusShuttlesCommands::fieldAge)))))
                .then(Commands.literal("take").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("item", ItemArgument.item(event.getBuildContext()))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                        .executes(ServusShuttlesCommands::take))))));
    }

    /**
     * The number of item lines info prints before it folds the rest into one remainder line.
     */
    private static final int MAX_LINES = 30;

    /**
     * Sends a plain success line to the command source only. The false flag keeps it from being
     * echoed to other operators.
     */
    private static void say(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
    }

    /**
     * Sends a failure line and returns 0, so a handler can return this call's result directly as
     * the command result.
     */
    private static int fail(CommandSourceStack source, String text) {
        source.sendFailure(Component.literal(text));
        return 0;
    }

    /** An enum constant as the lowercase word a player sees. */
    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a one-item stack from the item argument. It serves as the lookup key and display
     * name, while the amount is read separately through count.
     */
    private static ItemStack item(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return ItemArgument.getItem(context, "item").createItemStack(1);
    }

    /**
     * Reads the count argument, which has already been range-checked by its registration.
     */
    private static int count(CommandContext<CommandSourceStack> context) {
        return IntegerArgumentType.getInteger(context, "count");
    }

    /**
     * A stack's display name as plain text, used for every item shown in chat.
     */
    private static String name(ItemStack stack) {
        return stack.getHoverName().getString();
    }

    /**
     * Builds one segment per supply buffer part and joins them with commas. Each segment shows the
     * held item or empty, the buffered count and the head's supply level for that part. A part is
     * marked stale when it holds an item that is not the head's current supply item for that part.
     * An empty part is never marked stale.
     */
    private static String bufferLine(FieldHeadBlockEntity head) {
        List<String> parts = new ArrayList<>();
        for (SupplyBuffer.Part part : SupplyBuffer.Part.VALUES) {
            Item held = head.buffer().item(part);
            String item = held == null ? "empty" : name(new ItemStack(held));
            String stale = held != null && held != head.supplyItem(part) ? " (stale)" : "";
            parts.add(lower(part) + " " + item + " " + head.buffer().count(part) + " / "
                    + head.supplyLevel(part) + stale);
        }
        return String.join(", ", parts);
    }

    /**
     * Zero or negative levels print as off. For example, 0 gives off and 64 gives 64.
     */
    private static String level(int value) {
        return value > 0 ? String.valueOf(value) : "off";
    }

    /**
     * Joins stacks as their count and name. For example, stacks of 3 and 1 become "3 A, 1 B", and
     * an empty list gives empty text.
     */
    private static String counted(List<ItemStack> stacks) {
        List<String> parts = new ArrayList<>();
        for (ItemStack stack : stacks) {
            parts.add(stack.getCount() + " " + name(stack));
        }
        return String.join(", ", parts);
    }

    /**
     * Checks only the block entity at pos. Anything other than a Field Head gives an empty result,
     * and the caller reports the failure.
     */
    private static Optional<FieldHeadBlockEntity> fieldHead(CommandContext<CommandSourceStack> context, BlockPos pos) {
        return context.getSource().getLevel().getBlockEntity(pos) instanceof FieldHeadBlockEntity head
                ? Optional.of(head) : Optional.empty();
    }

    /** The whole status of one head, layer by layer: structure, what it wants, its stock, its worry. */
    private static int field(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // getLoadedBlockPos rejects a position in an unloaded chunk with a syntax error before any
        // lookup takes place.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        Optional<FieldHeadBlockEntity> found = fieldHead(context, pos);
        if (found.isEmpty()) {
            return fail(source, "No Field Head at " + pos.toShortString());
        }
        FieldHeadBlockEntity head = found.get();
        // Harvest-only takes precedence over any crop setting. Otherwise an empty crop stack reads
        // as no crop.
        String mode = head.harvestOnly() ? "harvest only" : head.crop().isEmpty() ? "no crop"
                : "crop " + name(head.crop());
        // All lines are built first and then sent in order, one line per layer. In the corrosion
        // line, -1 means none and skips the step progress. Any other value is named through
        // FieldCorrosion and shown with the aged water against the water needed per step from the
        // stats manager.
        List<String> lines = List.of(
                "Field Head " + pos.toShortString() + ": " + lower(head.status()),
                "Rails " + head.rails().size() + ", plots " + head.plots().size()
                        + ", planted " + head.plantedCount() + ", ripe " + head.ripeCount()
                        + ", to till " + head.tillableCount() + ", to plant " + head.plantableCount(),
                "Water " + head.water() + " / " + head.capacity() + " mB, "
                        + (head.hydrated() ? "hydrated" : "dry"),
                mode + ", harvest " + (head.harvestDue() ? "due" : "not due"),
                "Work: " + (head.work() == null ? "none" : lower(head.work())),
                "Fertilize: " + lower(head.fertilizeMode())
                        + (head.fertilizer().isEmpty() ? ", no fertilizer" : " with " + name(head.fertilizer()))
                        + ", " + head.fertilizeTargetCount() + " plots need a dose, keep " + head.reserve()
                        + ", status " + (head.fertilizeStatus() == null
                        ? "none" : lower(head.fertilizeStatus())),
                "Buffer: " + bufferLine(head),
                "Produce: " + (head.produce().isEmpty() ? "unknown"
                        : name(head.produce()) + ", " + head.produceStock() + " in stock")
                        + ", stop harvesting at " + level(head.harvestLimit())
                        + ", fertilize below " + level(head.fertilizeBelow())
                        + (head.harvestPaused() ? ", harvest paused" : "")
                        + (head.fertilizeAllowed() ? "" : ", fertilizing not needed"),
                "Corrosion: " + (head.corrosion() == -1 ? "none"
                        : FieldCorrosion.name(head.corrosion()) + ", " + head.agedWater() + " / "
                        + ShuttlesStatsManager.INSTANCE.fieldCorrosionWater()
                        + " mB to the next step, " + head.supplyCount(SupplyBuffer.Part.ANTI_CORROSION)
                        + " anti-corrosion") + ", keep " + head.antiCorrosionReserve());
        for (String line : lines) {
            say(source, line);
        }
        // Returns the rail count as the result, so a head with no rails returns 0 even though its
        // status was printed.
        return head.rails().size();
    }

    /** Rechecks every plot of one head and reports what is growing. */
    private static int fieldRecheck(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        Optional<FieldHeadBlockEntity> found = fieldHead(context, pos);
        if (found.isEmpty()) {
            return fail(source, "No Field Head at " + pos.toShortString());
        }
        FieldHeadBlockEntity head = found.get();
        // The recheck has to run before the counts are read. Otherwise the report would show the
        // values from before the scan.
        head.recheckAll();
        say(source, "Rechecked " + head.plots().size() + " plots: planted " + head.plantedCount()
                + ", ripe " + head.ripeCount());
        // The number of ripe plots after the recheck is the result.
        return head.ripeCount();
    }

    /** Ages a serving head's water by the given amount, no watering needed. */
    private static int fieldAge(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        // A head that is not in the SERVING status is filtered out and reported the same way as a
        // missing head.
        Optional<FieldHeadBlockEntity> found = fieldHead(context, pos)
                .filter(candidate -> candidate.status() == FieldStatus.SERVING);
        if (found.isEmpty()) {
            return fail(source, "No serving Field Head at " + pos.toShortString());
        }
        FieldHeadBlockEntity head = found.get();
        // The water amount is at least 1. Corrosion and aged water are read after aging, so the
        // message shows the new state.
        head.age(IntegerArgumentType.getInteger(context, "water"));
        say(source, "Field is " + FieldCorrosion.name(head.corrosion())
                + ", " + head.agedWater() + " mB toward the next step");
        // The corrosion step after aging becomes the result.
        return head.corrosion();
    }

    /** Takes items out of the network and drops them above the storage block. */
    private static int take(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        // networkAt has already sent any failure message, so the empty case below only returns 0.
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        // The stack actually returned, not the requested count, drives the empty check, the drop,
        // the message and the result.
        ItemStack taken = network.get().takeDirect(ItemKey.of(item(context)), count(context));
        if (taken.isEmpty()) {
            return fail(source, "Nothing taken");
        }
        // The items are dropped as an item entity one block above the storage block instead of
        // going into any inventory.
        Block.popResource(source.getLevel(), pos.above(), taken);
        say(source, "Took " + taken.getCount() + " " + name(taken));
        return taken.getCount();
    }

    /** The network the storage block at {@code pos} belongs to, reporting a failure when there is none. */
    private static Optional<WarehouseNetwork> networkAt(CommandSourceStack source, BlockPos pos) {
        // Two separate failures are possible: no storage block at pos, or one that is not joined
        // to a network. Each one sends its message here and yields an empty result, so callers
        // must not send a second message.
        if (source.getLevel().getBlockEntity(pos) instanceof StorageNodeBlockEntity node) {
            Optional<WarehouseNetwork> network = node.network();
            if (network.isEmpty()) {
                // The result of fail is ignored here, because only its message matters and the
                // empty Optional is returned below.
                fail(source, "Storage block at " + pos.toShortString() + " is not in a network");
            }
            return network;
        }
        fail(source, "No storage block at " + pos.toShortString());
        return Optional.empty();
    }

    /**
     * Lists the network's stock rules. The result is the rule count, or 0 when there are none.
     */
    private static int rules(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        List<RuleRow> rules = network.get().ruleRows();
        if (rules.isEmpty()) {
            say(source, "No stock rules");
            return 0;
        }
        for (RuleRow rule : rules) {
            // Each row shows its min, its max and its state text, with underscores turned into
            // spaces.
            say(source, "  - " + name(rule.stack()) + ": keep " + rule.min() + " to " + rule.max()
                    + ", " + rule.state().replace('_', ' '));
        }
        return rules.size();
    }

    /**
     * Sets the keep range for one item through setStockRule. The result is always 1 once the
     * network is found.
     */
    private static int rule(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        ItemStack item = item(context);
        int min = IntegerArgumentType.getInteger(context, "min");
        int max = IntegerArgumentType.getInteger(context, "max");
        network.get().setStockRule(ItemKey.of(item), min, max);
        // When max is below min, the message raises max to min. For example, min 10 and max 4
        // prints "Keeping 10 to 10".
        say(source, "Keeping " + min + " to " + Math.max(min, max) + " " + name(item));
        return 1;
    }

    /**
     * Removes the stock rule for one item. The result is 1 only when removeStockRule reports that
     * a rule existed.
     */
    private static int unrule(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        ItemStack item = item(context);
        if (!network.get().removeStockRule(ItemKey.of(item))) {
            return fail(source, "No rule for " + name(item));
        }
        say(source, "Rule for " + name(item) + " removed");
        return 1;
    }

    /**
     * Lists every CPU that CpuOrders finds on the data line reached from pos, then each CPU's
     * orders and buffered stock. The result is the total order count across all CPUs.
     */
    private static int orders(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        List<CpuBlockEntity> cpus = CpuOrders.cpus(source.getLevel(), pos);
        if (cpus.isEmpty()) {
            return fail(source, "No Crafting CPU on the data line at " + pos.toShortString());
        }
        int count = 0;
        for (CpuBlockEntity cpu : cpus) {
            CpuShape.Vec size = cpu.boxSize();
            int open = cpu.book().openCount();
            // The open count is capped at the slot count for display, so 5 open orders on a 4-slot
            // CPU show as 4 of 4 slots. The box size is left out when the CPU has none.
            say(source, "CPU " + cpu.getBlockPos().toShortString()
                    + (size == null ? "" : " " + size.x() + "x" + size.y() + "x" + size.z())
                    + ": " + Math.min(open, cpu.slots()) + " of " + cpu.slots() + " slots, "
                    + cpu.bufferUsed() + " of " + cpu.room() + " buffer stacks");
            // Buffer entries are fetched once per CPU and passed to sayOrder, which prints the
            // ones still held for each order. The leaving entries are printed after all of that
            // CPU's orders.
            List<CpuBuffer.Entry<ItemKey>> buffered = cpu.buffer().entries();
            for (WorkOrder order : cpu.book().orders()) {
                count++;
                sayOrder(source, order, buffered);
            }
            // Buffered items that are leaving the CPU.
            for (CpuBuffer.Entry<ItemKey> entry : buffered) {
                if (entry.leaving()) {
                    say(source, "  leaving buffer: " + entry.count() + " "
                            + name(entry.key().stack(1)) + " (#" + entry.order() + ")");
                }
            }
        }
        // Said only when no CPU holds any order, even if CPUs were found.
        if (count == 0) {
            say(source, "No orders");
        }
        return count;
    }

    /** One order with all its layers: what was ordered, what is crafting, what is buffered. */
    private static void sayOrder(CommandSourceStack source, WorkOrder order,
            List<CpuBuffer.Entry<ItemKey>> buffered) {
        // A positive request id is shown by number, a negative one marks an order raised by a
        // stock rule, and 0 adds nothing.
        say(source, "  #" + order.id() + " " + order.amount() + " " + name(order.key().stack(1))
                + ": " + lower(order.state())
                + (order.reason().isEmpty() ? "" : ", " + order.reason())
                + (order.requestId() > 0 ? " (request " + order.requestId() + ")"
                        : order.requestId() < 0 ? " (rule)" : ""));
        for (OrderStep step : order.steps()) {
            // The machine name comes from the block standing at the step's producer position right
            // now. If that block has changed since the step was made, the name shows the new
            // block.
            String machine = source.getLevel().getBlockState(step.producer())
                    .getBlock().getName().getString();
            say(source, "      " + machine + " " + step.producer().toShortString() + ": "
                    + name(step.output()) + " x" + step.batches() + " "
                    + lower(step.state())
                    + (step.reason().isEmpty() ? "" : ", " + step.reason()));
        }
        // Only the entries tied to this order that are not leaving are listed under it.
        for (CpuBuffer.Entry<ItemKey> entry : buffered) {
            if (entry.order() == order.id() && !entry.leaving()) {
                say(source, "      buffer: " + entry.count() + " " + name(entry.key().stack(1)));
            }
        }
    }

    /**
     * Places one order through CpuOrders from the data line at pos. On refusal, the reason code is
     * shown with underscores as spaces.
     */
    private static int order(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        ItemStack wanted = item(context);
        int count = count(context);
        CpuOrders.Placed placed = CpuOrders.create(source.getLevel(), pos, ItemKey.of(wanted), count, 0);
        if (!placed.made()) {
            return fail(source, "Order refused: " + placed.refusal().replace('_', ' ')
                    + " for " + name(wanted));
        }
        say(source, "Ordered " + count + " " + name(wanted)
                + " on the CPU at " + placed.cpu().toShortString());
        // Returns the requested count, not any amount later crafted.
        return count;
    }

    /**
     * Both positions must be in loaded chunks. The network comes from pos, and target is handed to
     * the network as the shipment's destination.
     */
    private static int ship(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        BlockPos target = BlockPosArgument.getLoadedBlockPos(context, "target");
        CommandSourceStack source = context.getSource();
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        ItemStack wanted = item(context);
        WarehouseNetwork.Shipping shipping = network.get().ship(target, ItemKey.of(wanted), count(context));
        if (!shipping.shipped()) {
            return fail(source, "Shipping refused: " + shipping.refusal().replace('_', ' ')
                    + " for " + name(wanted));
        }
        // A shipped result may hold no shipment. In that case 0 is both reported as planned and
        // returned.
        int planned = shipping.shipment().map(shipment -> shipment.planned()).orElse(0);
        say(source, "Shipping " + planned + " " + name(wanted) + " via the Packing Station at "
                + shipping.packingStation().toShortString());
        return planned;
    }

    /** Every producer on a data line, and what it claims to make, said out loud. */
    private static int producers(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        // The data line is found from pos, separately from any storage network.
        Optional<DataNetwork> line = CpuOrders.network(level, pos);
        if (line.isEmpty()) {
            return fail(source, "No data line at " + pos.toShortString());
        }
        List<DataMember> producers = line.get().dataMembers(DataRole.PRODUCER);
        if (producers.isEmpty()) {
            say(source, "No producers on the data line");
            return 0;
        }
        for (DataMember member : producers) {
            // Looks up the production capability for each producer with a null context. A block
            // without it, or one with no recipes, gets a single line saying so.
            ProductionProvider provider = level.getCapability(
                    ServusFoundationCapabilities.PRODUCTION, member.pos(), null);
            String head = "  - " + level.getBlockState(member.pos()).getBlock().getName().getString()
                    + " " + member.pos().toShortString();
            if (provider == null || provider.recipes().isEmpty()) {
                say(source, head + ": no recipes configured");
                continue;
            }
            // The active recipe, when there is one, is shown only by the path of its id.
            say(source, head + provider.active()
                    .map(id -> ", working on " + id.getPath()).orElse(""));
            for (ProductionRecipe recipe : provider.recipes()) {
                say(source, "      " + counted(recipe.outputs()) + " from "
                        + counted(recipe.inputs()) + ", " + recipe.ticks() + " ticks");
            }
        }
        // The result counts all producers on the line, including those without recipes.
        return producers.size();
    }

    /** Feeds items from the network into an outbound station. */
    private static int feed(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "station");
        CommandSourceStack source = context.getSource();
        // The position must hold an outbound station, and networkAt must also resolve that same
        // position to a storage block in a network.
        if (!(source.getLevel().getBlockEntity(pos) instanceof OutboundStationBlockEntity station)) {
            return fail(source, "No outbound station at " + pos.toShortString());
        }
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        ItemStack wanted = item(context);
        int count = count(context);
        // feedStation signals a refusal with a non-empty reason code. Empty text means the feed
        // was accepted.
        String refused = network.get().feedStation(station, ItemKey.of(wanted), count);
        if (!refused.isEmpty()) {
            return fail(source, "Feed refused: " + refused.replace('_', ' '));
        }
        say(source, "Feeding " + count + " " + name(wanted) + " to the station");
        return count;
    }

    /**
     * Lists each zone with its block count, adding the item and tag lists only when they are
     * non-empty. The result is the zone count.
     */
    private static int zones(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        List<WarehouseNetwork.ZoneSummary> zones = network.get().zoneSummaries();
        if (zones.isEmpty()) {
            say(source, "No zones");
            return 0;
        }
        for (WarehouseNetwork.ZoneSummary zone : zones) {
            StringBuilder line = new StringBuilder("  - ").append(zone.display())
                    .append(": ").append(zone.blocks()).append(" blocks");
            if (!zone.items().isEmpty()) {
                line.append(", items ").append(zone.items());
            }
            if (!zone.tags().isEmpty()) {
                line.append(", tags ").append(zone.tags());
            }
            say(source, line.toString());
        }
        return zones.size();
    }

    /** Asks the site whose controller is at {@code pos} to wake, and says what came of it. */
    private static int wake(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Unlike the other handlers this uses getBlockPos, so a position in an unloaded chunk is
        // accepted.
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Optional<SiteWakes.Status> status = SiteWakes.request(level, pos);
        if (status.isEmpty()) {
            return fail(source, "No site has its controller at " + pos.toShortString());
        }
        // The site name falls back to "?" when the registry has no record at pos in this
        // dimension.
        String name = SiteRegistry.of(level).site(level.dimension(), pos)
                .map(SiteRecord::name).orElse("?");
        SiteWakes.Status wake = status.get();
        if (wake.awake()) {
            // The true flag also broadcasts the success to other operators. The loaded chunk count
            // comes from the wake status.
            source.sendSuccess(() -> Component.literal(name + " is awake, " + wake.forced() + " chunks loaded"), true);
            return 1;
        }
        // SiteWakes.reason turns the reason into chat text, which is appended after the site name.
        source.sendFailure(Component.literal(name + " does not wake: ").append(SiteWakes.reason(wake.reason())));
        return 0;
    }

    /**
     * Lists every site in the server-wide registry with a header count. The result is the number
     * of sites.
     */
    private static int sites(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<SiteRecord> sites = SiteRegistry.get(source.getServer()).all();
        say(source, sites.size() + " sites");
        for (SiteRecord site : sites) {
            boolean awake = SiteWakes.isAwake(site.dimension(), site.pos());
            // Only the first eight characters of the team id's text are shown, and "no team"
            // appears when the site has none.
            String team = site.team().map(id -> id.toString().substring(0, 8)).orElse("no team");
            say(source, "  - " + site.name() + " at " + site.dimension().identifier()
                    + " " + site.pos().toShortString() + ", team " + team
                    + ", " + site.span().size() + " of " + site.capacity() + " chunks, "
                    + (awake ? "awake" : "asleep") + ", " + site.stock().size() + " item types known");
        }
        return sites.size();
    }

    /** The fluid stock of the network, then every Fluid Gantry on it, all in one breath. */
    private static int fluids(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        WarehouseNetwork warehouse = network.get();
        // Shows one line per fluid key with its total in mB and the number of tanks that hold it.
        List<Map.Entry<FluidChannelNetwork.FluidKey, Long>> totals = warehouse.fluidIndex().entries();
        say(source, totals.isEmpty() ? "No fluid stock" : "Fluid stock:");
        for (Map.Entry<FluidChannelNetwork.FluidKey, Long> entry : totals) {
            say(source, "  - " + entry.getKey().stack(1).getHoverName().getString()
                    + ": " + entry.getValue() + " mB in "
                    + warehouse.fluidIndex().sourcesHolding(entry.getKey()).size() + " tanks");
        }
        List<BlockPos> gantries = warehouse.gantries();
        say(source, gantries.isEmpty() ? "No Fluid Gantries" : "Fluid Gantries:");
        for (BlockPos gantry : gantries) {
            StringBuilder line = new StringBuilder("  - ").append(gantry.toShortString());
            List<WarehouseNetwork.TankView> tanks = warehouse.tankViews(gantry);
            if (!tanks.isEmpty()) {
                // The gantry's mode is read from its first tank only, and only when it has any
                // tanks.
                line.append(", ").append(lower(tanks.getFirst().mode()));
            }
            for (WarehouseNetwork.TankView tank : tanks) {
                // Tank index 0 is labelled left and any other index right. A tank without a lock
                // prints Any.
                line.append(tank.ref().tank() == 0 ? "; left " : "; right ")
                        .append(tank.fluid().isEmpty() ? "empty"
                                : tank.fluid().getHoverName().getString() + " " + tank.fluid().getAmount())
                        .append(" / ").append(tank.capacity()).append(" mB, lock ")
                        .append(tank.lock().map(fluid -> new FluidStack(fluid, 1).getHoverName().getString())
                                .orElse("Any"));
            }
            say(source, line.toString());
        }
        // Returns the number of fluid types, not the number of gantries.
        return totals.size();
    }

    private static int info(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        CommandSourceStack source = context.getSource();
        Optional<WarehouseNetwork> network = networkAt(source, pos);
        if (network.isEmpty()) {
            return 0;
        }
        WarehouseNetwork warehouse = network.get();
        // summary is passed as the message supplier and is built when the message is sent.
        source.sendSuccess(warehouse::summary, false);
        // The site line appears only when the network has a controller.
        warehouse.controller().ifPresent(controller -> say(source, "Site " + controller.displayName()
                + ": " + controller.span().size() + " of " + controller.capacity() + " chunks, "
                + controller.upgrades().count() + " Anchor Upgrades, " + lower(controller.siteState())));

        List<Map.Entry<ItemKey, Long>> entries = warehouse.index().entries();
        int shown = 0;
        for (Map.Entry<ItemKey, Long> entry : entries) {
            // shown is compared before it is incremented. With 35 entries, 30 are listed, then the
            // 31st pass prints "5 more" and stops. With exactly 30 entries, no remainder line
            // appears.
            if (shown++ >= MAX_LINES) {
                say(source, "  ... " + (entries.size() - MAX_LINES) + " more");
                break;
            }
            say(source, "  - " + name(entry.getKey().stack(1)) + " x " + entry.getValue());
        }
        // Returns the full number of item types, not just the number shown.
        return entries.size();
    }
}
