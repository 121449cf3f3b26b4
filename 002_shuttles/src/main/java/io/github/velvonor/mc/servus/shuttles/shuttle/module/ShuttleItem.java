/*
 * An item per shuttle tier whose name plate, serial number and module loadout live in data
 * components on the stack. Static helpers read and write those components; label combines plate
 * and number into the display name through ShuttleLabelForm, which getName returns, and
 * appendHoverText lists the tier name (once numbered) and the loadout from ShuttleModules. Numbers
 * come from a counter looked up through the server, so numberIfMissing needs a ServerLevel and
 * only stamps shuttle stacks that have none.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.CounterData;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ShuttleItem extends Item {

    /**
     * Fixed at construction; tier(ItemStack) reads it from the stack's item.
     */
    private final int tier;

    public ShuttleItem(int tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    public static boolean isShuttle(ItemStack stack) {
        return stack.getItem() instanceof ShuttleItem;
    }

    /** Any stack's tier; non-shuttles are tier 1. */
    public static int tier(ItemStack stack) {
        // Falling back to 1 gives non-shuttle stacks the lowest tier, which ShuttleModules.profile
        // relies on when building a profile.
        return stack.getItem() instanceof ShuttleItem shuttle ? shuttle.tier : 1;
    }

    /** The registered item of a shuttle tier, or null out of range. */
    public static ShuttleItem ofTier(int tier) {
        // Only 1 to 3 map to registered items; e.g. ofTier(4) or ofTier(0) gives null, so callers
        // must check.
        return switch (tier) {
            case 1 -> ServusShuttlesItems.SHUTTLE_MK1.get();
            case 2 -> ServusShuttlesItems.SHUTTLE_MK2.get();
            case 3 -> ServusShuttlesItems.SHUTTLE_MK3.get();
            default -> null;
        };
    }

    /** The engraved name plate, if any. */
    public static Optional<String> plate(ItemStack stack) {
        String name = stack.get(ServusShuttlesComponents.SHUTTLE_NAME.get());
        // A stored empty string reads the same as no plate, matching engrave, which never writes
        // one.
        return name == null || name.isEmpty() ? Optional.empty() : Optional.of(name);
    }

    /** Engrave a name plate. Empty names are ignored. */
    public static void engrave(ItemStack stack, String name) {
        // Because empty names are skipped, an existing plate is kept instead of being cleared.
        if (!name.isEmpty()) {
            stack.set(ServusShuttlesComponents.SHUTTLE_NAME.get(), name);
        }
    }

    /** The shuttle's number, if one has been stamped. */
    public static java.util.OptionalInt number(ItemStack stack) {
        Integer number = stack.get(ServusShuttlesComponents.SHUTTLE_NUMBER.get());
        return number == null
                ? java.util.OptionalInt.empty() : java.util.OptionalInt.of(number);
    }

    /**
     * Stamp the next shuttle number onto a shuttle stack that has none. @return whether
     * anything changed.
     */
    public static boolean numberIfMissing(ServerLevel level, ItemStack stack) {
        // Non-shuttles and already-numbered stacks return before the counter is touched, so
        // calling this again on the same stack draws no new number.
        if (!isShuttle(stack) || number(stack).isPresent()) {
            return false;
        }
        // The counter is fetched through level.getServer(), so the number sequence is per server
        // rather than per level.
        stack.set(
                ServusShuttlesComponents.SHUTTLE_NUMBER.get(),
                CounterData.get(level.getServer(), CounterData.Kind.SHUTTLE_NUMBERS).take());
        return true;
    }

    /** Display form: plate with number, number alone, plate with tier name, or tier name. */
    public static net.minecraft.network.chat.Component label(ItemStack stack) {
        Optional<String> plate = plate(stack);
        java.util.OptionalInt number = number(stack);
        // Computed before the switch because both the NAMED and PLAIN forms use it.
        net.minecraft.network.chat.Component tierName =
                net.minecraft.network.chat.Component.translatable(stack.getItem().getDescriptionId());
        // ShuttleLabelForm.of picks the form from the two presence flags, and each case only calls
        // get or getAsInt on the values its flags say exist; e.g. plate "Hauler" with number 7
        // gives NUMBERED_NAMED with "Hauler" and 7.
        return switch (io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleLabelForm.of(
                plate.isPresent(), number.isPresent())) {
            case NUMBERED_NAMED -> net.minecraft.network.chat.Component.translatable(
                    "shuttle.servus_shuttles.label.named",
                    plate.get(), number.getAsInt());
            case NUMBERED -> net.minecraft.network.chat.Component.translatable(
                    "shuttle.servus_shuttles.label", number.getAsInt());
            case NAMED -> net.minecraft.network.chat.Component.translatable(
                    "item.servus_shuttles.shuttle.named", plate.get(), tierName);
            case PLAIN -> tierName;
        };
    }

    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        // Routes every display of the stack's name through label.
        return label(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            net.minecraft.world.item.component.TooltipDisplay display,
            java.util.function.Consumer<net.minecraft.network.chat.Component> tooltip,
            net.minecraft.world.item.TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        // Numbered labels do not include the tier name, so it is added here as a gray line.
        if (number(stack).isPresent()) {
            tooltip.accept(net.minecraft.network.chat.Component.translatable(getDescriptionId())
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        // Loadout readout: a shuttle without modules gets a single plain line.
        ShuttleModules modules = ShuttleModules.of(stack);
        if (modules.isEmpty()) {
            tooltip.accept(net.minecraft.network.chat.Component.translatable(
                            "tooltip.servus_shuttles.shuttle.plain")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // Tool first, then every non-zero count. Tool name reads the item's own lang key.
        modules.tool().ifPresent(item -> tooltip.accept(
                net.minecraft.network.chat.Component.translatable(
                                "tooltip.servus_shuttles.shuttle.tool",
                                net.minecraft.network.chat.Component.translatable(item.getDescriptionId()))
                        .withStyle(net.minecraft.ChatFormatting.GRAY)));
        // The record constructor clamps counters to at least zero, so a positive check is enough
        // to skip unused counters.
        if (modules.speed() > 0) {
            tooltip.accept(net.minecraft.network.chat.Component.translatable(
                            "tooltip.servus_shuttles.shuttle.speed", modules.speed())
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        if (modules.handling() > 0) {
            tooltip.accept(net.minecraft.network.chat.Component.translatable(
                            "tooltip.servus_shuttles.shuttle.handling", modules.handling())
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }
}
