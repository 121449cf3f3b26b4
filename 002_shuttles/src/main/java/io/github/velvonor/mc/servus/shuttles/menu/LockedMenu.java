package io.github.velvonor.mc.servus.shuttles.menu;

/**
 * A menu whose slots can carry job locks; screens read the locks to show through this interface.
 */
public interface LockedMenu {
    /**
     * The lock view that screens read per menu slot for tooltips.
     */
    MenuLocks locks();
}
