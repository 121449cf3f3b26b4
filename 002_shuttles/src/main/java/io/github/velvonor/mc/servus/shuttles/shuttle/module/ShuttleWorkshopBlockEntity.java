/*
 * Holds one shuttle and six supply slots, and raises the shuttle one tier by using up the supplies
 * its tier's build sheet lists. The upgrade happens either at once through buildNow, or after a
 * hand build whose steps are reported and which ends by engraving a name. While a hand build runs,
 * both slot handlers refuse inserts and extractions, so the supplies checked at its start stay
 * put. Slots, the hand-build flag and the step are saved with the block, and the slots also go
 * into the container component when the block becomes an item.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.BuildStep;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.HandBuild;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.NamePlate;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

public class ShuttleWorkshopBlockEntity extends BlockEntity implements MaterialHolder, MenuProvider {
	public static final int SUPPLY_SLOTS = 6;
	private static final Component TITLE = Component.translatable("container.servus_shuttles.shuttle_workshop");

	private final MaterialSlot materialSlot = new MaterialSlot(this);

	/**
	 * Slot limit 1 keeps a single shuttle; only stacks passing isShuttle go in, and neither insert
	 * nor extract works during a hand build.
	 */
	private final ItemSlots shuttle = new ItemSlots(1) {
		@Override
		public int getSlotLimit(int slot) {
			return 1;
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return !handBuild && ShuttleItem.isShuttle(stack);
		}

		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			return handBuild ? ItemStack.EMPTY : super.extractItem(slot, amount, simulate);
		}

		@Override
		protected void onContentsChanged(int slot) {
			// Marks the block entity changed on every slot edit so the new contents are saved.
			setChanged();
		}
	};

	/**
	 * Supply slots take any item but lock the same way as the shuttle slot during a hand build.
	 */
	private final ItemSlots supplies = new ItemSlots(SUPPLY_SLOTS) {
		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return !handBuild;
		}

		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			return handBuild ? ItemStack.EMPTY : super.extractItem(slot, amount, simulate);
		}

		@Override
		protected void onContentsChanged(int slot) {
			setChanged();
		}
	};

	private boolean handBuild;
	/**
	 * Stored unclamped; readers go through buildStep(), which clamps it against the step list of
	 * the shuttle now held.
	 */
	private int buildStep;

	public ShuttleWorkshopBlockEntity(BlockPos pos, BlockState state) {
		super(ServusShuttlesBlockEntities.SHUTTLE_WORKSHOP.get(), pos, state);
	}

	public ItemSlots shuttle() {
		return shuttle;
	}

	public ItemSlots supplies() {
		return supplies;
	}

	public int buildStep() {
		return HandBuild.clamp(buildStep, steps().size());
	}

	public boolean handBuild() {
		return handBuild;
	}

	/**
	 * Steps come from the tier table for the held shuttle's tier; an empty slot gives an empty
	 * list.
	 */
	public List<BuildStep> steps() {
		ItemStack held = shuttle.getStackInSlot(0);
		return held.isEmpty() ? List.of()
				: ShuttlesStatsManager.INSTANCE.shuttleTiers().nextSteps(ShuttleItem.tier(held));
	}

	public boolean handDone() {
		return handBuild && HandBuild.done(buildStep(), steps().size());
	}

	/**
	 * Starting needs canBuild, so the supplies already cover the sheet before the slots lock.
	 */
	public boolean startHandBuild() {
		if (handBuild || !canBuild())
			return false;
		handBuild = true;
		buildStep = 0;
		setChanged();
		return true;
	}

	public boolean reportStep(int step) {
		if (!handBuild)
			return false;
		// The step is advanced from its clamped value, and the result tells whether the stored
		// step actually moved.
		int before = buildStep();
		buildStep = HandBuild.next(before, step, steps().size());
		setChanged();
		return buildStep != before;
	}

	public boolean cancelHandBuild() {
		if (!handBuild)
			return false;
		endHandBuild();
		return true;
	}

	/**
	 * The hand build is ended first because buildNow refuses while it is set; if the supplies no
	 * longer suffice, the build stays cancelled and false is returned.
	 */
	public boolean engrave(String name) {
		if (!handDone())
			return false;
		endHandBuild();
		if (!buildNow())
			return false;
		// A copy is engraved and written back, so the handler's stack is replaced rather than
		// edited in place.
		ItemStack built = shuttle.getStackInSlot(0).copy();
		ShuttleItem.engrave(built, NamePlate.clean(name));
		shuttle.setStackInSlot(0, built);
		return true;
	}

	private void endHandBuild() {
		handBuild = false;
		buildStep = 0;
		setChanged();
	}

	private static String itemId(ItemStack stack) {
		return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
	}

	public Map<String, Integer> supplyCounts() {
		return countSupplies(supplies);
	}

	/**
	 * Sums counts per registry id across all slots and skips empty ones. For example, stacks of 64
	 * and 10 of one item give 74 under one key.
	 */
	public static Map<String, Integer> countSupplies(ItemSlots handler) {
		Map<String, Integer> counts = new HashMap<>();
		for (int i = 0; i < handler.getSlots(); i++) {
			ItemStack stack = handler.getStackInSlot(i);
			if (!stack.isEmpty())
				counts.merge(itemId(stack), stack.getCount(), Integer::sum);
		}
		return counts;
	}

	public List<ShuttleTiers.Supply> sheet() {
		ItemStack held = shuttle.getStackInSlot(0);
		return held.isEmpty() ? List.of()
				: ShuttlesStatsManager.INSTANCE.shuttleTiers().nextBuild(ShuttleItem.tier(held));
	}

	/**
	 * Needs a held shuttle, an item for the next tier (null means none exists), and supplies that
	 * cover the sheet.
	 */
	public boolean canBuild() {
		ItemStack held = shuttle.getStackInSlot(0);
		return !held.isEmpty()
				&& ShuttleItem.ofTier(ShuttleItem.tier(held) + 1) != null
				&& ShuttleBuild.ready(sheet(), supplyCounts());
	}

	public boolean buildNow() {
		if (handBuild || !canBuild())
			return false;
		// Each needed id is drained from the slots in order until its amount is met. For example,
		// a need of 5 with stacks of 3 and 4 takes 3, then 2.
		for (Map.Entry<String, Integer> need : ShuttleBuild.needs(sheet()).entrySet()) {
			int left = need.getValue();
			for (int i = 0; i < supplies.getSlots() && left > 0; i++) {
				ItemStack stack = supplies.getStackInSlot(i);
				if (!stack.isEmpty() && itemId(stack).equals(need.getKey()))
					left -= supplies.extractItem(i, left, false).getCount();
			}
		}
		ItemStack held = shuttle.getStackInSlot(0);
		// transmuteCopy keeps the stack's components on the next tier's item, with a count of 1.
		shuttle.setStackInSlot(0, held.transmuteCopy(ShuttleItem.ofTier(ShuttleItem.tier(held) + 1), 1));
		return true;
	}

	/**
	 * Empties every slot without dropping anything and resets the hand build.
	 */
	public void clearForDismantle() {
		endHandBuild();
		shuttle.setStackInSlot(0, ItemStack.EMPTY);
		for (int i = 0; i < supplies.getSlots(); i++)
			supplies.setStackInSlot(i, ItemStack.EMPTY);
		setChanged();
	}

	/**
	 * The shuttle comes first, then the supplies, the same order applyImplicitComponents reads
	 * back (index 0, then 1 to 6).
	 */
	private List<ItemStack> contents() {
		List<ItemStack> list = new ArrayList<>(1 + SUPPLY_SLOTS);
		list.add(shuttle.getStackInSlot(0).copy());
		for (int i = 0; i < supplies.getSlots(); i++)
			list.add(supplies.getStackInSlot(i).copy());
		return list;
	}

	public void dropContents() {
		if (level == null)
			return;
		for (ItemSlots handler : List.of(shuttle, supplies)) {
			for (int i = 0; i < handler.getSlots(); i++) {
				ItemStack stack = handler.getStackInSlot(i);
				if (!stack.isEmpty()) {
					// A copy is dropped and the slot then cleared, so a second call drops nothing
					// again.
					Block.popResource(level, worldPosition, stack.copy());
					handler.setStackInSlot(i, ItemStack.EMPTY);
				}
			}
		}
	}

	@Override
	public Component getDisplayName() {
		return TITLE;
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return new ShuttleWorkshopMenu(containerId, inventory, this, ShuttlesStatsManager.INSTANCE.shuttleTiers());
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		CompoundTag tag = new CompoundTag();
		HolderLookup.Provider registries = ValueIo.registries(this);
		tag.put("Shuttle", shuttle.serializeNBT(registries));
		tag.put("Supplies", supplies.serializeNBT(registries));
		output.putBoolean("HandBuild", handBuild);
		output.putInt("BuildStep", buildStep);
		output.store(tag);
		materialSlot.save(output);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		CompoundTag tag = ValueIo.whole(input);
		HolderLookup.Provider registries = input.lookup();
		if (tag.contains("Shuttle"))
			shuttle.deserializeNBT(registries, tag.getCompoundOrEmpty("Shuttle"));
		if (tag.contains("Supplies"))
			supplies.deserializeNBT(registries, tag.getCompoundOrEmpty("Supplies"));
		handBuild = input.getBooleanOr("HandBuild", false);
		// A negative saved step becomes 0; the upper bound is applied when buildStep() reads it.
		buildStep = Math.max(0, input.getIntOr("BuildStep", 0));
		materialSlot.load(input);
	}

	@Override
	public MaterialSlot materialSlot() {
		return materialSlot;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		// The update tag for the client gets the material slot added.
		materialSlot.save(tag);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected void applyImplicitComponents(DataComponentGetter input) {
		super.applyImplicitComponents(input);
		materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
		ItemContainerContents container = input.get(DataComponents.CONTAINER);
		if (container != null) {
			// Sized to all 7 slots, so a saved container with fewer items leaves the rest empty.
			NonNullList<ItemStack> list = NonNullList.withSize(1 + SUPPLY_SLOTS, ItemStack.EMPTY);
			container.copyInto(list);
			shuttle.setStackInSlot(0, list.get(0));
			for (int i = 0; i < supplies.getSlots(); i++)
				supplies.setStackInSlot(i, list.get(1 + i));
		}
	}

	@Override
	protected void collectImplicitComponents(DataComponentMap.Builder builder) {
		super.collectImplicitComponents(builder);
		materialSlot.collect(builder);
		List<ItemStack> contents = contents();
		// The container component is set only when some slot holds an item, so an empty workshop
		// adds none.
		if (contents.stream().anyMatch(stack -> !stack.isEmpty()))
			builder.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		MaterialSlot.removeFromTag(output);
		// These keys are carried by the container component, so they are dropped from the tag that
		// goes with it.
		output.discard("Shuttle");
		output.discard("Supplies");
	}

	public ModelData getModelData() {
		return materialSlot.modelData();
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		// Contents spill into the world before the block is removed.
		if (level != null)
			dropContents();
	}
}
