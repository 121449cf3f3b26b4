package io.github.velvonor.mc.servus.shuttles.network;

import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;

/** A destination whose slots are reserved for incoming deliveries. */
public interface DeliveryTarget {

    /**
     * The reservations held against this target's slots for deliveries still under way.
     */
    LockedSlots deliveries();
}
