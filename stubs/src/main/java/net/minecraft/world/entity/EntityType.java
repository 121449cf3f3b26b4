// Stand-in for Minecraft's EntityType: only what Servus calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", ItemEntity.class, 0.25F, 0.25F);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", Player.class, 0.6F, 1.8F);

    private final String name;
    private final Class<T> entityClass;
    private final float width;
    private final float height;

    private EntityType(String name, Class<T> entityClass, float width, float height) {
        this.name = name;
        this.entityClass = entityClass;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Gives minecraft:<name>; vanilla prints the translation key, such as entity.minecraft.player.
     */
    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
