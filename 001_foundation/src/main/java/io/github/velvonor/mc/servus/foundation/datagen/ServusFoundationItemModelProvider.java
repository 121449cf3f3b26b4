/*
 * Writes item models for foundation's standalone items, then lets the logistics part add its own.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.ItemModelProvider;
import io.github.velvonor.mc.servus.foundation.logistics.datagen.LogisticsDataParts;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import net.minecraft.data.PackOutput;

/** Foundation's item models. */
final class ServusFoundationItemModelProvider extends ItemModelProvider {

    ServusFoundationItemModelProvider(PackOutput output) {
        super(output, "servus_foundation");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void registerModels() {
        // Each basicItem call covers one item: six come from the items registry and the anchor
        // upgrade comes from the machine content. The mill and adapter items get their models from
        // the block-state provider instead.
        basicItem(ServusFoundationItems.CONFIGURATION_CARROT.get());
        basicItem(ServusFoundationItems.DATA_POTATO.get());
        basicItem(ServusFoundationItems.GOGGLES.get());
        basicItem(ServusFoundationItems.SPEED_UPGRADE.get());
        basicItem(ServusFoundationItems.CAPACITY_UPGRADE.get());
        basicItem(ServusFoundationItems.HEATING_ELEMENT.get());
        basicItem(MachineContent.ANCHOR_UPGRADE.get());
        LogisticsDataParts.itemModels(this);
    }
}
