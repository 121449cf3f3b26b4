/*
 * Lets a player place a data line or upgrade an existing one. Each registered cable item is its
 * own tier, keyed by its item id, and that tier's capacity, duplex flag and rate are looked up in
 * CableTiersManager. Normal placement goes through the parent class's `useOn` and this class's
 * `addTo`. A non-sneaking click on a duct whose data line has a lower capacity swaps the tier in
 * place instead.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import io.github.velvonor.mc.servus.foundation.data.CableTier;
import io.github.velvonor.mc.servus.foundation.data.CableTiersManager;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * A data line cable. Used without sneaking on a duct whose data line is of a lower tier, it
 * replaces that line in place and drops the old cable.
 */
public class DataCableItem extends LineItem {
    private final int ringColour;
    private final String skin;

    public DataCableItem(Block block, int ringColour, String skin, Item.Properties properties) {
        super(block, Line.DATA, properties);
        this.ringColour = ringColour;
        this.skin = skin;
    }

    /** This cable's tier id — its item id. */
    public Identifier tierId() {
        // The registry key doubles as the tier key, so every tier lookup below depends on the item
        // being registered under the id its tier data uses.
        return BuiltInRegistries.ITEM.getKey(this);
    }

    /** The ring colour of this cable. */
    public int ringColour() {
        return ringColour;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        // A context with no player counts as not sneaking, so the upgrade path can still be taken
        // without one.
        boolean sneak = player != null && player.isSecondaryUseActive();
        // If any of these tests fails, the click falls through to the parent's placement, so
        // sneaking always places rather than upgrades.
        if (!sneak
                && level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct
                && duct.has(Line.DATA)
                && higherThan(duct.dataTierId())) {
            // Only the server changes state; the client still returns SUCCESS so both sides agree
            // the click was handled.
            if (!level.isClientSide()) {
                // The old cable is read before `setDataTier` changes the tier, so the dropped
                // stack is the line being replaced.
                Item old = duct.lineItem(Line.DATA);
                duct.setDataTier(tierId());
                // Creative players keep their stack; a missing player consumes one, as a survival
                // player would.
                if (player == null || !player.getAbilities().instabuild) {
                    context.getItemInHand().shrink(1);
                }
                // The replaced cable drops at the duct's position rather than going to an
                // inventory.
                Block.popResource(level, pos, new ItemStack(old));
            }
            return InteractionResult.SUCCESS;
        }
        return super.useOn(context);
    }

    /** The skin name of this cable. */
    public String skin() {
        return skin;
    }

    /** Whether this cable's tier has a greater capacity than {@code other} — the upgrade test. */
    public boolean higherThan(Identifier other) {
        CableTiersManager tiers = CableTiersManager.INSTANCE;
        // The comparison is strict, so a cable of equal capacity is no upgrade. Clicking a duct
        // with the same tier, e.g. capacity 4 against 4, falls through to normal placement.
        return tiers.tier(tierId()).capacity() > tiers.tier(other).capacity();
    }

    @Override
    protected boolean addTo(UtilityDuctBlockEntity duct) {
        // The result of `addDataLine` is passed back unchanged as this item's answer to whether
        // the line was added.
        return duct.addDataLine(tierId());
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        CableTier tier = CableTiersManager.INSTANCE.tier(tierId());
        // The rate is rounded to a whole number for display, e.g. 2.5 items per second shows as 3.
        tooltip.accept(Component.translatable(
                tier.duplex()
                        ? "tooltip.servus_foundation.data_cable.duplex"
                        : "tooltip.servus_foundation.data_cable.simplex",
                (int) Math.round(tier.itemsPerSecond())
        ));
    }
}
