package io.github.velvonor.mc.servus.foundation.data.packet;

/**
 * Limites do serviço de pacotes.
 * <p>
 * {@code retryTicks}: intervalo, em ticks, entre novas tentativas; no mínimo 1.
 */
public record PacketLimits(int retryTicks) {

    public static final PacketLimits DEFAULTS = new PacketLimits(20);

    public PacketLimits {
        // Zero or negative values become 1 so retries never run at a zero-tick interval.
        retryTicks = Math.max(1, retryTicks);
    }
}
