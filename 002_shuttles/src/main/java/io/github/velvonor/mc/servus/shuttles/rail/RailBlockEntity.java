/*
 * Block entity for a rail node in the storage network that carries a material slot and a corrosion
 * stage. Both are written to disk by saveAdditional and sent to clients through the update tag.
 * The client reads them back in loadAdditional, where a changed stage refreshes the model.
 * getModelData turns the stage into a texture swap on the rail head.
 */
package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.field.FieldCorrosion;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseConnectionRule;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

public class RailBlockEntity extends StorageNodeBlockEntity implements MaterialHolder {
    /**
     * One key serves the disk save, the load and the client update tag.
     */
    private static final String CORROSION = "Corrosion";

    /**
     * Base head texture id; corrosion stages add a suffix to it.
     */
    private static final Identifier FRESH_HEAD =
            Identifier.fromNamespaceAndPath("servus_shuttles", "block/farm_rail_head");

    private final MaterialSlot materialSlot = new MaterialSlot(this);
    /** Corrosion stage clamped to -1..4 on load; -1 when none is stored. */
    private int corrosion = -1;

    public RailBlockEntity(BlockPos pos, BlockState state) {
        super(ServusShuttlesBlockEntities.RAIL.get(), pos, state);
    }

    @Override
    public WarehouseConnectionRule.NodeKind kind() {
        return WarehouseConnectionRule.NodeKind.RAIL;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        this.materialSlot.save(output);
        output.putInt(CORROSION, this.corrosion);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The raw tag is needed to test whether the key exists, because getIntOr's default of 0
        // would turn a missing stage into stage 0.
        CompoundTag tag = ValueIo.whole(input);
        this.materialSlot.load(input);
        // For example, a missing key gives -1, a stored 7 gives 4 and a stored -5 gives -1.
        int loaded = tag.contains(CORROSION) ? Math.max(-1, Math.min(4, input.getIntOr(CORROSION, 0))) : -1;
        // Compared before assigning, so the redraw below runs only when the stage really moved.
        boolean changed = loaded != this.corrosion;
        this.corrosion = loaded;
        // On the client a changed stage needs fresh model data and a redraw.
        if (changed && this.level != null && this.level.isClientSide()) {
            this.requestModelDataUpdate();
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /** The current corrosion stage, -1 when none. */
    public int corrosion() {
        return this.corrosion;
    }

    /** Sets the stage; on the server a change is also sent to clients. */
    public void setCorrosion(int stage) {
        // The early return on an equal stage skips the save mark and the client update. No
        // clamping happens here, unlike on load.
        if (stage == this.corrosion) {
            return;
        }
        this.corrosion = stage;
        this.setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    @Override
    public MaterialSlot materialSlot() {
        return this.materialSlot;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries the same fields as the disk save, so the client-side loadAdditional sees the new
        // stage and can detect a change.
        CompoundTag tag = super.getUpdateTag(registries);
        this.materialSlot.save(tag);
        tag.putInt(CORROSION, this.corrosion);
        return tag;
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries the slot and the stage.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        // Fills the slot from the material component of the item the block was placed from.
        this.materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        this.materialSlot.collect(builder);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // Strips the material entries from the tag, because they travel as a data component
        // instead.
        MaterialSlot.removeFromTag(output);
    }

    /**
     * The material's model data; above stage 0 the fresh head texture id is also swapped for
     * the stage's variant.
     */
    @Override
    public ModelData getModelData() {
        // Stages -1 and 0 both use the slot's plain model data, with no texture swap.
        if (this.corrosion <= 0) {
            return this.materialSlot.modelData();
        }
        // At stage 2, for example, the id becomes the base path plus "_" and
        // FieldCorrosion.name(2).
        Identifier stageHead = FRESH_HEAD.withSuffix("_" + FieldCorrosion.name(this.corrosion));
        return ModelData.builder()
                .with(Material.PROPERTY, this.materialSlot.material())
                .with(Material.SWAPS, Map.of(FRESH_HEAD, stageHead))
                .build();
    }

}
