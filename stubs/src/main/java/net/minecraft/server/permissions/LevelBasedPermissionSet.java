// Stand-in for Minecraft's LevelBasedPermissionSet: only what Servus calls.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(int level) {
    public static final LevelBasedPermissionSet OWNER = new LevelBasedPermissionSet(4);
}
