// Stand-in for Minecraft's MutableComponent: only what Servus calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    static MutableComponent copyOf(Component source) {
        MutableComponent copy = new MutableComponent(source.getContents());
        copy.siblings.addAll(source.getSiblings());
        copy.style = source.getStyle();
        return copy;
    }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    /**
     * Adds a sibling even for an empty string, unlike Minecraft, whose append(String) returns this
     * unchanged when the text is empty.
     */
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(UnaryOperator<Style> change) { this.style = change.apply(style); return this; }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withColor(int rgb) { style = style.withColor(TextColor.fromRgb(rgb)); return this; }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    @Override
    public String toString() {
        return "Component[" + contents + (siblings.isEmpty() ? "" : ", siblings=" + siblings) + (style.equals(Style.EMPTY) ? "" : ", style=" + style) + "]";
    }
}
