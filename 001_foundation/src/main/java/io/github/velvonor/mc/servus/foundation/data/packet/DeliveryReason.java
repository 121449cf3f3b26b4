package io.github.velvonor.mc.servus.foundation.data.packet;

/** Por que um envio terminou sem entregar tudo. */
public enum DeliveryReason {
    /** Origem e destino não estão numa mesma rede de dados. */
    NO_ROUTE,
    /** A rota se desfez durante a viagem. */
    ROUTE_BROKEN,
    /** O destino não aceita items pela face de chegada. */
    NO_TARGET
}
