package io.github.velvonor.mc.servus.foundation.data.packet;

import io.github.velvonor.mc.servus.foundation.data.DataEvent;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNode;
import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.NetworkManager;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * API pública de envio pelos tubos de dados.
 * <p>
 * Quem chama passa as posições de origem e destino; a rede que alcança as duas é procurada aqui.
 * Se nenhuma cobre 'from' e 'to', o envio falha com NO_ROUTE.
 */
public final class DataPackets {

    /**
     * Ids start at 1 and are shared by all levels; the atomic counter stays unique across threads.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);

    private DataPackets() {
    }

    /** Envia um stack já separado; sem envio se o stack está vazio. */
    public static Optional<Delivery> send(final ServerLevel level, final BlockPos from, final BlockPos to,
            final ItemStack stack) {
        // An empty stack returns no Delivery at all, unlike a route failure, which returns one
        // already FAILED.
        if (stack.isEmpty()) {
            return Optional.empty();
        }

        final Delivery delivery = create(stack.getCount());
        // start marks the delivery as failed itself, so the caller still gets the Delivery with
        // its reason.
        final Optional<DataNetwork> route = start(level, from, to, delivery);

        // A shipment is queued only when a route and an accepting target were found.
        route.ifPresent(network -> network.addShipment(Shipment.send(delivery, from, to, stack)));

        return Optional.of(delivery);
    }

    /** Move 'amount' items iguais a 'like' da origem pro destino. */
    public static Optional<Delivery> move(final ServerLevel level, final BlockPos from, final BlockPos to,
            final ItemStack like, final int amount) {
        return move(level, from, to, like, amount, null);
    }

    /**
     * Como o outro move, mas tirando de 'source' quando dado, em vez do bloco de origem.
     */
    public static Optional<Delivery> move(final ServerLevel level, final BlockPos from, final BlockPos to,
            final ItemStack like, final int amount, final ItemView source) {
        // An empty template or an amount below 1 creates no Delivery and sends nothing.
        if (like.isEmpty() || amount < 1) {
            return Optional.empty();
        }

        final Delivery delivery = create(amount);
        final Optional<DataNetwork> route = start(level, from, to, delivery);

        route.ifPresent(network -> network.addShipment(Shipment.move(delivery, from, to, like, amount, source)));

        return Optional.of(delivery);
    }

    /** Desligamento: acerta tudo que ainda está em trânsito em todas as redes de dados. */
    public static void settleAll(final MinecraftServer server) {
        for (final ServerLevel level : server.getAllLevels()) {
            final NetworkSet<DataNode, DataEvent, DataNetwork> set = NetworkManager.of(level).set(DataNetwork.TYPE);

            set.networks().forEach(DataNetwork::settleAll);
        }
    }

    private static Optional<DataNetwork> start(final ServerLevel level, final BlockPos from, final BlockPos to,
            final Delivery delivery) {
        final NetworkSet<DataNode, DataEvent, DataNetwork> set = NetworkManager.of(level).set(DataNetwork.TYPE);

        // Only the first network that reaches both ends is tried; the break below means an empty
        // route there fails with NO_ROUTE without checking the other networks.
        for (final DataNetwork network : set.networks()) {
            if (!network.reaches(from) || !network.reaches(to)) {
                continue;
            }

            final Optional<List<NodePos>> route = network.packetRoute(from, to);

            if (!route.isEmpty()) {
                final List<NodePos> path = route.get();
                // The second-to-last node is the hop just before the target, so the face is the
                // one items arrive through.
                final BlockPos last = Conversions.toBlockPos(path.get(path.size() - 2));
                // rota montada não garante que o alvo aceite items pela face de chegada.
                if (!PacketIo.accepts(level, to, PacketIo.face(to, last))) {
                    // Returning empty here keeps start from also failing the delivery with
                    // NO_ROUTE and queues no shipment.
                    delivery.fail(DeliveryReason.NO_TARGET);
                    return Optional.empty();
                }
                return Optional.of(network);
            }

            break;
        }

        delivery.fail(DeliveryReason.NO_ROUTE);
        return Optional.empty();
    }

    private static Delivery create(final int requested) {
        return new Delivery(NEXT_ID.getAndIncrement(), requested);
    }
}
