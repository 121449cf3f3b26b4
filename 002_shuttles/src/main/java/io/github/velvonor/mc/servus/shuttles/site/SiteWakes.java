package io.github.velvonor.mc.servus.shuttles.site;

import io.github.velvonor.mc.servus.foundation.config.ServusFoundationConfig;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorData;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.power.WakeCost;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Runtime wake cycles for warehouse sites. Each site has a {@link WakeMachine}
 * and a set of hold tokens; a site stays wanted while it is requested or held,
 * and its wake entry is dropped once it is asleep with no holds. This class
 * drives the machine with {@link WakeAllowance} results, forces the site's
 * chunks and registers them with the team's anchor allowance while awake.
 */
public final class SiteWakes {
    /**
     * Runtime state only, keyed like SiteRecord.key and never saved; insertion order fixes the
     * order of the tick sweep.
     */
    private static final Map<String, Wake> WAKES = new LinkedHashMap<>();

    private static final class Wake {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final WakeMachine machine = new WakeMachine();
        /** Tokens keeping this site wanted. */
        final Set<Object> holds = new HashSet<>();
        /** Chunks this wake currently forces. */
        final Set<Long> forced = new HashSet<>();
        boolean requested;
        UUID registered;
        /**
         * Span last pushed to the anchor data; null makes the next register call push again.
         */
        Set<Long> registeredSpan;
        /** Game time of the last wake charge; charge once per tick. */
        long paidAt = Long.MIN_VALUE;

        Wake(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // Stored immutable so the key and the pos cannot drift apart if the caller mutates its
            // position.
            this.pos = pos.immutable();
        }
    }

    /** UI snapshot of a wake cycle. */
    public record Status(WakeMachine.State state, WakeAllowance.Reason reason, int graceLeft, int forced) {
        public boolean awake() {
            return state == WakeMachine.State.AWAKE || state == WakeMachine.State.GRACE;
        }
    }

    private SiteWakes() {}

    private static Wake wake(ResourceKey<Level> dimension, BlockPos pos) {
        return WAKES.computeIfAbsent(SiteRecord.key(dimension, pos), key -> new Wake(dimension, pos));
    }

    /** Requests a wake for a known site and steps it immediately. */
    public static Optional<Status> request(ServerLevel level, BlockPos controller) {
        // Only sites already in the registry get a wake entry; unknown positions return empty.
        if (SiteRegistry.of(level).site(level.dimension(), controller).isEmpty()) {
            return Optional.empty();
        }
        Wake wake = wake(level.dimension(), controller);
        // Consumed by the next step, so a request alone lasts a single step; holds persist.
        wake.requested = true;
        step(level.getServer(), wake);
        return Optional.of(status(wake));
    }

    /**
     * Like {@link #request} but keeps the site wanted until
     * {@link #release(Object)}. A new hold on a site that is not awake steps it
     * immediately; re-adding an existing token does nothing.
     */
    public static Optional<Status> hold(ServerLevel level, BlockPos controller, Object token) {
        if (SiteRegistry.of(level).site(level.dimension(), controller).isEmpty()) {
            return Optional.empty();
        }
        Wake wake = wake(level.dimension(), controller);
        // An already awake site sees a new hold on its next tick, so only a site that is not awake
        // is stepped here.
        boolean fresh = wake.holds.add(token);
        if (fresh && !wake.machine.awake()) {
            step(level.getServer(), wake);
        }
        return Optional.of(status(wake));
    }

    /** Releases every site hold belonging to {@code token}. */
    public static void release(Object token) {
        // One token may hold several sites. Wakes left without holds are dropped by a later step
        // once asleep.
        WAKES.values().forEach(wake -> wake.holds.remove(token));
    }

    public static Optional<Status> status(ResourceKey<Level> dimension, BlockPos controller) {
        return Optional.ofNullable(WAKES.get(SiteRecord.key(dimension, controller))).map(SiteWakes::status);
    }

    public static boolean isAwake(ResourceKey<Level> dimension, BlockPos controller) {
        return status(dimension, controller).map(Status::awake).orElse(false);
    }

    private static Status status(Wake wake) {
        return new Status(wake.machine.state(), wake.machine.reason(), wake.machine.graceLeft(), wake.forced.size());
    }

    /** Panel status line; nothing while asleep. */
    public static Optional<Component> line(ResourceKey<Level> dimension, BlockPos controller) {
        return status(dimension, controller).flatMap(status -> switch (status.state()) {
            case AWAKE -> Optional.of(Component.translatable("gui.servus_shuttles.controller.wake.awake"));
            case GRACE -> Optional.of(Component.translatable("gui.servus_shuttles.controller.wake.grace",
                    (status.graceLeft() + 19) / 20));
            case WAITING -> Optional.of(Component.translatable("gui.servus_shuttles.controller.wake.waiting",
                    reason(status.reason())));
            case ASLEEP -> Optional.empty();
        });
    }

    public static Component reason(WakeAllowance.Reason reason) {
        return Component.translatable("gui.servus_shuttles.wake.reason."
                + reason.name().toLowerCase(Locale.ROOT));
    }

    /** Drops the site's wake and releases its chunks. */
    public static void forget(ServerLevel level, BlockPos controller) {
        Wake wake = WAKES.remove(SiteRecord.key(level.dimension(), controller));
        if (wake != null) {
            unload(level, wake);
        }
    }

    /** Per-server-tick sweep over all wakes. */
    public static void tick(MinecraftServer server) {
        if (WAKES.isEmpty()) {
            return;
        }
        // Copied because step can remove entries from WAKES during the sweep.
        for (Wake wake : new ArrayList<>(WAKES.values())) {
            step(server, wake);
        }
    }

    public static void releaseAll(MinecraftServer server) {
        // Wakes whose dimension is not loaded are cleared without releasing their chunks.
        for (Wake wake : WAKES.values()) {
            ServerLevel level = server.getLevel(wake.dimension);
            if (level != null) {
                unload(level, wake);
            }
        }
        WAKES.clear();
    }

    /** Drops all wakes and unregisters every owned site from its team's anchor allowance. */
    public static void clearTeamSlots(MinecraftServer server) {
        // Releases and clears all wakes, then unregisters every site with a team,
        // including sites that never woke.
        releaseAll(server);
        EnderAnchorData data = EnderAnchorData.get(server);
        for (SiteRecord site : SiteRegistry.get(server).all()) {
            ServerLevel level = server.getLevel(site.dimension());
            if (level != null && site.team().isPresent()) {
                data.unregister(site.team().get(), level, site.pos());
            }
        }
    }

    private static void step(MinecraftServer server, Wake wake) {
        ServerLevel level = server.getLevel(wake.dimension);
        // A missing level or site record releases what the wake holds and drops the entry.
        Optional<SiteRecord> record = level == null ? Optional.empty()
                : SiteRegistry.get(server).site(wake.dimension, wake.pos);
        if (record.isEmpty()) {
            if (level != null) {
                unload(level, wake);
            }
            WAKES.remove(SiteRecord.key(wake.dimension, wake.pos));
            return;
        }
        SiteRecord site = record.get();
        boolean wanted = wake.requested || !wake.holds.isEmpty();
        // The one-step request is consumed here, whatever the machine decides.
        wake.requested = false;
        WakeAllowance.Reason allowance = allowance(server, level, site, wake);
        WakeMachine.State before = wake.machine.state();
        WakeMachine.Action action = wake.machine.tick(wanted, busy(level, wake.pos), allowance,
                ShuttlesStatsManager.INSTANCE.wakeGraceTicks());
        if (action == WakeMachine.Action.LOAD) {
            // LOAD only follows ALLOWED, which already required a team, so the team is present
            // here.
            wake.registered = site.team().orElseThrow();
            // Cleared so register below pushes the span even if it matches an earlier
            // registration.
            wake.registeredSpan = null;
            register(level, wake, site.span());
        } else if (action == WakeMachine.Action.RELEASE) {
            unload(level, wake);
        }
        // Runs after LOAD so a freshly woken site pays for its first tick; a failed payment leaves
        // the machine WAITING with NO_POWER and its chunks released.
        if (wake.machine.awake() && !pay(level, wake, site)) {
            unload(level, wake);
        }
        // Only a site still awake after paying forces chunks; register pushes only when the span
        // changed.
        if (wake.machine.awake()) {
            follow(level, wake, site.span());
            register(level, wake, site.span());
        }
        // The lamp is refreshed only on a state change and only when the controller is loaded.
        if (before != wake.machine.state() && level.isLoaded(wake.pos)
                && level.getBlockEntity(wake.pos) instanceof WarehouseControllerBlockEntity controller) {
            controller.refreshSiteLamp();
        }
        // WAITING entries and asleep entries with holds are kept so later ticks can retry.
        if (wake.machine.state() == WakeMachine.State.ASLEEP && wake.holds.isEmpty()) {
            WAKES.remove(SiteRecord.key(wake.dimension, wake.pos));
        }
    }

    /**
     * Gathers the allowance inputs for this site: owner team, anchor
     * registration and fit, stored energy and the energy needed to start.
     */
    private static WakeAllowance.Reason allowance(MinecraftServer server, ServerLevel level, SiteRecord site, Wake wake) {
        EnderAnchorData data = EnderAnchorData.get(server);
        UUID team = site.team().orElse(null);
        boolean registered = team != null && data.isRegistered(team, level, wake.pos);
        // Fit is checked only when unregistered, since a registered site's chunks are already
        // counted.
        boolean fits = team != null && !registered && data.fits(team, EnderAnchorData.key(level, wake.pos),
                EnderAnchorData.chunks(level.dimension(), site.span()),
                ServusFoundationConfig.maxLoadedChunksPerTeam());
        // Live energy from a loaded controller, otherwise the remembered value.
        long stored = controller(level, wake.pos).map(c -> (long) c.energyStored()).orElse((long) site.energy());
        long toStart = WakeCost.toStart(site.span().size(), ShuttlesStatsManager.INSTANCE.wakeFePerChunkPerTick());
        return WakeAllowance.check(team != null, ServusFoundationConfig.leavesChunkLoadingToFtbChunks(),
                site.capacityState(), registered, fits, stored, toStart);
    }

    /**
     * Pays the wake cost for the current tick out of a loaded controller's
     * buffer. Charges at most once per tick; an unaffordable payment stops the
     * wake with {@code NO_POWER}.
     */
    private static boolean pay(ServerLevel level, Wake wake, SiteRecord site) {
        long now = level.getGameTime();
        // A request and the tick sweep in the same game tick charge only once.
        if (wake.paidAt == now) {
            return true;
        }
        wake.paidAt = now;
        long cost = WakeCost.perTick(site.span().size(), ShuttlesStatsManager.INSTANCE.wakeFePerChunkPerTick());
        Optional<WarehouseControllerBlockEntity> controller = controller(level, wake.pos);
        // Only a loaded controller is charged; with none, the tick passes without a charge.
        if (cost > 0 && controller.isPresent() && !controller.get().drawEnergy(cost)) {
            wake.machine.stop(WakeAllowance.Reason.NO_POWER);
            return false;
        }
        return true;
    }

    private static Optional<WarehouseControllerBlockEntity> controller(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof WarehouseControllerBlockEntity controller
                ? Optional.of(controller) : Optional.empty();
    }

    /** Whether the site's online network reports work in progress. */
    private static boolean busy(ServerLevel level, BlockPos pos) {
        // Any network that is not ONLINE counts as not busy.
        return controller(level, pos).flatMap(StorageNodeBlockEntity::network)
                .filter(network -> network.status() == WarehouseNetwork.Status.ONLINE)
                .map(WarehouseNetwork::siteBusy)
                .orElse(false);
    }

    /** Reconciles the forced chunk set to the site's current span. */
    private static void follow(ServerLevel level, Wake wake, Set<Long> span) {
        for (long key : span) {
            if (wake.forced.add(key)) {
                force(level, wake, key, true);
            }
        }
        // Collected to a list first because forced is modified inside the loop.
        for (long key : wake.forced.stream().filter(key -> !span.contains(key)).toList()) {
            force(level, wake, key, false);
            wake.forced.remove(key);
        }
    }

    private static void force(ServerLevel level, Wake wake, long chunk, boolean add) {
        // The ticket is owned by the controller position and keeps the chunk ticking.
        SiteTickets.CONTROLLER.forceChunk(level, wake.pos, SiteChunks.x(chunk), SiteChunks.z(chunk), add, true);
    }

    private static void register(ServerLevel level, Wake wake, Set<Long> span) {
        // Skips the anchor call when the span matches the last one pushed.
        if (wake.registered != null && !span.equals(wake.registeredSpan)) {
            EnderAnchorData.get(level.getServer()).register(wake.registered, EnderAnchorData.key(level, wake.pos),
                    EnderAnchorData.chunks(level.dimension(), span));
            // A copy, so later changes to the site's span are detected on the next call.
            wake.registeredSpan = Set.copyOf(span);
        }
    }

    private static void unload(ServerLevel level, Wake wake) {
        for (long key : wake.forced) {
            force(level, wake, key, false);
        }
        wake.forced.clear();
        if (wake.registered != null) {
            EnderAnchorData.get(level.getServer()).unregister(wake.registered, level, wake.pos);
            wake.registered = null;
            wake.registeredSpan = null;
        }
    }
}
