package io.github.velvonor.mc.servus.foundation.data.packet;

import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.StockProvider;
import io.github.velvonor.mc.servus.foundation.production.StockSink;
import io.github.velvonor.mc.servus.foundation.production.TransferGate;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Pontas do transporte nos membros: qual face olhar, onde entregar, de onde pegar.
 */
final class PacketIo {

    private PacketIo() {
    }

    /**
     * Face de 'member' que olha pra 'toward', pela direção mais próxima do deslocamento.
     */
    static Direction face(final BlockPos member, final BlockPos toward) {
        // For neighbouring blocks exactly one axis differs. Example: member at 0,0,0 toward 1,0,0
        // gives EAST.
        return Direction.getNearest(
                toward.getX() - member.getX(),
                toward.getY() - member.getY(),
                toward.getZ() - member.getZ(),
                Direction.UP);
    }

    /** Se 'target' tem onde receber items nessa face: inlet, inventário ou StockSink. */
    static boolean accepts(final ServerLevel level, final BlockPos target, final Direction face) {
        // A StockSink also counts as a receiver even without any item handler.
        return level.isLoaded(target) && (PacketInlets.handler(level, target, face) != null
                || level.getCapability(ServusFoundationCapabilities.STOCK_SINK, target, face) != null);
    }

    /**
     * Insere o máximo de 'stack' no destino e devolve a sobra.
     */
    static ItemStack insert(final ServerLevel level, final BlockPos target, final Direction face, final ItemStack stack) {
        if (stack.isEmpty() || !level.isLoaded(target)) {
            return stack;
        }

        final ItemView destination = PacketInlets.handler(level, target, face);

        if (destination != null) {
            // The handler gets a copy, so the caller's stack stays as it was; the result is the
            // remainder.
            return destination.insertItemStacked(stack.copy(), false);
        }

        final StockSink sink = level.getCapability(ServusFoundationCapabilities.STOCK_SINK, target, face);
        // The handler path is tried first; with neither handler nor sink the whole stack comes
        // back as the remainder.
        return sink != null ? sink.insert(stack.copy()) : stack;
    }

    /** O portão desta extremidade, ou null se o bloco não está carregado ou não tem um. */
    static TransferGate gate(final ServerLevel level, final BlockPos member, final Direction face) {
        return level.isLoaded(member)
                ? level.getCapability(ServusFoundationCapabilities.TRANSFER_GATE, member, face) : null;
    }

    /** Quanto de 'stack' o destino aceitaria, sem mover nada. */
    static int acceptable(final ServerLevel level, final BlockPos target, final Direction face, final ItemStack stack) {
        if (stack.isEmpty() || !level.isLoaded(target)) {
            return 0;
        }

        final ItemView destination = PacketInlets.handler(level, target, face);

        if (destination != null) {
            // Accepted amount is the count minus the simulated remainder. Example: 64 offered with
            // 40 left over means 24.
            return stack.getCount() - destination.insertItemStacked(stack.copy(), true).getCount();
        }

        // o sink não diz quanto cabe: conta o stack inteiro.
        return level.getCapability(ServusFoundationCapabilities.STOCK_SINK, target, face) != null
                ? stack.getCount() : 0;
    }

    /** Quanto de 'like' dá pra puxar da origem, até 'max', sem mover nada. */
    static int available(final ServerLevel level, final BlockPos source, final Direction face,
            @Nullable final ItemView view, final ItemStack like, final int max) {
        if (max <= 0) {
            return 0;
        }

        // com handler já resolvido, conta nele em vez do bloco de origem.
        if (view != null) {
            return count(view, like, max);
        }

        if (!level.isLoaded(source)) {
            return 0;
        }

        final StockProvider provider = level.getCapability(ServusFoundationCapabilities.STOCK_PROVIDER, source, face);

        if (provider != null) {
            // The provider count is a long, clamped to between 0 and max before the int cast.
            // Example: five billion with max 64 gives 64.
            return (int) Math.min(max, Math.max(0L, provider.count(like)));
        }

        final ItemView handler = PacketInlets.handler(level, source, face);
        if (handler == null) {
            return 0;
        }
        return count(handler, like, max);
    }

    /** Conta, simulando a extração, quantos items iguais a 'like' saem do handler, até 'max'. */
    private static int count(final ItemView handler, final ItemStack like, final int max) {
        int found = 0;
        // Stops once max is found; each simulated extract asks only for what is still missing.
        for (int slot = 0; slot < handler.getSlots() && found < max; slot++) {
            if (ItemStack.isSameItemSameComponents(handler.getStackInSlot(slot), like)) {
                found += handler.extractItem(slot, max - found, true).getCount();
            }
        }
        // Extra guard in case a handler returns more than asked.
        return Math.min(found, max);
    }

    /** Tira de 'view' quando há um; senão do bloco de origem. */
    static ItemStack extract(final ServerLevel level, final BlockPos source, final Direction face,
            @Nullable final ItemView view, final ItemStack like, final int max) {
        // With a view, only the view is drawn from, never the block at source.
        return view != null ? take(view, like, max)
                : extract(level, source, face, like, max);
    }

    /** Devolve 'stack' a 'view' e o que sobrar ao bloco de origem; retorna a sobra final. */
    static ItemStack giveBack(final ServerLevel level, final BlockPos source, final Direction face,
            @Nullable final ItemView view, final ItemStack stack) {
        if (stack.isEmpty()) {
            return stack;
        }

        if (view != null) {
            // Back into the view first; what it refuses goes to the source block, and what that
            // refuses is returned.
            final ItemStack rest = view.insertItemStacked(stack.copy(), false);
            if (rest.isEmpty()) {
                return rest;
            }
            return insert(level, source, face, rest);
        }

        return insert(level, source, face, stack);
    }

    /** Retira do bloco de origem: StockProvider primeiro, senão o inventário casando por item. */
    static ItemStack extract(final ServerLevel level, final BlockPos source, final Direction face,
            final ItemStack like, final int max) {
        if (max <= 0 || !level.isLoaded(source)) {
            return ItemStack.EMPTY;
        }

        final StockProvider provider = level.getCapability(ServusFoundationCapabilities.STOCK_PROVIDER, source, face);

        if (provider != null) {
            return provider.extract(like, max);
        }

        final ItemView handler = PacketInlets.handler(level, source, face);

        return handler == null ? ItemStack.EMPTY : take(handler, like, max);
    }

    private static ItemStack take(final ItemView handler, final ItemStack like, final int max) {
        // The first non-empty extract becomes the result and later ones only grow it; slots are
        // matched by item and components, so the pieces stack.
        ItemStack taken = ItemStack.EMPTY;

        for (int slot = 0; slot < handler.getSlots() && taken.getCount() < max; slot++) {
            if (!ItemStack.isSameItemSameComponents(handler.getStackInSlot(slot), like)) {
                continue;
            }

            final ItemStack got = handler.extractItem(slot, max - taken.getCount(), false);

            if (!got.isEmpty()) {
                if (taken.isEmpty()) {
                    taken = got;
                } else {
                    taken.grow(got.getCount());
                }
            }
        }

        return taken;
    }

    /**
     * Acerta um stack que não terminou a viagem: tenta devolver à origem, depois entregar no destino.
     * A sobra cai no chão na primeira posição carregada entre destino, origem e último hop; se nenhuma
     * estiver carregada, vai pro armazém.
     */
    static void settle(final ServerLevel level, final ItemStack stack,
            final BlockPos target, final Direction targetFace,
            @Nullable final BlockPos source, final Direction sourceFace,
            @Nullable final BlockPos last) {
        // Nothing to settle for an empty stack; no drop and no stash entry.
        if (stack.isEmpty()) {
            return;
        }

        // Order matters: source first, then target. Example: 10 left, source takes 6, target takes
        // 3, and 1 is dropped or stashed.
        ItemStack rest = stack;

        if (source != null) {
            rest = insert(level, source, sourceFace, rest);
        }

        rest = insert(level, target, targetFace, rest);

        if (rest.isEmpty()) {
            return;
        }

        // Drop order is target, then source, then last hop; a null source or last hop is left out.
        final List<BlockPos> places = new ArrayList<>();
        places.add(target);

        if (source != null) {
            places.add(source);
        }

        if (last != null) {
            places.add(last);
        }

        for (final BlockPos place : places) {
            if (level.isLoaded(place)) {
                // Dropped at the block centre at the first loaded place only.
                Containers.dropItemStack(level, place.getX() + 0.5D, place.getY() + 0.5D, place.getZ() + 0.5D, rest);
                return;
            }
        }

        // nenhuma posição carregada: guarda no armazém.
        PacketStash.of(level).add(rest, places);
    }
}
