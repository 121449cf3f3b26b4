// Stand-in for NeoForge's RegisterTicketControllersEvent: only what Servus calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    /**
     * This only appends to a private list that no code reads, so nothing uses the controller,
     * unlike NeoForge, which hands it to its forced-chunk manager.
     */
    public void register(TicketController controller) {
        controllers.add(controller);
    }
}
