// Stand-in for Minecraft's ListTag: only what Servus calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public ListTag() {}

    @Override public Tag get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
    @Override public Tag set(int index, Tag tag) { return items.set(index, tag); }
    @Override public void add(int index, Tag tag) { items.add(index, tag); }
    @Override public Tag remove(int index) { return items.remove(index); }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : items) copy.add(tag.copy());
        return copy;
    }

    /**
     * Uses Java's list form with ", " separators rather than the game's SNBT form "[a,b]".
     */
    @Override public String toString() { return items.toString(); }
}
