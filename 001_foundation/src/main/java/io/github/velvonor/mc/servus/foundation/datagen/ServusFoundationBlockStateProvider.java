/*
 * Writes foundation's block states and models. The logistics and machine parts add theirs first,
 * then the machine adapter is built here from a per-face texture map.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.logistics.datagen.LogisticsDataParts;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;

/** Foundation's block states and models. */
final class ServusFoundationBlockStateProvider extends BlockStateProvider {

    ServusFoundationBlockStateProvider(PackOutput output) {
        super(output, "servus_foundation");
    }

    @Override
    protected void registerStatesAndModels() {
        LogisticsDataParts.blockStates(this);
        MachineDataParts.blockStates(this);
        machineAdapter();
    }

    /** Side texture all round, the front texture on top and the back texture below. */
    private void machineAdapter() {
        String name = "machine_adapter";
        // Every direction starts with the side texture, and the two puts below then replace UP and
        // DOWN. This order matters: putting them before the loop would let it overwrite them.
        Map<Direction, Identifier> faces = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            faces.put(direction, modLoc("block/" + name + "_side"));
        }
        faces.put(Direction.UP, modLoc("block/" + name + "_front"));
        faces.put(Direction.DOWN, modLoc("block/" + name + "_back"));

        ModelFile model = LayeredModels.cube(this, name, faces);
        // The same model serves both the placed block and its item, so the item shows the front
        // texture on top.
        directionalBlock(AdapterContent.BLOCK.get(), model);
        simpleBlockItem(AdapterContent.BLOCK.get(), model);
    }
}
