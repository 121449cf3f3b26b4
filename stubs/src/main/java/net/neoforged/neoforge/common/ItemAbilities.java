// Stand-in for NeoForge's ItemAbilities: only what Servus calls.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility AXE_SCRAPE = ItemAbility.get("axe_scrape");

    private ItemAbilities() {
    }
}
