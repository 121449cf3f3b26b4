package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.site.RemoteSite;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.RuleRow;
import io.github.velvonor.mc.servus.shuttles.terminal.SiteRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.StockSyncPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.ItemStack;

/**
 * The stock view of whichever terminal the client has {@link ClientStock#open opened}, kept live by the sync stream.
 *
 * <p>Per terminal and dropped on logout, like {@link ClientProduction}.
 */
public final class ClientStock {

    /**
     * One stored view per terminal, keyed by dimension and position.
     */
    private static final TerminalStore<GlobalPos, StockSyncPayload> STORE = new TerminalStore<>();
    private static StockSyncPayload shown;
    /**
     * Kept outside the store. It is cleared on close, on logout, and when open returns true.
     */
    private static CraftPreviewPayload preview;

    private ClientStock() {
    }

    public static void open(BlockPos terminal) {
        // The preview is dropped only when STORE.open returns true. Otherwise the earlier preview
        // stays.
        if (STORE.open(key(terminal))) preview = null;
        shown = STORE.shown();
    }

    public static void close() {
        STORE.close();
        shown = null;
        preview = null;
    }

    /**
     * Logout: drops every stored view and the preview.
     */
    public static void forgetAll() {
        STORE.forgetAll();
        shown = null;
        preview = null;
    }

    public static void update(StockSyncPayload payload) {
        STORE.update(key(payload.terminal()), payload);
        shown = STORE.shown();

        // Also feeds the view to an open StorageTerminalMenu, but only when its terminal sits at
        // the payload's block position. The dimension is not compared here, unlike the store key.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof StorageTerminalMenu menu && menu.terminal().getBlockPos().equals(payload.terminal())) {
            menu.clientView(payload.view());
        }
    }

    /**
     * Null when there is no level.
     */
    private static GlobalPos key(BlockPos pos) {
        var minecraft = Minecraft.getInstance();
        return minecraft.level == null ? null : GlobalPos.of(minecraft.level.dimension(), pos);
    }

    /**
     * The crafting preview last received.
     */
    public static void preview(CraftPreviewPayload payload) {
        preview = payload;
    }

    // -- View (empty when nothing is open) --

    public static boolean loaded() {
        return shown != null;
    }

    public static boolean online() {
        return shown != null && shown.online();
    }

    public static boolean orderGrid() { return shown != null && shown.orderGrid(); }

    public static boolean noPower() {
        return shown != null && shown.noPower();
    }

    public static String reason() {
        return shown == null ? "" : shown.reason();
    }

    public static List<StockEntry> entries() {
        return shown == null ? List.of() : shown.entries();
    }

    public static List<SiteRow> sites() {
        return shown == null ? List.of() : shown.sites();
    }

    public static String view() {
        return shown == null ? "" : shown.view();
    }

    public static RemoteSite.State viewState() {
        // viewState is an index into RemoteSite.State. A negative or too-large index, or nothing
        // open, gives null.
        if (shown == null || shown.viewState() < 0) return null;
        var states = RemoteSite.State.values();
        return shown.viewState() < states.length ? states[shown.viewState()] : null;
    }

    /**
     * The name behind {@link #view()} as the site list gives it, or empty when the list has no such site.
     */
    public static String viewName() {
        String view = view();
        // Takes the first row whose key matches.
        return sites().stream().filter(row -> row.key().equals(view)).map(SiteRow::name).findFirst().orElse("");
    }

    public static List<RequestRow> requests() {
        return shown == null ? List.of() : shown.requests();
    }

    public static String message() {
        return shown == null ? "" : shown.message();
    }

    public static List<RuleRow> rules() {
        return shown == null ? List.of() : shown.rules();
    }

    public static List<ItemStack> craftables() {
        return shown == null ? List.of() : shown.craftables();
    }

    public static CraftPreviewPayload preview() {
        return preview;
    }

    public static void clearPreview() {
        preview = null;
    }

    /**
     * Is this stack shown among things the grid can make.
     */
    public static boolean craftable(ItemStack stack) {
        // Linear scan that matches item and components and ignores stack count.
        for (var craftable : craftables()) {
            if (ItemStack.isSameItemSameComponents(craftable, stack)) return true;
        }
        return false;
    }

    /**
     * The auto-craft rule held for this stack, if one is.
     */
    public static RuleRow ruleFor(ItemStack stack) {
        // Returns the first matching rule, or null when none matches or nothing is open.
        for (var rule : rules()) {
            if (ItemStack.isSameItemSameComponents(rule.stack(), stack)) return rule;
        }
        return null;
    }

    /**
     * The store's version, for callers to notice new data.
     */
    public static int version() {
        // Compare against a remembered value to see whether anything arrived.
        return STORE.version();
    }
}
