package io.github.velvonor.mc.servus.foundation.network;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Registry of every {@link NetworkType} in the system. Each type is registered once; the
 * manager creates one graph + one registry of networks per type per dimension.
 */
public final class NetworkTypes {
	/**
	 * The linked map keeps registration order, which NetworkManager.tick follows.
	 */
	private static final Map<Identifier, NetworkType<?, ?, ?>> TYPES = new LinkedHashMap<>();

	private NetworkTypes() {
	}

	/** Registers a network type. Returns it so callers can keep a reference. */
	public static synchronized <T extends NetworkType<?, ?, ?>> T register(T type) {
		NetworkType<?, ?, ?> previous = TYPES.putIfAbsent(type.id(), type);
		if (previous != null) {
			throw new IllegalStateException("Network type already registered: " + type.id());
		}
		return type;
	}

	/**
	 * A read-only view of the live map, not a copy. Registering a type while iterating it can
	 * throw ConcurrentModificationException.
	 */
	public static synchronized Collection<NetworkType<?, ?, ?>> all() {
		return Collections.unmodifiableCollection(TYPES.values());
	}
}
