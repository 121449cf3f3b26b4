// Stand-in for Minecraft's Language: only what Servus calls.
// Holds the translations it was given (none by default).
package net.minecraft.locale;

import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static Language instance = new Language(Map.of());

    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
        this.translations = Map.copyOf(translations);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    /**
     * Flattens the component to its plain string, so styles and the game's bidirectional
     * reordering are not applied.
     */
    public FormattedCharSequence getVisualOrder(Component text) {
        return FormattedCharSequence.forward(text.getString());
    }
}
