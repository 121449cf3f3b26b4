/*
 * Holds the server's single ChannelList in the overworld's saved data and is the route for edits
 * that must persist. create, edit and delete forward to the list and, on success, mark the data
 * dirty and broadcast the whole list to clients. Changes made directly on the object returned by
 * list() are neither saved nor synced by this class.
 */
package io.github.velvonor.mc.servus.foundation.logistics.channel;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The world's channels: one overworld-stored list. Edits go through here so the list is persisted
 * and pushed to every client.
 */
public final class DuctChannelData extends SavedData {

    /**
     * Id, Team and Name are required when loading; a missing Colour becomes 0 and a missing Icon
     * becomes null.
     */
    private static final Codec<Channel> CHANNEL_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("Id").forGetter(Channel::id),
            UUIDUtil.CODEC.fieldOf("Team").forGetter(Channel::team),
            Codec.STRING.fieldOf("Name").forGetter(Channel::name),
            Codec.INT.optionalFieldOf("Colour", 0).forGetter(Channel::colour),
            Codec.STRING.optionalFieldOf("Icon").forGetter(channel -> Optional.ofNullable(channel.icon())))
            .apply(instance, (id, team, name, colour, icon) ->
                    new Channel(id, team, name, colour, icon.orElse(null))));

    /**
     * Loading goes through the ChannelList constructor, so a saved NextId of 3 with a channel id 7
     * resumes at 8, and any stored id 0 entry is dropped.
     */
    private static final Codec<DuctChannelData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CHANNEL_CODEC.listOf().optionalFieldOf("Channels", List.of()).forGetter(data -> List.copyOf(data.list.all())),
            Codec.INT.optionalFieldOf("NextId", 1).forGetter(data -> data.list.nextId()))
            .apply(instance, (channels, nextId) -> new DuctChannelData(new ChannelList(channels, nextId))));

    private static final SavedDataType<DuctChannelData> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("servus_duct_channels"),
            DuctChannelData::new,
            CODEC);

    private final ChannelList list;

    public DuctChannelData() {
        this(new ChannelList());
    }

    private DuctChannelData(ChannelList list) {
        this.list = list;
    }

    public static DuctChannelData get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares one list; computeIfAbsent
        // builds an empty one via the no-argument constructor on first use.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public ChannelList list() {
        return list;
    }

    public Optional<Channel> create(UUID team, String name, int colour, String icon) {
        return changedIfPresent(list.create(team, name, colour, icon));
    }

    public Optional<Channel> edit(int id, String name, int colour, String icon) {
        return changedIfPresent(list.edit(id, name, colour, icon));
    }

    public boolean delete(int id) {
        boolean deleted = list.delete(id);
        // Deleting an id that is not present changes nothing, so nothing is saved or sent.
        if (deleted) {
            changed();
        }
        return deleted;
    }

    // Every successful edit saves and broadcasts the whole list.
    private Optional<Channel> changedIfPresent(Optional<Channel> channel) {
        channel.ifPresent(c -> changed());
        return channel;
    }

    private void changed() {
        // setDirty makes the next world save write the list, while the broadcast goes out
        // immediately.
        setDirty();
        ChannelSync.broadcast(list);
    }
}
