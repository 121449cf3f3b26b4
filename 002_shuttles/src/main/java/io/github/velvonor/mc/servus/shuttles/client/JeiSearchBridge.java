package io.github.velvonor.mc.servus.shuttles.client;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Mirrors the terminal search box to an external item filter such as JEI's. This class never
 * names a JEI type, so the mod loads without it; while nothing is connected, writes are dropped
 * and reads return {@code null}.
 */
public final class JeiSearchBridge {

	/**
	 * Volatile so a connect or disconnect made on another thread is seen by later reads without
	 * locking.
	 */
	private static volatile Consumer<String> writer;
	private static volatile Supplier<String> reader;

	private JeiSearchBridge() {}

	/** Hooks up the filter's writer and reader. */
	public static void connect(Consumer<String> write, Supplier<String> read) {
		writer = write;
		reader = read;
	}

	/** Drops both hooks. */
	public static void disconnect() {
		writer = null;
		reader = null;
	}

	public static boolean available() {
		return writer != null && reader != null;
	}

	public static void write(String text) {
		// Read once into a local, so a disconnect between the null check and the call cannot cause
		// a NullPointerException.
		var target = writer;
		if (target != null) {
			target.accept(text);
		}
	}

	/** The current filter text, or {@code null} when nothing is connected. */
	public static String read() {
		var source = reader;
		return source == null ? null : source.get();
	}
}
