/*
 * Writes the English (en_us) translations for foundation: item and block names, tooltips, screen
 * labels, chat messages and command results. The machine and logistics parts also add entries
 * through their own hooks. Each entry is a key and its text, and each %s is filled in order by the
 * code that formats the key.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.logistics.datagen.LogisticsDataParts;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.LanguageProvider;

/**
 * Two forms of add are used. One takes an item or block and derives the key from its description
 * id. The other takes a raw key string, which must match the string used where the text is shown.
 */
final class ServusFoundationLanguageProvider extends LanguageProvider {

    ServusFoundationLanguageProvider(PackOutput output) {
        super(output, "servus_foundation", "en_us");
    }

    @Override
    protected void addTranslations() {
        add("tooltip.servus_foundation.wood", "Wood: %s");
        add("tooltip.servus_foundation.stone", "Stone: %s");

        add(ServusFoundationItems.CONFIGURATION_CARROT.get(), "Configuration Carrot");
        add(ServusFoundationItems.DATA_POTATO.get(), "Data Potato");
        add("tooltip.servus_foundation.data_potato",
                "Hold to see data cable load; use on a duct, tank or storage block for a report");
        add(ServusFoundationItems.GOGGLES.get(), "Engineer Goggles");
        add(AdapterContent.BLOCK.get(), "Machine Adapter");
        // Machine names come from MachineDataParts in the middle of this list. NeoForge's
        // LanguageProvider rejects a key added twice, so no key here may also be added by that
        // part or by the logistics part.
        MachineDataParts.lang(this);
        add("gui.servus_foundation.picker.search", "Search");
        add("gui.servus_foundation.machine_adapter.machine", "Machine: %s");
        add("gui.servus_foundation.machine_adapter.no_profile", "No machine this adapter knows");
        add("gui.servus_foundation.machine_adapter.upkeep", "Upkeep item and level");
        add("gui.servus_foundation.machine_adapter.count", "%s of %s in the machine");
        add("gui.servus_foundation.machine_adapter.no_upkeep", "No upkeep");
        add(ServusFoundationItems.SPEED_UPGRADE.get(), "Speed Upgrade");
        add("tooltip.servus_foundation.upgrade.speed", "Speed x%s in upgrade slots");
        add(ServusFoundationItems.CAPACITY_UPGRADE.get(), "Capacity Upgrade");
        // These two tooltips use an item.<mod>.<name>.tooltip key, while the others use
        // tooltip.<mod>...; each must match exactly the key the reading code looks up.
        add("item.servus_foundation.capacity_upgrade.tooltip",
                "Gives a block more room in capacity upgrade slots");
        add(ServusFoundationItems.HEATING_ELEMENT.get(), "Heating Element");
        add("item.servus_foundation.heating_element.tooltip",
                "Right click a firebox with it: it runs on FE instead of fuel");
        add("message.servus_foundation.data_cable.summary",
                "Data network: %s cables, %s producers, %s stock");
        // Takes the same first three values as the summary line, plus two for this duct: its rate
        // and its maximum, in items per second.
        add("message.servus_foundation.data_cable.summary_load",
                "Data network: %s cables, %s producers, %s stock; this duct %s of %s items/s");
        // The started message takes three values and the failed message two; in both, the first
        // placeholder is the delivery.
        add("commands.servus_foundation.data.move.started", "Delivery %s started: %s %s");
        add("commands.servus_foundation.data.move.failed", "Delivery %s failed: %s");
        add("commands.servus_foundation.data.move.invalid", "Nothing to move");

        add("itemGroup.servus", "Servus");
        add("servus_foundation.configuration.wrench", "Configuration Carrot");
        add("servus_foundation.configuration.wrenchRotatesBlocks", "Configuration Carrot rotates blocks");

        // Side configuration screen: side names, side modes, layers,
        // the fixed-side marker and the carrot's layer messages.
        add("gui.servus_foundation.side.front", "Front");
        add("gui.servus_foundation.side.back", "Back");
        add("gui.servus_foundation.side.left", "Left");
        add("gui.servus_foundation.side.right", "Right");
        add("gui.servus_foundation.side.top", "Top");
        add("gui.servus_foundation.side.bottom", "Bottom");
        add("gui.servus_foundation.side_mode.auto", "Auto");
        add("gui.servus_foundation.side_mode.input", "Input");
        add("gui.servus_foundation.side_mode.output", "Output");
        add("gui.servus_foundation.side_mode.both", "Input and Output");
        add("gui.servus_foundation.side_mode.pull", "Pull");
        add("gui.servus_foundation.side_mode.push", "Push");
        add("gui.servus_foundation.side_mode.off", "Off");
        // Two values joined by a colon; the text has no words of its own to translate.
        add("gui.servus_foundation.side_line", "%s: %s");
        add("gui.servus_foundation.side_layer.items", "Items");
        add("gui.servus_foundation.side_layer.fluids", "Fluids");
        add("gui.servus_foundation.fluid_side.all", "All fluids");
        add("gui.servus_foundation.side_tab", "%s sides");
        add("message.servus_foundation.carrot_layer", "Layer: %s");
        add("tooltip.servus_foundation.carrot_layer_hint",
                "Use on the air to switch the layer");
        add("gui.servus_foundation.side_fixed", "(fixed)");
        add("gui.servus_foundation.fluid_gauge.empty", "Empty");

        // Logistics translations.
        LogisticsDataParts.language(this);
    }
}
