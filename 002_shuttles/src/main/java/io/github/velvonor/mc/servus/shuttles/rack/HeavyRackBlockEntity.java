package io.github.velvonor.mc.servus.shuttles.rack;

import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.lock.LockHolder;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.menu.HeavyRackMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseConnectionRule;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.model.data.ModelProperty;

/**
 * A single bay of {@link HeavyRackBlock}.
 *
 * <p>Neighbouring bays join into wider sections (see {@link RackSection}) for geometry and menus.
 */
public class HeavyRackBlockEntity extends StorageNodeBlockEntity implements MenuProvider, LockHolder {
	/** Model property carrying the wood type. */
	public static final ModelProperty<Identifier> WOOD = new ModelProperty<>();

	/** Default log type — renders as the classic oak plank look. */
	public static final Identifier DEFAULT_WOOD = BuiltInRegistries.BLOCK.getKey(Blocks.OAK_PLANKS);

	/** Minimum ticks between display syncs. */
	private static final int SYNC_INTERVAL = 10;

	/** This bay's item slots, also exposed through {@link #lockedSlots()}. */
	private final LockedSlots items = new LockedSlots(ShuttlesStatsManager.INSTANCE.rackSlots()) {
		// Any slot change funnels into changed(), which saves, schedules a client sync and
		// resamples the display.
		@Override
		protected void onContentsChanged(int slot) {
			changed();
		}

		@Override
		protected void onLocksChanged() {
			// A lock change is saved and reported to the network, but does not set syncPending, so
			// it triggers no client sync.
			setChanged();
			network().ifPresent(network -> network.rackLocksChanged(worldPosition, this));
		}
	};
	/** The most common item types, for rendering. */
	private List<ItemStack> displayed = List.of();

	/** Whether a change is waiting for the next sync; lets quiet racks skip the tick. */
	private boolean syncPending;

	/** Log type used for rendering; {@code null} while unset. */
	private Identifier wood;

	/** Ticks since a sync became pending; counted on tick boundaries, not wall-clock time. */
	private int syncTimer;

	/** Whether a rail lay in front of this bay when last checked; see {@link RackDock}. */
	private boolean frontRail;

	public HeavyRackBlockEntity(BlockPos pos, BlockState state) {
		super(ServusShuttlesBlockEntities.HEAVY_RACK.get(), pos, state);
	}

	@Override
	public boolean zonable() {
		return true;
	}

	@Override
	public ItemView stock() {
		return new ItemView(items);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Seeds the cached rail state on load, so the first frontRailChanged() reports a real
		// change rather than a difference from the default false.
		if (level != null) frontRail = HeavyRackBlock.railInFront(level, worldPosition);
	}

	/** {@code true} only when the front lip's rail situation actually changed. */
	boolean frontRailChanged() {
		// With no level there is no rail.
		var now = level != null && HeavyRackBlock.railInFront(level, worldPosition);
		if (now == frontRail) return false;
		frontRail = now;
		return true;
	}

	/**
	 * Whether no bay of this bay's section has a rail in front of it. Like {@link #frontRail}, it is read off the
	 * live level; without a level the bay counts as standalone.
	 */
	public boolean standalone() {
		if (level == null) return true;
		var bays = HeavyRackBlock.section(level, worldPosition);
		// The offsets are just indices into bays, so the predicate can read bays.get(i) directly.
		var offsets = new int[bays.size()];
		for (var i = 0; i < offsets.length; i++) offsets[i] = i;
		return !RackDock.closed(
				offsets,
				i -> HeavyRackBlock.railInFront(level, bays.get(i)));
	}

	@Override
	public WarehouseConnectionRule.NodeKind kind() {
		return WarehouseConnectionRule.NodeKind.RACK;
	}

	/**
	 * Links to any non-rack neighbour; to a rack only when both face the same way and the neighbour lies on a side
	 * this bay's {@code LEFT}/{@code RIGHT} state joins.
	 */
	@Override
	public boolean linksTowards(Side side, StorageNodeBlockEntity neighbour) {
		// A non-rack neighbour always links. Only rack-to-rack links are restricted.
		if (!(neighbour instanceof HeavyRackBlockEntity)) return true;
		var state = getBlockState();
		var other = neighbour.getBlockState();
		if (!(state.getBlock() instanceof HeavyRackBlock)
				|| !(other.getBlock() instanceof HeavyRackBlock)
				|| state.getValue(HeavyRackBlock.FACING) != other.getValue(HeavyRackBlock.FACING)) {
			return false;
		}
		var facing = state.getValue(HeavyRackBlock.FACING);
		var towards = Conversions.toDirection(side);
		// The counter-clockwise neighbour of the facing is governed by LEFT and the clockwise one
		// by RIGHT. Front and back never link.
		if (towards == facing.getCounterClockWise()) return state.getValue(HeavyRackBlock.LEFT);
		if (towards == facing.getClockWise()) return state.getValue(HeavyRackBlock.RIGHT);
		return false;
	}

	/** Rails dock on the front face. */
	@Override
	public boolean acceptsRail(Side side) {
		return side == Conversions.toSide(getBlockState().getValue(HeavyRackBlock.FACING));
	}

	/** The log type for rendering; oak while it is unset or unknown. */
	public Identifier wood() {
		return orOak(wood);
	}

	/** The log type stored on a rack item stack; oak while it is unset or unknown. */
	public static Identifier woodOf(ItemStack stack) {
		return orOak(stack.get(ServusShuttlesComponents.RACK_WOOD.get()));
	}

	private static Identifier orOak(Identifier id) {
		// A null or unregistered id falls back to oak for display only. The wood field keeps the
		// raw id, so it is still saved unchanged.
		return id != null && BuiltInRegistries.BLOCK.containsKey(id) ? id : DEFAULT_WOOD;
	}

	/** Model data carrying the log type; oak while it is unknown. */
	public ModelData getModelData() {
		return ModelData.builder().with(WOOD, wood()).build();
	}

	/** The contents of this bay. */
	public LockedSlots items() {
		return items;
	}

	@Override
	public List<LockedSlots> lockedSlots() {
		return List.of(items);
	}

	public boolean isEmpty() {
		for (var i = 0; i < items.getSlots(); i++) {
			if (!items.getStackInSlot(i).isEmpty()) return false;
		}
		return true;
	}

	/** The most common item types of the contents, for rendering. */
	public List<ItemStack> displayed() {
		return displayed;
	}

	/** Empties every slot. */
	public void clear() {
		for (var i = 0; i < items.getSlots(); i++) items.setStackInSlot(i, ItemStack.EMPTY);
	}

	/**
	 * Contents changed: persist, mark for the next sync tick and, on the server, refresh the displayed sample. The
	 * client update itself waits for the sync cadence.
	 */
	private void changed() {
		// On the client, displayed is never resampled here. It arrives through "Display" in the
		// update tag instead.
		setChanged();
		syncPending = true;
		postDirty();
		if (level != null && !level.isClientSide()) displayed = sample();
	}

	/** The most common item types this bay holds, for display. */
	private List<ItemStack> sample() {
		// Sums each item type across slots in first-seen order, e.g. 64 + 32 of one item gives 96.
		// Each result stack has count 1.
		var counts = new LinkedHashMap<ItemKey, Integer>();
		for (var i = 0; i < items.getSlots(); i++) {
			var stack = items.getStackInSlot(i);
			if (!stack.isEmpty()) counts.merge(ItemKey.of(stack), stack.getCount(), Integer::sum);
		}
		var result = new ArrayList<ItemStack>();
		for (var key : TopCounts.pick(counts, ShuttlesStatsManager.INSTANCE.rackDisplayCount())) result.add(key.stack(1));
		return List.copyOf(result);
	}

	@Override
	public Component getDisplayName() {
		var name = Component.translatable(getBlockState().getBlock().getDescriptionId());
		// The zone is appended in parentheses when set, e.g. "<name> (A1)".
		return zone().isEmpty() ? name : name.copy().append(" (" + zone() + ")");
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		return HeavyRackMenu.forSection(containerId, playerInventory, this);
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, HeavyRackBlockEntity rack) {
		// Racks with nothing pending do no work. Changes made while waiting fold into the same
		// sync.
		if (!rack.syncPending) return;
		// The timer is not restarted by later changes, so a change on one tick is sent on the
		// tenth tick after it.
		if (++rack.syncTimer < SYNC_INTERVAL) return;
		rack.syncTimer = 0;
		rack.syncPending = false;
		// Flag 2 is Block.UPDATE_CLIENTS: it resends the update tag without neighbour updates.
		level.sendBlockUpdated(pos, state, state, 2);
	}

	// Persistence and client sync

	@Override
	protected void applyImplicitComponents(DataComponentGetter input) {
		super.applyImplicitComponents(input);
		// Wood comes from the placed item's component and is null if the stack has none.
		wood = input.get(ServusShuttlesComponents.RACK_WOOD.get());
	}

	@Override
	protected void collectImplicitComponents(DataComponentMap.Builder builder) {
		super.collectImplicitComponents(builder);
		// Only a known wood is written, so default racks produce stacks without the component.
		if (wood != null) builder.set(ServusShuttlesComponents.RACK_WOOD.get(), wood);
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		// "Material" already travels as the RACK_WOOD component, so it is dropped from the item's
		// block-entity data.
		output.discard("Material");
	}

	private void writeWood(CompoundTag tag) {
		if (wood != null) tag.putString("Material", wood.toString());
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		var tag = new CompoundTag();
		HolderLookup.Provider registries = ValueIo.registries(this);
		// Items and locks are saved together. Loading reads both only when "Items" is present.
		tag.put("Items", items.serializeNBT(registries));
		tag.put("Locks", items.saveLocks(registries));
		writeWood(tag);
		output.store(tag);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		var tag = ValueIo.whole(input);
		HolderLookup.Provider registries = input.lookup();
		// The update tag carries no "Items", so a client update leaves slots and locks untouched.
		if (tag.contains("Items")) {
			items.fillFrom(registries, tag.getCompoundOrEmpty("Items"));
			items.loadLocks(registries, tag.getListOrEmpty("Locks"));
			displayed = sample();
		}
		// "Display" comes only from getUpdateTag, so on the client it replaces any sample. Saved
		// data never contains it.
		if (tag.contains("Display")) {
			var list = new ArrayList<ItemStack>();
			for (Tag entry : tag.getListOrEmpty("Display")) {
				// Every entry is assumed to be a compound. Stacks that parse empty are dropped.
				var stack = ValueIo.parseStack(registries, (CompoundTag) entry);
				if (!stack.isEmpty()) list.add(stack);
			}
			displayed = List.copyOf(list);
		}
		// A missing or unparseable "Material" resets wood to null, which reads as oak. Because
		// writeWood omits null, this also clears a stale client value.
		var loaded = tag.contains("Material")
				? Identifier.tryParse(input.getStringOr("Material", ""))
				: null;
		var woodChanged = !Objects.equals(loaded, wood);
		wood = loaded;
		// Only on the client and only when the wood actually changed, the model data is refreshed
		// and the block re-rendered (flag 3).
		if (woodChanged && level != null && level.isClientSide()) {
			requestModelDataUpdate();
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		var tag = super.getUpdateTag(registries);
		// The zone is sent so the client can show it in getDisplayName.
		writeZone(tag, registries);
		var list = new ListTag();
		for (var stack : displayed) list.add(ValueIo.saveStack(registries, stack));
		tag.put("Display", list);
		writeWood(tag);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		if (level == null) return;
		// Contents are dropped into the world before removal. Without a level nothing drops.
		items.dropAll(level, pos);
	}
}
