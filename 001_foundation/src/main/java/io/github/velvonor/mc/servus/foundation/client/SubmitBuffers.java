package io.github.velvonor.mc.servus.foundation.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Collects geometry into one {@link RecordedGeometry} per render type and submits each to a
 * {@link SubmitNodeCollector} on {@link #submit()}.
 */
public final class SubmitBuffers {

    private final SubmitNodeCollector collector;
    /**
     * Insertion order is kept, so buffers are submitted in the order their render types were first
     * requested.
     */
    private final Map<RenderType, RecordedGeometry> buffers = new LinkedHashMap<>();

    public SubmitBuffers(SubmitNodeCollector collector) {
        this.collector = collector;
    }

    /** The underlying collector. */
    public SubmitNodeCollector collector() {
        return collector;
    }

    /** The buffer for {@code rt}, created on first use. */
    public RecordedGeometry getBuffer(RenderType rt) {
        return buffers.computeIfAbsent(rt, type -> new RecordedGeometry());
    }

    /** Submits every buffer under its render type, then clears them. */
    public void submit() {
        buffers.forEach((type, geom) -> geom.submit(collector, type));
        // Clearing after submit means each recorded geometry is handed over once, and the next
        // pass starts empty.
        buffers.clear();
    }
}
