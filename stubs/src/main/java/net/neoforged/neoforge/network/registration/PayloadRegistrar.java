// Stand-in for NeoForge's PayloadRegistrar: only what Servus calls.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records every payload type with its codec and handler; the host lists them and delivers payloads. */
public class PayloadRegistrar {
    private static final Map<Identifier, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public enum Flow {
        TO_CLIENT,
        TO_SERVER
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow,
            String version) {
        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Flow.TO_CLIENT, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Flow.TO_SERVER, version));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        Identifier id = registration.type().id();
        if (REGISTRATIONS.putIfAbsent(id, registration) != null) throw new IllegalStateException("Duplicate payload " + id);
        return this;
    }

    public static Map<Identifier, Registration<?>> registrations() {
        return Collections.unmodifiableMap(REGISTRATIONS);
    }

    /** Hands the payload to the handler registered for its type. */
    public static void deliver(CustomPacketPayload payload, IPayloadContext context) {
        // Calls the handler at once on the calling thread, while NeoForge by default runs payload
        // handlers on the main thread.
        Registration<?> registration = REGISTRATIONS.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        registration.handle(payload, context);
    }
}
