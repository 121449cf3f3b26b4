package io.github.velvonor.mc.servus.shuttles.network;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Block-state properties shared by warehouse storage nodes. */
public final class StorageNodeBlocks {

    /** Whether the node is online. */
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");

    /** What a node is doing — see {@link #ACTIVITY}. */
    public enum Activity implements StringRepresentable {
        /**
         * These serialized names are the block-state values; renaming one changes stored and model
         * state.
         */
        IDLE("idle"),
        WORKING("working"),
        BLOCKED("blocked");

        private final String name;

        Activity(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }
    }

    /** The node's current activity: idle, working or blocked. */
    public static final EnumProperty<Activity> ACTIVITY =
            EnumProperty.create("activity", Activity.class);

    /**
     * Holds constants only.
     */
    private StorageNodeBlocks() {}
}
