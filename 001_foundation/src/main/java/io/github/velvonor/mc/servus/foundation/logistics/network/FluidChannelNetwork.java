package io.github.velvonor.mc.servus.foundation.logistics.network;

import io.github.velvonor.mc.servus.foundation.fluid.FluidRouting;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctFluidHandler;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/**
 * The fluid line over the duct graph.
 *
 * <p>Each tick, every channel with at least two ends is routed on its own:
 * ends offer what they could drain, sinks are measured by simulated fills, and
 * {@link FluidRouting} moves the fluid. Ends that both take and deliver become
 * sinks when they accept anything offered on the channel, otherwise sources.</p>
 */
public final class FluidChannelNetwork extends LineNetwork<FluidChannelNetwork.Endpoint> {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_foundation", "fluid_channel");

    public static final NetworkType<UtilityDuctBlockEntity, DuctEvent, FluidChannelNetwork> TYPE =
            new NetworkType<>(ID, RULE, FluidChannelNetwork::new);

    /**
     * A fluid together with its components, ignoring the amount.
     */
    public static final class FluidKey {

        private final FluidStack stack;

        private FluidKey(FluidStack stack) {
            // The amount is fixed at 1, so keys compare and hash by fluid and components alone.
            this.stack = stack.copyWithAmount(1);
        }

        public static FluidKey of(FluidStack stack) {
            return new FluidKey(stack);
        }

        public FluidStack stack(int amount) {
            return stack.copyWithAmount(amount);
        }

        @Override
        public boolean equals(Object other) {
            // Consistent with hashCode: both ignore the amount.
            return other instanceof FluidKey that && FluidStack.isSameFluidSameComponents(this.stack, that.stack);
        }

        @Override
        public int hashCode() {
            return FluidStack.hashFluidAndComponents(stack);
        }
    }

    static final class Endpoint {

        final BlockPos target;
        final SideMode mode;
        final int channel;
        final BlockCapabilityCache<ResourceHandler<FluidResource>, Direction> cache;

        /**
         * Set once an end that both takes and delivers has been filled; from
         * then on it is no longer offered as a source.
         */
        boolean receiving;

        Endpoint(
                BlockPos target,
                SideMode mode,
                int channel,
                BlockCapabilityCache<ResourceHandler<FluidResource>, Direction> cache) {
            this.target = target;
            this.mode = mode;
            this.channel = channel;
            this.cache = cache;
        }

        /** Whether this end both takes and delivers. */
        boolean inAndOut() {
            return mode.allowsInsert() && mode.allowsExtract();
        }

        /** The target's fluid handler, or null when missing or another duct. */
        FluidView handler() {
            FluidView handler = FluidView.of(cache.getCapability());
            // Neighbouring ducts are not ends, so fluid is not fed back into the duct network.
            return handler == null || handler.handler() instanceof DuctFluidHandler ? null : handler;
        }
    }

    /** Drains exactly the amount it is asked for. */
    private record Source(FluidView handler, FluidRouting.Offer<FluidKey> offer) implements FluidRouting.Source<FluidKey> {
        @Override
        public int drain(FluidKey key, int amount) {
            // Executes the drain; false means not simulated.
            return handler.drain(key.stack(amount), false).getAmount();
        }
    }

    private record Sink(FluidView handler, Endpoint endpoint) implements FluidRouting.Sink<FluidKey> {
        @Override
        public int fill(FluidKey key, int amount, boolean simulate) {
            int filled = handler.fill(key.stack(amount), simulate);
            // Only a real fill of an in-and-out end sets receiving, which drops it as a source on
            // later ticks.
            if (!simulate && filled > 0 && endpoint.inAndOut()) {
                endpoint.receiving = true;
            }
            return filled;
        }
    }

    public FluidChannelNetwork(int id, NetworkSet<UtilityDuctBlockEntity, DuctEvent, ?> owner) {
        super(id, owner, Line.FLUID, new HashMap<>());
    }

    @Override
    protected Endpoint endpoint(UtilityDuctBlockEntity duct, Direction side, BlockPos target, SideMode mode, int channel) {
        return new Endpoint(
                target,
                mode,
                channel,
                BlockCapabilityCache.create(Capabilities.Fluid.BLOCK, level, target, side.getOpposite()));
    }

    @Override
    protected void onTick() {
        if (level == null || endpoints.isEmpty()) {
            return;
        }

        Map<Integer, List<Endpoint>> channels = new HashMap<>();
        for (List<Endpoint> endpoints : endpoints.values()) {
            for (Endpoint endpoint : endpoints) {
                // Ends from every position are grouped by channel, since each channel routes on
                // its own.
                channels.computeIfAbsent(endpoint.channel, c -> new ArrayList<>()).add(endpoint);
            }
        }

        channels.forEach((channel, channelEndpoints) -> {
            // A single end has nothing to exchange with.
            if (channelEndpoints.size() < 2) {
                return;
            }

            tickChannel(channelEndpoints);
        });
    }

    private static void tickChannel(List<Endpoint> endpoints) {
        List<Source> sources = new ArrayList<>();
        List<Sink> sinks = new ArrayList<>();
        List<Endpoint> undecided = new ArrayList<>();
        Map<Endpoint, Source> offers = new HashMap<>();
        Set<FluidKey> offered = new LinkedHashSet<>();

        for (Endpoint endpoint : endpoints) {
            FluidView handler = endpoint.handler();
            if (handler == null) {
                continue;
            }

            // An end that has started receiving is a sink and nothing else —
            // see Endpoint.receiving.
            boolean mayGive = endpoint.mode.allowsInsert() && !endpoint.receiving;

            // Simulate a drain to learn what this end could offer.
            if (mayGive) {
                // A simulated drain of everything, so the offer is the full amount the end could
                // give.
                FluidStack available = handler.drain(Integer.MAX_VALUE, true);
                if (!available.isEmpty()) {
                    FluidKey key = FluidKey.of(available);
                    offers.put(endpoint, new Source(handler, new FluidRouting.Offer<>(key, available.getAmount())));
                    offered.add(key);
                }
            }

            // An end that only allows insert is a source, and only when it offered something.
            if (!endpoint.mode.allowsExtract()) {
                Source source = offers.get(endpoint);
                if (source != null) {
                    sources.add(source);
                }
            } else if (!endpoint.mode.allowsInsert()) {
                sinks.add(new Sink(handler, endpoint));
            } else {
                undecided.add(endpoint);
            }
        }

        // Without any offer there is nothing to route, so undecided ends are not probed.
        if (offered.isEmpty()) {
            return;
        }

        // Ends that both take and deliver become sinks when they accept any of
        // the offered fluids, otherwise sources.
        for (Endpoint endpoint : undecided) {
            FluidView handler = endpoint.handler();
            // An in-and-out end that accepts any offered fluid becomes a sink, even if it offered
            // fluid itself.
            if (accepts(handler, offered)) {
                sinks.add(new Sink(handler, endpoint));
            } else if (offers.containsKey(endpoint)) {
                sources.add(offers.get(endpoint));
            }
        }

        if (sources.isEmpty() || sinks.isEmpty()) {
            return;
        }

        FluidRouting.route(sources, sinks);
    }

    /** Whether {@code handler} would take any of what anything on this channel offers. */
    private static boolean accepts(FluidView handler, Set<FluidKey> keys) {
        for (FluidKey key : keys) {
            // A simulated fill with the largest amount; any positive result counts as acceptance.
            if (handler.fill(key.stack(Integer.MAX_VALUE), true) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the delivering ends on this channel, skipping the one at
     * {@code origin}. Returns the amount filled, or when simulating the amount
     * that could be filled.
     */
    public int fill(FluidStack resource, BlockPos origin, int channel, boolean simulate) {
        if (resource.isEmpty() || level == null) {
            return 0;
        }

        FluidKey key = FluidKey.of(resource);
        List<Sink> sinks = new ArrayList<>();
        // A long, so the sum of several accepted amounts cannot overflow an int.
        long room = 0;
        for (List<Endpoint> endpoints : endpoints.values()) {
            for (Endpoint endpoint : endpoints) {
                // The end at origin is skipped so the fluid does not go back where it came from.
                if (endpoint.channel != channel || !endpoint.mode.allowsExtract() || endpoint.target.equals(origin)) {
                    continue;
                }

                FluidView target = endpoint.handler();
                if (target == null) {
                    continue;
                }

                // Only sinks that would accept some of it take part.
                int accepted = target.fill(key.stack(resource.getAmount()), true);
                if (accepted > 0) {
                    sinks.add(new Sink(target, endpoint));
                    room += accepted;
                }
            }
        }

        if (sinks.isEmpty()) {
            return 0;
        }

        if (simulate) {
            // Capped at the offered amount. For example, 1000 offered to sinks taking 600 and 700
            // gives room 1300, so 1000 is returned.
            return (int) Math.min(resource.getAmount(), room);
        }

        // Route the resource through the measured sinks; the pushed source only
        // hands out what is left of it.
        int[] left = {resource.getAmount()};
        FluidRouting.Source<FluidKey> pushed = new FluidRouting.Source<>() {
            @Override
            public FluidRouting.Offer<FluidKey> offer() {
                return new FluidRouting.Offer<>(key, left[0]);
            }

            @Override
            public int drain(FluidKey drained, int amount) {
                int taken = Math.min(amount, left[0]);
                left[0] -= taken;
                return taken;
            }
        };

        // The result is the amount actually moved, which can be less than the simulated value.
        return FluidRouting.route(List.of(pushed), sinks);
    }
}
