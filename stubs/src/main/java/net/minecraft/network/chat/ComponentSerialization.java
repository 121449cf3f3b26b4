// Stand-in for Minecraft's ComponentSerialization: only what Servus calls.
// Writes the component tree to the buffer.
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(Integer.MAX_VALUE);

    /**
     * This stub writes its own layout of kind byte, text, optional colour, format names and
     * siblings, while Minecraft sends components through its NBT-based codec, so the bytes differ.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {}

    private static void write(ByteBuf buf, Component component) {
        if (component.getContents() instanceof TranslatableContents t) {
            buf.writeByte(1);
            TEXT.encode(buf, t.getKey());
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) TEXT.encode(buf, t.getFallback());
            ByteBufCodecs.writeVarInt(buf, t.getArgs().length);
            for (Object arg : t.getArgs()) writeArg(buf, arg);
        } else {
            buf.writeByte(0);
            TEXT.encode(buf, component.getContents().text());
        }
        Style style = component.getStyle();
        buf.writeBoolean(style.color() != null);
        if (style.color() != null) buf.writeInt(style.color().value());
        ByteBufCodecs.writeVarInt(buf, style.formats().size());
        for (ChatFormatting format : style.formats()) TEXT.encode(buf, format.name());
        ByteBufCodecs.writeVarInt(buf, component.getSiblings().size());
        for (Component sibling : component.getSiblings()) write(buf, sibling);
    }

    private static Component read(ByteBuf buf) {
        MutableComponent component;
        if (buf.readByte() == 1) {
            String key = TEXT.decode(buf);
            String fallback = buf.readBoolean() ? TEXT.decode(buf) : null;
            Object[] args = new Object[ByteBufCodecs.readVarInt(buf)];
            for (int i = 0; i < args.length; i++) args[i] = readArg(buf);
            component = new MutableComponent(new TranslatableContents(key, fallback, args));
        } else {
            component = new MutableComponent(new PlainTextContents(TEXT.decode(buf)));
        }
        TextColor color = buf.readBoolean() ? TextColor.fromRgb(buf.readInt()) : null;
        Set<ChatFormatting> formats = new LinkedHashSet<>();
        for (int i = ByteBufCodecs.readVarInt(buf); i > 0; i--) formats.add(ChatFormatting.valueOf(TEXT.decode(buf)));
        component.setStyle(new Style(color, Set.copyOf(formats)));
        List<Component> siblings = new ArrayList<>();
        for (int i = ByteBufCodecs.readVarInt(buf); i > 0; i--) siblings.add(read(buf));
        siblings.forEach(component::append);
        return component;
    }

    private static void writeArg(ByteBuf buf, Object arg) {
        switch (arg) {
            case Component c -> { buf.writeByte(0); write(buf, c); }
            case Integer i -> { buf.writeByte(1); buf.writeInt(i); }
            case Long l -> { buf.writeByte(2); buf.writeLong(l); }
            case Float f -> { buf.writeByte(3); buf.writeFloat(f); }
            case Double d -> { buf.writeByte(4); buf.writeDouble(d); }
            case Boolean b -> { buf.writeByte(5); buf.writeBoolean(b); }
            default -> { buf.writeByte(6); TEXT.encode(buf, String.valueOf(arg)); }
        }
    }

    private static Object readArg(ByteBuf buf) {
        return switch (buf.readByte()) {
            case 0 -> read(buf);
            case 1 -> buf.readInt();
            case 2 -> buf.readLong();
            case 3 -> buf.readFloat();
            case 4 -> buf.readDouble();
            case 5 -> buf.readBoolean();
            default -> TEXT.decode(buf);
        };
    }
}
