package io.github.velvonor.mc.servus.shuttles.field;

import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.FluidSlot;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyFluidHandler;
import io.github.velvonor.mc.servus.shuttles.lock.LockHolder;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.menu.FieldHeadMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.FarmlandWaterManager;
import net.neoforged.neoforge.common.ticket.AABBTicket;
import net.neoforged.neoforge.common.ticket.SimpleTicket;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/**
 * Head of a rail field: waters the farmland around its rail mesh from a water-only
 * tank, tracks the corrosion of the rails, and keeps the field's crop, fertiliser
 * and anti-corrosion supplies in a {@link SupplyBuffer}.
 *
 * <p>Water comes in through {@link #fluidHandler}, which only fills; the field drinks
 * a share per rail every interval while {@link #hydrated()}, and holds farmland water
 * tickets only while it does.
 */
public class FieldHeadBlockEntity extends BlockEntity
		implements MenuProvider, MaterialHolder, LockHolder {

	// ---- supply tags ---------------------------------------------------------
	public static final TagKey<Item> ANTI_CORROSION =
			ItemTags.create(Identifier.fromNamespaceAndPath("servus_shuttles", "anti_corrosion"));
	public static final TagKey<Item> FERTILIZER =
			ItemTags.create(Identifier.fromNamespaceAndPath("servus_shuttles", "fertilizer"));

	private final MaterialSlot materialSlot = new MaterialSlot(this);

	/** The field's water tank; only water goes in. */
	private final FluidSlot tank = new FluidSlot(ShuttlesStatsManager.INSTANCE.fieldCapacity(), stack -> stack.is(FluidTags.WATER)) {
		@Override
		protected void onContentsChanged() {
			setChanged();
			// syncWaterLevel tells clients only when the shown level changes, not on every change
			// in amount.
			syncWaterLevel();
		}
	};

	/** Fill-only view of the tank for the outside; see {@link #fluidHandler}. */
	private final LegacyFluidHandler fillOnly = new FillOnly();

	/** The crop the field plants; the slot holds a single item. */
	private final ItemSlots crop = new ItemSlots(1) {
		@Override
		protected void onContentsChanged(int slot) {
			setChanged();
			// The crop decides whether a harvest is due, and so the ripe look.
			lookDirty = true;
			syncClients();
		}

		@Override
		public int getSlotLimit(int slot) {
			return 1;
		}
	};

	/** Range upgrades widen the field radius, up to as many as {@link FieldRadius#maxUpgrades} allows. */
	private final ItemSlots rangeUpgrades = new ItemSlots(1) {
		@Override
		protected void onContentsChanged(int slot) {
			setChanged();
			// The radius follows the upgrade count, so the candidates and boxes must be rebuilt.
			requestRefresh();
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return stack.is(ServusShuttlesItems.RANGE_UPGRADE.get());
		}

		@Override
		public int getSlotLimit(int slot) {
			// At least one, so the slot never has a limit of zero, even when the stats allow no
			// upgrades.
			return Math.max(1, FieldRadius.maxUpgrades(
					ShuttlesStatsManager.INSTANCE.fieldRadius(), ShuttlesStatsManager.INSTANCE.fieldMaxRadius()));
		}
	};

	/** Buffered supplies: seeds, fertiliser and anti-corrosion. */
	private final SupplyBuffer buffer = new SupplyBuffer(this::bufferChanged);

	/**
	 * The chosen anti-corrosion item. Until one is chosen the tag's first member is used.
	 * {@code antiCorrosionChosen} tells "still on the default" from "deliberately cleared",
	 * which a null item alone cannot say.
	 */
	private boolean antiCorrosionChosen;
	private Item antiCorrosion;

	// ---- corrosion -----------------------------------------------------------

	/** The field's corrosion stage; {@code stageKnown} marks whether one is held. */
	private int stage = 0;
	private boolean stageKnown;

	/** Water used since the stage last advanced. */
	private long agedWater;

	/** The registry's crop items, collected once on first use. */
	private static volatile List<Item> cropItems;

	/** Whether the field only harvests, without replanting. */
	private boolean harvestOnly;

	/** Ripe share that calls a harvest, in whole percent; zero means the shared default. */
	private int harvestPercent;

	/** The fertiliser item to spread, or null. */
	private Item fertilizer;

	/** When to fertilise; only in effect while a fertiliser is set. */
	private FertilizeMode fertilizeMode = FertilizeMode.OFF;

	/** Until-ripe share in whole percent; zero means the shared default. */
	private int fertilizePercent;

	/** Fertiliser kept back in storage; -1 means the shared default. */
	private int reserve = -1;

	/** Anti-corrosion kept back in storage; -1 means the shared default. */
	private int antiCorrosionReserve = -1;

	/** Growing plots that have not been fertilised since they started growing. */
	private final Set<BlockPos> unfed = new HashSet<>();

	/** Game time of the last fertilise call; {@code -1} = never. */
	private long lastFertilizeCall = -1;

	/** The item the field yields, learned from stock; cleared when the crop changes. */
	private Item produce;

	/** Produce stock at which harvesting pauses; {@code -1} follows {@code harvestLimit} from the stats. */
	private int harvestLimit = -1;

	/** Fertilise only while produce stock is below this; {@code -1} follows {@code fertilizeBelow} from the stats. */
	private int fertilizeBelow = -1;

	/** Produce in storage at the last count. */
	private long produceStock;

	// ---- the mesh and its reach ------------------------------------------------

	private FieldStatus status = FieldStatus.NO_FIELD;

	/** The mesh this head serves while {@link FieldStatus#SERVING}; empty otherwise. */
	private Set<BlockPos> rails = Set.of();

	/** Every plot within the radius of the mesh. */
	private Set<BlockPos> candidates = Set.of();

	/** Candidate plots connected to the rails through unblocked ground. */
	private Set<BlockPos> plots = Set.of();

	/** Ground state of each loaded candidate plot. */
	private final Map<BlockPos, PlotState> ground = new HashMap<>();

	/** The field strip boxes; the min/max values are their combined block bounds. */
	private List<FieldStrip.Box> boxes = List.of();
	private int minX, maxX, minZ, maxZ;

	/** Growing and ripe bookkeeping over the reachable plots. */
	private final FieldRipeness<BlockPos> ripeness = new FieldRipeness<>();

	/** Plots to re-classify after their ground changed; worked down in {@link #tick}. */
	private final Set<BlockPos> rechecks = new HashSet<>();

	/** Farmland water tickets, one per box, held while hydrated. */
	private final List<AABBTicket> tickets = new ArrayList<>();

	/** Set when the mesh must be re-read on the next tick. */
	private boolean refreshPending = true;

	/** Set when the ripe look must be re-applied on the next tick. */
	private boolean lookDirty = true;

	/** How often, in ticks, the problem look is re-checked. */
	private static final int PROBLEM_CHECK_TICKS = 20;

	/** Water level last sent to clients; lets {@link #syncWaterLevel} skip unchanged levels. */
	private int sentWaterLevel = -1;

	/** Water level as synced from the server; read on the client (see {@link #waterLevel()}). */
	private int clientWaterLevel;

	// ---- hydration -------------------------------------------------------------

	/** Whether the field is currently watered; tickets are held only while it is. */
	private boolean hydrated;

	/** Ticks until the next drink, counted only while {@link #hydrated}. */
	private int countdown;

	public FieldHeadBlockEntity(BlockPos pos, BlockState state) {
		super(ServusShuttlesBlockEntities.FIELD_HEAD.get(), pos, state);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Only the server registers heads. The mesh is not saved, so it is re-read on the first
		// tick after loading.
		if (onServer()) {
			FieldHeads.add(this);
			refreshPending = true;
		}
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		leave();
	}

	@Override
	public void onChunkUnloaded() {
		super.onChunkUnloaded();
		leave();
	}

	private boolean onServer() {
		return level != null && !level.isClientSide();
	}

	/** Leaves the registry and drops every ticket — on removal or unload. */
	private void leave() {
		// hydrated is cleared with the tickets, so a reloaded head must drink a whole step before
		// it waters again.
		if (onServer()) {
			dropTickets();
			hydrated = false;
			FieldHeads.remove(this);
		}
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, FieldHeadBlockEntity head) {
		head.tick();
	}

	/**
	 * The order is: capacity first, then a mesh refresh, then the looks. Only while serving come
	 * the plot rechecks and then the water step, which read the refreshed state.
	 */
	private void tick() {
		// the tank capacity follows the live stat
		int capacity = ShuttlesStatsManager.INSTANCE.fieldCapacity();
		if (tank.getCapacity() != capacity) {
			tank.setCapacity(capacity);
			// Shrinking the capacity cuts the stored water down to it. For example, 6000 held with
			// a new capacity of 4000 keeps 4000.
			if (tank.getFluidAmount() > capacity)
				tank.setFluid(tank.getFluid().copyWithAmount(capacity));
			syncWaterLevel();
		}

		if (refreshPending) {
			refreshPending = false;
			refreshField();
		}

		// re-apply the ripe look when due, otherwise check the problem look periodically
		if (lookDirty) {
			lookDirty = false;
			applyRipeStep();
		} else if (level != null && (level.getGameTime() + worldPosition.asLong()) % PROBLEM_CHECK_TICKS == 0) {
			// Adding the packed position staggers the heads so they do not all check on the same
			// tick. The remainder is zero once every 20 ticks even when the sum is negative.
			applyProblemLook();
		}

		if (status != FieldStatus.SERVING)
			return;

		// re-classify changed plots before anything reads the ground this tick
		if (!rechecks.isEmpty()) {
			// update does not add to rechecks, so the set is not changed while it is walked.
			for (BlockPos plot : rechecks)
				recheckNow(plot);
			rechecks.clear();
		}

		useWater();
	}

	// ---- the mesh ---------------------------------------------------------------

	/** Asks for the mesh to be re-read on the next tick. */
	public void requestRefresh() {
		refreshPending = true;
	}

	/** The rail the field grows from: the first farm neighbour of the head, or null. */
	private BlockPos startRail() {
		if (level == null)
			return null;
		List<BlockPos> neighbours = FieldHeads.farmNeighbours(level, worldPosition);
		return neighbours.isEmpty() ? null : neighbours.get(0);
	}

	/** Re-reads the level: serves the mesh unless another head attached to it has a lower position. */
	private void refreshField() {
		if (level == null || level.isClientSide())
			return;
		FieldStatus old = status;
		Set<BlockPos> oldRails = rails;

		BlockPos start = startRail();
		if (start == null) {
			unserve(FieldStatus.NO_FIELD, Set.of());
		} else {
			FieldGraph.Result<BlockPos> mesh = FieldHeads.field(level, start);
			if (mesh.tooLarge()) {
				unserve(FieldStatus.TOO_LARGE, Set.of());
			} else {
				Set<BlockPos> members = Collections.unmodifiableSet(mesh.members());
				List<FieldHeadBlockEntity> rivals = rivals(members);
				// the head with the lowest position keeps the field
				if (rivals.stream().allMatch(rival -> worldPosition.asLong() < rival.worldPosition.asLong())) {
					// An empty rival list also passes allMatch, so a lone head serves its mesh.
					// Rivals never share this position, so the packed-long comparison has no ties
					// and two heads that see each other cannot both win.
					serve(members);
				} else {
					unserve(FieldStatus.OTHER_HEAD, members);
				}
				// rivals re-evaluate whenever the outcome changed
				if (status != old || !members.equals(oldRails)) {
					// Rivals are pinged only when the outcome changed, so heads do not refresh
					// each other every tick: a rival whose own outcome stays the same does not
					// ping back.
					rivals.forEach(FieldHeadBlockEntity::requestRefresh);
				}
			}
		}

		setChanged();
	}

	/** Other loaded heads next to the mesh whose start rail lies in it. */
	private List<FieldHeadBlockEntity> rivals(Set<BlockPos> members) {
		Set<FieldHeadBlockEntity> rivals = new LinkedHashSet<>();
		for (BlockPos rail : members) {
			for (Direction direction : Direction.Plane.HORIZONTAL) {
				BlockPos neighbour = rail.relative(direction);
				// The head itself is skipped. A neighbouring head counts as a rival only if its
				// own start rail lies in this mesh.
				if (!neighbour.equals(worldPosition)
						&& level.isLoaded(neighbour)
						&& level.getBlockEntity(neighbour) instanceof FieldHeadBlockEntity other) {
					BlockPos otherStart = other.startRail();
					if (otherStart != null && members.contains(otherStart)) {
						rivals.add(other);
					}
				}
			}
		}
		return new ArrayList<>(rivals);
	}

	/**
	 * Takes over the mesh. Candidates and boxes are derived from the radius, the ground is
	 * re-classified, the stage is joined with the rails' stages, and a watered field moves its
	 * tickets.
	 */
	private void serve(Set<BlockPos> members) {
		status = FieldStatus.SERVING;
		rails = members;
		List<FieldPos> railPositions = FieldPositions.of(members);
		Set<BlockPos> candidateSet = new HashSet<>();
		for (FieldPos plot : FieldStrip.plots(railPositions, radius())) {
			candidateSet.add(FieldPositions.toBlockPos(plot));
		}
		candidates = Collections.unmodifiableSet(candidateSet);
		plots = Set.of(); // re-derived by recheckAll below

		boxes = FieldStrip.boxes(railPositions, radius());
		// With no boxes the bounds stay inverted (min at MAX_VALUE, max at MIN_VALUE), so
		// reaches() is false for every chunk.
		minX = Integer.MAX_VALUE;
		minZ = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		maxZ = Integer.MIN_VALUE;
		for (FieldStrip.Box box : boxes) {
			minX = Math.min(minX, box.minX());
			minZ = Math.min(minZ, box.minZ());
			// Box maxima are exclusive, as the ticket AABBs use them, so one is taken off to get
			// inclusive block bounds. A box with minX 0 and maxX 16 covers blocks 0 to 15.
			maxX = Math.max(maxX, box.maxX() - 1);
			maxZ = Math.max(maxZ, box.maxZ() - 1);
		}

		// recheckAll classifies every candidate, so pending single rechecks are not needed.
		rechecks.clear();
		recheckAll();

		// Runs after status is set to SERVING, because setStage pushes the stage to the rails only
		// while serving.
		joinStage(members);

		// a watered field moves its tickets to the new boxes
		if (hydrated) {
			// Tickets line up with boxes by index, so after the boxes change they are rebuilt
			// whole rather than renewed.
			dropTickets();
			addTickets();
		}
	}

	/** Joins the held stage with the rails' own stages, as {@link FieldCorrosion#join} decides. */
	private void joinStage(Set<BlockPos> members) {
		List<Integer> stages = new ArrayList<>(members.size());
		for (BlockPos rail : members) {
			if (level.getBlockEntity(rail) instanceof RailBlockEntity railEntity)
				stages.add(railEntity.corrosion());
		}
		// -1 tells join that no stage is held. A -1 result becomes stage 0.
		int joined = FieldCorrosion.join(stageKnown ? stage : -1, stages);
		stageKnown = true;
		setStage(joined == -1 ? 0 : joined);
	}

	/**
	 * Drops everything derived from the mesh. OTHER_HEAD keeps the members so rails() still shows
	 * the contested mesh. Hydration ends, and water counted toward the next stage is lost.
	 */
	private void unserve(FieldStatus why, Set<BlockPos> members) {
		status = why;
		rails = members;
		candidates = Set.of();
		plots = Set.of();
		ground.clear();
		boxes = List.of();
		ripeness.clear();
		rechecks.clear();
		dropTickets();
		hydrated = false;
		lookDirty = true;
		// the stage is read from the rails again when the field is next served
		stageKnown = false;
		agedWater = 0;
	}

	// ---- watering -----------------------------------------------------------

	/**
	 * One watering step: an unwatered field starts drinking once the tank covers a step;
	 * a watered one drinks again every interval and dries out when the tank cannot cover it.
	 * A fully corroded field does not drink.
	 */
	private void useWater() {
		// Stage 4 is full corrosion. The field stops drinking and lets its tickets go, but the
		// tank keeps its water.
		if (stage == 4) {
			if (hydrated) {
				hydrated = false;
				dropTickets();
			}
			return;
		}
		int need = FieldWater.use(rails.size(), ShuttlesStatsManager.INSTANCE.fieldWaterPerRail());
		if (!hydrated) {
			// An unwatered field waits until a whole step is in the tank. A partial step is never
			// drunk.
			if (tank.getFluidAmount() >= need) {
				tank.drain(need, false);
				age(need);
				hydrated = true;
				countdown = ShuttlesStatsManager.INSTANCE.fieldWaterInterval();
				addTickets();
			}
			return;
		}
		// The countdown runs only while hydrated. With an interval of N the field drinks every N
		// ticks, and an interval of 1 or less drinks every tick.
		if (--countdown > 0)
			return;
		if (tank.getFluidAmount() >= need) {
			tank.drain(need, false);
			countdown = ShuttlesStatsManager.INSTANCE.fieldWaterInterval();
			renewTickets();
			age(need);
		} else {
			// Running dry drops the tickets at once. The field is watered again only after a whole
			// step is in the tank.
			hydrated = false;
			dropTickets();
		}
	}

	/** One farmland water ticket per field box. */
	private void addTickets() {
		for (FieldStrip.Box box : boxes)
			tickets.add(ticket(box));
	}

	private AABBTicket ticket(FieldStrip.Box box) {
		return FarmlandWaterManager.addAABBTicket(level, new AABB(
				box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
	}

	/** Replaces tickets that are no longer valid; tickets line up with boxes by index. */
	private void renewTickets() {
		// A lapsed ticket is replaced in place so the index pairing holds. The loop stops at the
		// shorter of the two lists.
		for (int i = 0; i < tickets.size() && i < boxes.size(); i++) {
			if (!tickets.get(i).isValid())
				tickets.set(i, ticket(boxes.get(i)));
		}
	}

	private void dropTickets() {
		tickets.forEach(SimpleTicket::invalidate);
		tickets.clear();
	}

	// ---- corrosion ----------------------------------------------------------

	/** Counts used water toward the next stage, spending buffered anti-corrosion as {@link FieldCorrosion#age} asks. */
	public void age(int water) {
		if (status != FieldStatus.SERVING || water <= 0) {
			return;
		}
		// FieldCorrosion.age is offered only anti-corrosion the part actually wants. The items it
		// reports used are taken from the buffer.
		var aged = FieldCorrosion.age(stage, agedWater, water,
				ShuttlesStatsManager.INSTANCE.fieldCorrosionWater(),
				supplyCount(SupplyBuffer.Part.ANTI_CORROSION));
		agedWater = aged.counted();
		if (aged.itemsUsed() > 0) {
			buffer.take(SupplyBuffer.Part.ANTI_CORROSION, aged.itemsUsed());
		}
		if (aged.stage() != stage) {
			setStage(aged.stage());
		}
		setChanged();
	}

	/** Sets the stage on the head and on every loaded served rail, and updates the corroded look. */
	public void setStage(int newStage) {
		// Clamped before it is pushed to the rails and read by the corroded look.
		stage = FieldCorrosion.clamp(newStage);
		if (status == FieldStatus.SERVING && level != null && !level.isClientSide()) {
			for (BlockPos rail : rails) {
				if (level.isLoaded(rail) && level.getBlockEntity(rail) instanceof RailBlockEntity railEntity) {
					railEntity.setCorrosion(stage);
				}
			}
		}
		applyCorrodedLook();
		setChanged();
	}

	/** The corrosion stage, or -1 while the head serves no field. */
	public int corrosion() {
		return status == FieldStatus.SERVING ? stage : -1;
	}

	/** Water counted toward the next stage. */
	public long agedWater() {
		return agedWater;
	}

	/** Water the field uses per minute; zero while not serving or fully corroded. */
	public int waterPerMinute() {
		if (status != FieldStatus.SERVING || stage == 4)
			return 0;
		return FieldWater.perMinute(rails.size(), ShuttlesStatsManager.INSTANCE.fieldWaterPerRail(),
				ShuttlesStatsManager.INSTANCE.fieldWaterInterval());
	}

	/** Seconds until the next stage at the current rate; -1 when the field uses no water. */
	public long secondsToAging() {
		if (waterPerMinute() <= 0)
			return -1;
		long ticks = FieldWater.ticksToUse(ShuttlesStatsManager.INSTANCE.fieldCorrosionWater() - agedWater,
				rails.size(),
				ShuttlesStatsManager.INSTANCE.fieldWaterPerRail(),
				ShuttlesStatsManager.INSTANCE.fieldWaterInterval());
		// There are 20 ticks to a second, so 1200 ticks read as 60 seconds. A negative tick count
		// also reads as -1.
		return ticks < 0 ? -1 : ticks / 20;
	}

	/** Progress toward the next stage, for the menu's bar. */
	public int corrosionProgress() {
		return FieldCorrosion.progress(agedWater, ShuttlesStatsManager.INSTANCE.fieldCorrosionWater());
	}

	// ---- the supply buffer ------------------------------------------------------

	public static boolean isAntiCorrosion(ItemStack stack) {
		return stack.is(ANTI_CORROSION);
	}

	public SupplyBuffer buffer() {
		return buffer;
	}

	@Override
	public List<LockedSlots> lockedSlots() {
		return List.of(buffer.slots());
	}

	private void bufferChanged() {
		setChanged();
	}

	/** The anti-corrosion in use, or empty when none is chosen or found. */
	public ItemStack antiCorrosion() {
		Item item = antiCorrosionItem();
		return item == null ? ItemStack.EMPTY : new ItemStack(item);
	}

	/** The chosen anti-corrosion, or the tag's first member while none is chosen. */
	private Item antiCorrosionItem() {
		return antiCorrosionChosen ? antiCorrosion : firstAntiCorrosion();
	}

	/** Chooses the anti-corrosion (a tag member) or clears it with an empty stack; other items are ignored. */
	public void setAntiCorrosion(ItemStack stack) {
		if (stack.isEmpty() || isAntiCorrosion(stack)) {
			antiCorrosionChosen = true;
			antiCorrosion = stack.isEmpty() ? null : stack.getItem();
			setChanged();
			syncClients();
		}
	}

	// ---- supply access by part ---------------------------------------------------

	/** How many of this part the field wants buffered; zero while the part is not in use. */
	public int supplyLevel(SupplyBuffer.Part part) {
		return switch (part) {
			case SEEDS -> plantMode() ? ShuttlesStatsManager.INSTANCE.seedBuffer() : 0;
			case FERTILIZER -> fertilizing() ? ShuttlesStatsManager.INSTANCE.fertilizerBuffer() : 0;
			case ANTI_CORROSION -> antiCorrosionItem() != null ? ShuttlesStatsManager.INSTANCE.fieldAntiCorrosionLevel() : 0;
		};
	}

	/** The item this part buffers now, or null when it buffers none. */
	public Item supplyItem(SupplyBuffer.Part part) {
		return switch (part) {
			case SEEDS -> plantMode() ? crop.getStackInSlot(0).getItem() : null;
			case FERTILIZER -> fertilizing() ? fertilizer : null;
			case ANTI_CORROSION -> antiCorrosionItem();
		};
	}

	/** The first member of the anti-corrosion tag, or null. */
	private static Item firstAntiCorrosion() {
		return BuiltInRegistries.ITEM.get(ANTI_CORROSION)
				.flatMap(set -> set.stream().findFirst())
				.<Item>map(Holder::value)
				.orElse(null);
	}

	/** The buffered count of this part, counted only while it holds the item the part wants. */
	public int supplyCount(SupplyBuffer.Part part) {
		Item item = supplyItem(part);
		// Compared by identity with the wanted item. A part holding anything else counts as zero
		// here, so the take and lock methods leave its items alone.
		return item != null && buffer.item(part) == item ? buffer.count(part) : 0;
	}

	/** What this part holds that is not locked. */
	public int supplyAvailable(SupplyBuffer.Part part) {
		return supplyCount(part) > 0 ? buffer.available(part) : 0;
	}

	/** Room this part still has for its item, counting held and reserved items. */
	public int supplyRoom(SupplyBuffer.Part part) {
		Item item = supplyItem(part);
		// Room counts both items already held and room reserved by jobs. A level of 64 with 20
		// held and 10 reserved leaves 34; the result is never below zero.
		return item == null || !buffer.accepts(part, item) ? 0
				: Math.max(0, supplyLevel(part) - buffer.count(part) - buffer.reservedIn(part, 0));
	}

	/** Inserts items while they are the ones this part wants. */
	public int fillSupply(SupplyBuffer.Part part, Item item, int amount) {
		return item != null && item == supplyItem(part) ? buffer.insert(part, item, amount, supplyLevel(part)) : 0;
	}

	/** {@link #fillSupply} on behalf of a job. */
	public int fillSupplyAs(int jobId, SupplyBuffer.Part part, Item item, int amount) {
		return item != null && item == supplyItem(part) ? buffer.insertAs(jobId, part, item, amount, supplyLevel(part)) : 0;
	}

	public int takeSupply(SupplyBuffer.Part part, int max) {
		return supplyCount(part) > 0 ? buffer.take(part, max) : 0;
	}

	/** {@link #takeSupply} on behalf of a job. */
	public int takeSupplyAs(int jobId, SupplyBuffer.Part part, int max) {
		return supplyCount(part) > 0 ? buffer.takeAs(jobId, part, max) : 0;
	}

	/** Reserves room in this part for a job's incoming items. */
	public void lockSupplyIn(int jobId, SupplyBuffer.Part part, int amount) {
		buffer.lockIn(jobId, part, supplyItem(part), amount);
	}

	/** Reserves held items of this part for a job to take. */
	public int lockSupplyOut(int jobId, SupplyBuffer.Part part, int amount) {
		return supplyCount(part) > 0 ? buffer.lockOut(jobId, part, amount) : 0;
	}

	/** Releases every lock the job holds. */
	public void releaseSupply(int jobId) {
		buffer.release(jobId);
	}

	/** Whether any part holds an item this field no longer wants. */
	public boolean holdsStale() {
		for (SupplyBuffer.Part part : SupplyBuffer.Part.VALUES) {
			if (stale(part)) return true;
		}
		return false;
	}

	private boolean stale(SupplyBuffer.Part part) {
		// A part is also stale when it holds an item but wants none, such as seeds after
		// harvest-only is turned on.
		return buffer.item(part) != null && buffer.item(part) != supplyItem(part);
	}

	/** Empties every part whose item is no longer wanted and returns the stacks. */
	public List<ItemStack> takeStale() {
		List<ItemStack> stale = new ArrayList<>();
		for (SupplyBuffer.Part part : SupplyBuffer.Part.VALUES) {
			if (stale(part)) {
				stale.addAll(buffer.takeAll(part));
			}
		}
		return stale;
	}

	/** The rail the field starts from. */
	public BlockPos headRail() {
		return startRail();
	}

	/** Takes the whole stack out of a slot. */
	private static ItemStack takeAll(ItemSlots slot) {
		ItemStack held = slot.getStackInSlot(0).copy();
		slot.setStackInSlot(0, ItemStack.EMPTY);
		return held;
	}

	// ---- the look -----------------------------------------------------------

	/** Shows the {@link FieldHeadBlock#CORRODED} state while the served field is fully corroded. */
	private void applyCorrodedLook() {
		if (level == null || level.isClientSide()) {
			return;
		}
		boolean corroded = status == FieldStatus.SERVING && stage == 4;
		show(level.getBlockState(worldPosition), FieldHeadBlock.CORRODED, corroded);
	}

	// ---- the reach -------------------------------------------------------------

	/** Classifies every loaded candidate, then redraws the reach. */
	public void recheckAll() {
		ground.clear();
		if (level == null)
			return;
		for (BlockPos plot : candidates) {
			if (level.isLoaded(plot))
				ground.put(plot, HarvesterWork.classify(level, plot, level.getBlockState(plot)));
		}
		refreshReach();
	}

	/** Re-derives the plots reachable from the rails through unblocked ground, and the ripeness over them. */
	private void refreshReach() {
		Set<FieldPos> candidatePositions = new HashSet<>();
		candidatePositions.addAll(FieldPositions.of(candidates));
		Set<BlockPos> seen = new HashSet<>();
		// Unloaded candidates have no ground entry and count as blocked, so the reach stops at
		// them.
		for (FieldPos plot : FieldReach.connected(FieldPositions.of(rails), candidatePositions,
				pos -> ground.getOrDefault(FieldPositions.toBlockPos(pos), PlotState.BLOCKED) != PlotState.BLOCKED, radius())) {
			seen.add(FieldPositions.toBlockPos(plot));
		}
		plots = Collections.unmodifiableSet(seen);
		ripeness.clear();
		for (BlockPos plot : plots) {
			ripeness.update(plot, ground.get(plot));
		}
		lookDirty = true;
	}

	/** Remembers a changed plot of this field; it is re-classified on the next tick. */
	public void recheck(BlockPos pos) {
		// Only plots of the served field are queued. The position is stored immutable, since a
		// caller may pass a mutable one that changes later.
		if (covers(pos))
			rechecks.add(pos.immutable());
	}

	/** Re-classifies one loaded plot. */
	public void recheckNow(BlockPos plot) {
		if (level == null || !level.isLoaded(plot))
			return;
		update(plot, level.getBlockState(plot));
	}

	/**
	 * Classifies one plot and records it. A plot that starts growing joins {@link #unfed};
	 * a change between blocked and unblocked redraws the reach, any other change only
	 * updates the ripeness.
	 */
	void update(BlockPos plot, BlockState state) {
		plot = plot.immutable();
		PlotState now = HarvesterWork.classify(level, plot, state);
		PlotState before = ground.put(plot, now);
		if (now == PlotState.GROWING) {
			// A plot is marked unfed only when it moves into GROWING from a known other state. A
			// plot first seen already growing never enters unfed. This includes every plot
			// classified by recheckAll, which writes ground directly.
			if (before != null && before != PlotState.GROWING && unfed.add(plot))
				setChanged();
		} else if (unfed.remove(plot)) {
			setChanged();
		}
		// an unknown plot counts as blocked before
		boolean blockerChange = (before == null || before == PlotState.BLOCKED) != (now == PlotState.BLOCKED);
		// A plot going from unknown to farmland counts as blocked to unblocked and redraws the
		// reach. A plot going from farmland to growing only updates the ripeness.
		if (blockerChange) {
			refreshReach();
		} else if (plots.contains(plot)) {
			ripeness.update(plot, now);
			lookDirty = true;
		}
	}

	/** Whether this position is a candidate plot of the served field. */
	public boolean covers(BlockPos pos) {
		return status == FieldStatus.SERVING && candidates.contains(pos);
	}

	/** Whether the position is a rail of the mesh or horizontally next to one. */
	boolean touchesRail(BlockPos pos) {
		if (rails.contains(pos))
			return true;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (rails.contains(pos.relative(direction)))
				return true;
		}
		return false;
	}

	/** Whether the field's bounding box touches the chunk. */
	boolean reaches(ChunkPos chunk) {
		return status == FieldStatus.SERVING
				&& chunk.getMaxBlockX() >= minX && chunk.getMinBlockX() <= maxX
				&& chunk.getMaxBlockZ() >= minZ && chunk.getMinBlockZ() <= maxZ;
	}

	// ---- the crop -----------------------------------------------------------

	/** Whether the item places a {@link CropBlock}. */
	public static boolean isCropItem(ItemStack stack) {
		return stack.getItem() instanceof BlockItem item && item.getBlock() instanceof CropBlock;
	}

	public ItemStack crop() {
		return crop.getStackInSlot(0).copy();
	}

	/** Sets the crop (a crop item) or clears it (empty); a new crop turns harvest-only off. */
	public void setCrop(ItemStack stack) {
		Item before = crop.getStackInSlot(0).getItem();
		if (stack.isEmpty()) {
			crop.setStackInSlot(0, ItemStack.EMPTY);
		} else if (isCropItem(stack)) {
			// Only one item is stored, whatever the stack count.
			crop.setStackInSlot(0, stack.copyWithCount(1));
			harvestOnly = false;
		}
		// Any change of the crop item, clearing included, drops the learned produce and its count.
		if (crop.getStackInSlot(0).getItem() != before)
			forgetProduce();
		lookDirty = true;
		setChanged();
		syncClients();
	}

	/** Every registered item that places a {@link CropBlock}, collected once. */
	public static List<Item> cropItems() {
		List<Item> items = cropItems;
		// Two threads may both collect the items. Each publishes its own immutable list, and
		// whichever is read is used.
		if (items == null) {
			List<Item> found = new ArrayList<>();
			for (Item item : BuiltInRegistries.ITEM) {
				if (item instanceof BlockItem block && block.getBlock() instanceof CropBlock)
					found.add(item);
			}
			cropItems = items = List.copyOf(found);
		}
		return items;
	}

	/** Storage's counts of crop items; empty when not serving or the network is offline. */
	public Optional<Map<Identifier, Long>> cropStock() {
		return stockOf(cropItems());
	}

	/** Storage's positive counts of the given items; empty when not serving or the network is offline. */
	private Optional<Map<Identifier, Long>> stockOf(Iterable<Item> items) {
		if (!servesRails())
			return Optional.empty();
		return onlineNetwork().map(warehouse -> {
			Map<Identifier, Long> counts = new HashMap<>();
			for (Item item : items) {
				long count = warehouse.stockCount(ItemKey.of(new ItemStack(item)));
				// Items with no stock are left out of the map.
				if (count > 0)
					counts.put(BuiltInRegistries.ITEM.getKey(item), count);
			}
			return counts;
		});
	}

	public boolean harvestOnly() {
		return harvestOnly;
	}

	/** Harvest share in whole percent — the field's own, else the shared default. */
	public int harvestPercent() {
		return harvestPercent > 0 ? harvestPercent : FieldThreshold.fromShare(ShuttlesStatsManager.INSTANCE.fieldHarvestShare());
	}

	/** Sets the harvest share, clamped by {@link FieldThreshold}. */
	public void setHarvestPercent(int percent) {
		harvestPercent = FieldThreshold.clamp(percent);
		lookDirty = true;
		setChanged();
	}

	/** Steps the harvest share from the one in force. */
	public void stepHarvestPercent(int steps) {
		harvestPercent = FieldThreshold.step(harvestPercent(), steps);
		lookDirty = true;
		setChanged();
	}

	/** Turns harvest-only on or off; turning it on clears the crop. */
	public void setHarvestOnly(boolean on) {
		harvestOnly = on;
		if (on && !crop.getStackInSlot(0).isEmpty()) {
			crop.setStackInSlot(0, ItemStack.EMPTY);
			forgetProduce();
		}
		lookDirty = true;
		setChanged();
		syncClients();
	}

	// ---- fertilising ------------------------------------------------------------

	/** Whether the stack is a member of the fertiliser tag. */
	public static boolean isFertilizer(ItemStack stack) {
		return !stack.isEmpty() && stack.is(FERTILIZER);
	}

	public ItemStack fertilizer() {
		return fertilizer == null ? ItemStack.EMPTY : new ItemStack(fertilizer);
	}

	/** Sets the fertiliser, or clears it with an empty stack; other items are ignored. */
	public void setFertilizer(ItemStack stack) {
		if (stack.isEmpty()) {
			fertilizer = null;
		} else if (isFertilizer(stack)) {
			fertilizer = stack.getItem();
		} else {
			return;
		}
		setChanged();
		syncClients();
	}

	public FertilizeMode fertilizeMode() {
		return fertilizeMode;
	}

	public void setFertilizeMode(FertilizeMode mode) {
		this.fertilizeMode = mode;
		setChanged();
	}

	/** Whether a fertiliser is set and the mode is not OFF. */
	public boolean fertilizing() {
		return fertilizer != null && fertilizeMode != FertilizeMode.OFF;
	}

	/** Until-ripe share in whole percent — the field's own, else the shared default. */
	public int fertilizePercent() {
		return fertilizePercent > 0 ? fertilizePercent
				: FieldThreshold.fromShare(ShuttlesStatsManager.INSTANCE.fertilizeShare());
	}

	/** Steps the until-ripe share from the one in force. */
	public void stepFertilizePercent(int steps) {
		fertilizePercent = FieldThreshold.step(fertilizePercent(), steps);
		setChanged();
	}

	/** Fertiliser kept back in storage — the field's own, else the shared default. */
	public int reserve() {
		// -1 selects the shared default, clamped the same way as the field's own value.
		return reserve >= 0 ? reserve : FertilizePlan.clampReserve(ShuttlesStatsManager.INSTANCE.fertilizerReserve());
	}

	public void setReserve(long value) {
		reserve = FertilizePlan.clampReserve(value);
		setChanged();
	}

	/** Anti-corrosion kept back in storage — the field's own, else the shared default. */
	public int antiCorrosionReserve() {
		return antiCorrosionReserve >= 0 ? antiCorrosionReserve
				: FertilizePlan.clampReserve(ShuttlesStatsManager.INSTANCE.antiCorrosionReserve());
	}

	public void setAntiCorrosionReserve(long value) {
		antiCorrosionReserve = FertilizePlan.clampReserve(value);
		setChanged();
	}

	/** What stays in storage of this part; seeds keep none. */
	public int supplyReserve(SupplyBuffer.Part part) {
		return switch (part) {
			case ANTI_CORROSION -> antiCorrosionReserve();
			case FERTILIZER -> reserve();
			case SEEDS -> 0;
		};
	}

	/** Reachable growing plots not yet fertilised. */
	private Set<BlockPos> unfedGrowing() {
		Set<BlockPos> growing = ripeness.growing();
		// Narrows the growing plots to those not fertilised since they started growing.
		growing.retainAll(unfed);
		return growing;
	}

	/** The plots to fertilise under the current mode; empty while fertilising is off or not allowed. */
	public Set<BlockPos> fertilizeTargets() {
		if (status != FieldStatus.SERVING || !fertilizing() || !fertilizeAllowed())
			return Set.of();
		return switch (fertilizeMode) {
			case AFTER_PLANTING -> unfedGrowing();
			// While the ripe share is below the threshold, every growing plot is a target, fed or
			// not.
			case UNTIL_RIPE -> FertilizePlan.belowShare(ripeCount(), plantedCount(), fertilizePercent())
					? ripeness.growing() : Set.of();
			case OFF -> Set.of();
		};
	}

	/** How many plots the current targets name. */
	public int fertilizeTargetCount() {
		if (status != FieldStatus.SERVING || !fertilizing() || !fertilizeAllowed())
			return 0;
		return FertilizePlan.targets(fertilizeMode, unfedGrowing().size(), ripeness.growing().size(),
				ripeCount(), plantedCount(), fertilizePercent());
	}

	/** Marks a plot as fertilised. */
	public void dosed(BlockPos plot) {
		if (unfed.remove(plot))
			setChanged();
	}

	public int unfedCount() {
		return unfed.size();
	}

	/** Whether a fertilise trip should be called now ({@link FertilizePlan#due}). */
	public boolean fertilizeDue(long now) {
		return status == FieldStatus.SERVING && fertilizing() && fertilizeAllowed()
				&& FertilizePlan.due(fertilizeTargetCount(), supplyCount(SupplyBuffer.Part.FERTILIZER), 0,
						now, lastFertilizeCall, ShuttlesStatsManager.INSTANCE.fertilizeInterval());
	}

	/** The fertilising status for the menu; null while not serving. */
	public FertilizeStatus fertilizeStatus() {
		if (!servesRails())
			return null;
		if (!fertilizing())
			return FertilizeStatus.OFF;
		var network = onlineNetwork();
		boolean spreader = network.map(warehouse -> warehouse.hasFieldShuttles(JobNeeds.SPREADER)).orElse(false);
		boolean reachable = network.map(warehouse -> warehouse.fieldReachable(worldPosition, JobNeeds.SPREADER))
				.orElse(false);
		boolean working = network.map(warehouse -> warehouse.hasFertilizeJob(worldPosition)).orElse(false);
		long stock = network.map(warehouse -> warehouse.available(ItemKey.of(fertilizer()))).orElse(0L);
		// the supplier is probed only with an empty buffer and stock above the reserve
		int buffered = supplyCount(SupplyBuffer.Part.FERTILIZER);
		// Stock exactly at the reserve does not probe the supplier.
		boolean supplier = buffered == 0 && stock > reserve() && network.map(
				warehouse -> warehouse.supplyReachable(worldPosition)).orElse(false);
		return FertilizeStatus.of(true, network.isPresent(), spreader, reachable, working,
				buffered, stock, reserve(), supplier)
				.whileNeeded(fertilizeAllowed());
	}

	/** Storage's counts of every fertiliser and anti-corrosion tag member. */
	public Optional<Map<Identifier, Long>> supplyStock() {
		List<Item> items = new ArrayList<>();
		// An item in both tags ends up under its one id, counted once.
		BuiltInRegistries.ITEM.getTagOrEmpty(FERTILIZER).forEach(holder -> items.add(holder.value()));
		BuiltInRegistries.ITEM.getTagOrEmpty(ANTI_CORROSION).forEach(holder -> items.add(holder.value()));
		return stockOf(items);
	}

	/** Plate name of the shuttle spreading on this field, if any. */
	public Optional<String> spreaderName() {
		if (!servesRails())
			return Optional.empty();
		return network().flatMap(warehouse -> warehouse.spreadWorker(worldPosition))
				.flatMap(ShuttleItem::plate);
	}

	// ---- produce --------------------------------------------------------------

	/** The item the field yields, or empty while unknown. */
	public ItemStack produce() {
		return produce == null ? ItemStack.EMPTY : new ItemStack(produce);
	}

	public boolean produceKnown() {
		return produce != null;
	}

	/** Picks the produce from a stock tally via {@link Produce#pick}, with the planted crop's id as a hint. */
	public void learnProduce(Map<Identifier, Long> tally) {
		Map<String, Long> byId = new HashMap<>();
		// Re-keys the tally by id string, the form Produce.pick takes.
		tally.forEach((id, count) -> byId.merge(id.toString(), count, Long::sum));
		String cropId = plantMode()
				? BuiltInRegistries.ITEM.getKey(crop.getStackInSlot(0).getItem()).toString()
				: null;
		Produce.pick(byId, cropId)
				.map(Identifier::tryParse)
				.flatMap(BuiltInRegistries.ITEM::getOptional)
				.ifPresent(this::setProduce);
	}

	/** Sets the produce; a change resets the counted stock. */
	private void setProduce(Item item) {
		// Items are registry singletons, so identity tells a real change. The old count belonged
		// to the old item and is reset.
		if (item != produce) {
			produce = item;
			produceStock = 0;
			setChanged();
			syncClients();
		}
	}

	private void forgetProduce() {
		setProduce(null);
	}

	public long produceStock() {
		return produceStock;
	}

	/** Counts the produce in the warehouse; re-applies the look when the harvest pause flips. */
	public void readProduceStock(WarehouseNetwork warehouse) {
		// The pause is read before the recount, so a flip in either direction re-applies the look.
		boolean paused = harvestPaused();
		produceStock = produce == null ? 0 : warehouse.available(ItemKey.of(new ItemStack(produce)));
		if (harvestPaused() != paused)
			lookDirty = true;
	}

	/** The harvest limit in force — the field's own, else the shared default. */
	public int harvestLimit() {
		return harvestLimit >= 0 ? harvestLimit : StockLevels.clamp(ShuttlesStatsManager.INSTANCE.harvestLimit());
	}

	/** The fertilise threshold in force — the field's own, else the shared default. */
	public int fertilizeBelow() {
		return fertilizeBelow >= 0 ? fertilizeBelow : StockLevels.clamp(ShuttlesStatsManager.INSTANCE.fertilizeBelow());
	}

	/** Sets the harvest limit or the fertilise threshold, keeping both in order ({@link StockLevels#keepOrder}). */
	public void setLevel(StockLevels.Level which, long value) {
		// Both values are read as they are in force, so setting one also stores the other. From
		// then on the field follows the shared default for neither.
		int limit = harvestLimit();
		int below = fertilizeBelow();
		if (which == StockLevels.Level.HARVEST) {
			limit = StockLevels.clamp(value);
		} else {
			below = StockLevels.clamp(value);
		}
		// which tells keepOrder which of the two values to keep when they would cross.
		var ordered = StockLevels.keepOrder(limit, below, which);
		harvestLimit = ordered.harvestLimit();
		fertilizeBelow = ordered.fertilizeBelow();
		lookDirty = true;
		setChanged();
	}

	/** Whether harvesting pauses because the counted produce stock reached the limit. */
	public boolean harvestPaused() {
		return StockLevels.harvestPaused(produceKnown(), produceStock, harvestLimit());
	}

	/** Whether the counted produce stock allows fertilising. */
	public boolean fertilizeAllowed() {
		return StockLevels.fertilizeAllowed(produceKnown(), produceStock, fertilizeBelow(), harvestLimit());
	}

	/** Records a fertilise call; the interval restarts from here. */
	public void fertilizeCalled(long now) {
		this.lastFertilizeCall = now;
		setChanged();
	}

	// ---- state views -------------------------------------------------------------

	public FieldStatus status() {
		return status;
	}

	public int radius() {
		return FieldRadius.of(ShuttlesStatsManager.INSTANCE.fieldRadius(), ShuttlesStatsManager.INSTANCE.fieldMaxRadius(), rangeUpgrades.getStackInSlot(0).getCount());
	}

	public ItemSlots rangeUpgrades() {
		return rangeUpgrades;
	}

	/** Takes all range upgrades out of their slot. */
	public ItemStack takeRangeUpgrades() {
		return takeAll(rangeUpgrades);
	}

	/** The served mesh, or the rails of a field another head serves. */
	public Set<BlockPos> rails() {
		return rails;
	}

	/** The reachable plots. */
	public Set<BlockPos> plots() {
		return plots;
	}

	/** The reachable ripe plots. */
	public Set<BlockPos> ripePlots() {
		return ripeness.ripePlots();
	}

	/** Reachable planted plots. */
	public int plantedCount() {
		return ripeness.planted();
	}

	/** Reachable ripe plots. */
	public int ripeCount() {
		return ripeness.ripe();
	}

	public PlotState plotState(BlockPos plot) {
		return ripeness.state(plot);
	}

	public int tillableCount() {
		return ripeness.tillable();
	}

	public int plantableCount() {
		return ripeness.plantable();
	}

	/** Whether the field replants: a crop is set and harvest-only is off. */
	public boolean plantMode() {
		return !harvestOnly && !crop.getStackInSlot(0).isEmpty();
	}

	public boolean hydrated() {
		return hydrated;
	}

	/** Whether the ripe share has reached the harvest share on a field that harvests. */
	public boolean harvestDue() {
		// A share of 75 is passed as 0.75. A harvest-only field needs no crop to be due.
		return status == FieldStatus.SERVING && (harvestOnly || !crop.getStackInSlot(0).isEmpty())
				&& ripeness.due(harvestPercent() / 100.0);
	}

	/** Whether a harvest is due and not paused by the stock limit. */
	public boolean harvestCalled() {
		return harvestDue() && !harvestPaused();
	}

	/** The field's work state for the menu; null while not serving. */
	public FieldWork work() {
		if (!servesRails())
			return null;
		var network = network();
		boolean online = network.map(warehouse -> warehouse.status() == WarehouseNetwork.Status.ONLINE).orElse(false);
		boolean harvester = network.map(WarehouseNetwork::hasFieldShuttles).orElse(false);
		boolean reachable = network.map(warehouse -> warehouse.fieldReachable(worldPosition)).orElse(false);
		boolean working = network.map(warehouse -> warehouse.hasFieldJob(worldPosition)).orElse(false);
		// seeds come from the buffer first, then from stock through a reachable supplier
		boolean buffered = supplyCount(SupplyBuffer.Part.SEEDS) > 0;
		boolean inStock = !buffered && plantMode()
				&& network.map(warehouse -> warehouse.available(ItemKey.of(crop())) > 0).orElse(false);
		boolean supplier = inStock && network.map(warehouse -> warehouse.supplyReachable(worldPosition)).orElse(false);
		var seeds = FieldWork.Seeds.of(buffered, inStock, supplier);
		return FieldWork.of(network.isPresent(), online, harvestOnly || plantMode(), harvester, reachable, working,
						harvestCalled(), plantMode(), hydrated, tillableCount(), plantableCount(), plantedCount(), seeds)
				.whilePaused(harvestPaused());
	}

	/** The warehouse behind the served mesh, if any. */
	public Optional<WarehouseNetwork> warehouse() {
		if (!servesRails() || level == null)
			return Optional.empty();
		return network();
	}

	/** The network of the storage node at the mesh's first rail. */
	private Optional<WarehouseNetwork> network() {
		// Requires a level and a non-empty rails set; callers check servesRails first. The node is
		// looked for at whichever rail the set yields first.
		return level.getBlockEntity(rails.iterator().next()) instanceof StorageNodeBlockEntity node
				? node.network() : Optional.empty();
	}

	/** {@link #network()} while it is online. */
	private Optional<WarehouseNetwork> onlineNetwork() {
		return network().filter(warehouse -> warehouse.status() == WarehouseNetwork.Status.ONLINE);
	}

	/** Whether the head serves a non-empty mesh. */
	private boolean servesRails() {
		return status == FieldStatus.SERVING && !rails.isEmpty();
	}

	/** Plate name of the shuttle working this field, if any. */
	public Optional<String> workerName() {
		if (!servesRails())
			return Optional.empty();
		return network()
				.flatMap(warehouse -> warehouse.fieldWorker(worldPosition))
				.flatMap(ShuttleItem::plate);
	}

	// ---- water ---------------------------------------------------------------

	public int water() {
		return tank.getFluidAmount();
	}

	public int capacity() {
		return tank.getCapacity();
	}

	/** The tank as seen from outside: it can be filled but not drained. */
	public ResourceHandler<FluidResource> fluidHandler() {
		return fillOnly;
	}

	/** Server only: applies the ripe step, then the corroded and problem looks. */
	private void applyRipeStep() {
		if (level == null || level.isClientSide()) return;
		int step = status == FieldStatus.SERVING
				? FieldHeadLook.ripeStep(plantedCount(), ripeCount(), harvestPercent(), harvestCalled())
				: 0;
		// The corroded and problem looks below read the state from the level again, so they see
		// the ripe value set here and add their property on top of it.
		show(getBlockState(), FieldHeadBlock.RIPE, step);
		applyCorrodedLook();
		applyProblemLook();
	}

	/** Whether the head should show a problem ({@link FieldHeadLook#problem}). */
	public boolean problem() {
		// work and the fertilise status are passed as null while not serving, so network() is only
		// reached with rails present.
		boolean serving = servesRails();
		return FieldHeadLook.problem(serving, serving ? work() : null, corrosion() == 4, hydrated,
				serving ? fertilizeStatus() : null);
	}

	private void applyProblemLook() {
		if (level == null || level.isClientSide()) return;
		show(level.getBlockState(worldPosition), FieldHeadBlock.PROBLEM, problem());
	}

	/** Sets a block state property, only when the block has it and its value differs. */
	private <T extends Comparable<T>> void show(BlockState state, Property<T> property, T value) {
		if (state.hasProperty(property) && !state.getValue(property).equals(value)) {
			level.setBlock(worldPosition, state.setValue(property, value), Block.UPDATE_CLIENTS);
		}
	}

	/** The water level: synced from the server on the client, computed from the tank on the server. */
	public int waterLevel() {
		if (level != null && level.isClientSide())
			return clientWaterLevel;
		return FieldHeadLook.waterLevel(tank.getFluidAmount(), tank.getCapacity());
	}

	/** Syncs clients only when the water level changed. */
	private void syncWaterLevel() {
		if (level != null && !level.isClientSide()) {
			// This is the same level the client reads from WaterLevel.
			int water = FieldHeadLook.waterLevel(tank.getFluidAmount(), tank.getCapacity());
			if (water != sentWaterLevel) {
				sentWaterLevel = water;
				syncClients();
			}
		}
	}

	private void syncClients() {
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	// ---- menu ------------------------------------------------------------------

	@Override
	public Component getDisplayName() {
		return Component.translatable(getBlockState().getBlock().getDescriptionId());
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		return new FieldHeadMenu(containerId, playerInventory, this);
	}

	// ---- persistence ---------------------------------------------------------

	@Override
	protected void saveAdditional(ValueOutput output) {
		// Tag-based parts are gathered into one compound and stored alongside the plain values.
		// loadAdditional reads both back from the whole input.
		super.saveAdditional(output);
		// NBT-based parts go into a compound stored alongside the output's own values
		var tag = new CompoundTag();
		HolderLookup.Provider registries = ValueIo.registries(this);
		materialSlot.save(output);
		tag.put("Water", tank.writeToNBT(registries, new CompoundTag()));
		tag.put("Crop", crop.serializeNBT(registries));
		output.putBoolean("HarvestOnly", harvestOnly);
		tag.put("RangeUpgrades", rangeUpgrades.serializeNBT(registries));
		// Defaults are not written: 0 for the shares, -1 for the reserves and stock levels. A
		// reloaded field therefore keeps following the shared stats.
		if (harvestPercent > 0)
			output.putInt("HarvestPercent", harvestPercent);
		tag.put("Buffer", buffer.save(registries));
		// The stage is written only once known. A head saved without one reads its stage from the
		// rails when it next serves.
		if (stageKnown)
			output.putInt("Corrosion", stage);
		output.putLong("CorrosionWater", agedWater);
		if (fertilizer != null)
			output.putString("Fertilizer", BuiltInRegistries.ITEM.getKey(fertilizer).toString());
		output.putInt("FertilizeMode", fertilizeMode.ordinal());
		putAntiCorrosion(tag);
		if (fertilizePercent > 0)
			output.putInt("FertilizePercent", fertilizePercent);
		if (reserve >= 0)
			output.putInt("Reserve", reserve);
		if (antiCorrosionReserve >= 0)
			output.putInt("AntiCorrosionReserve", antiCorrosionReserve);
		// Positions are packed with BlockPos.asLong and unpacked with BlockPos.of when loading.
		tag.putLongArray("Unfed", unfed.stream().mapToLong(BlockPos::asLong).toArray());
		// Written even when -1, and -1 reads back as "never".
		output.putLong("FertilizeCalled", lastFertilizeCall);
		if (produce != null) output.putString("Produce", BuiltInRegistries.ITEM.getKey(produce).toString());
		if (harvestLimit >= 0) output.putInt("HarvestLimit", harvestLimit);
		if (fertilizeBelow >= 0) output.putInt("FertilizeBelow", fertilizeBelow);
		// the mesh, reach and hydration are not saved; they are rebuilt after loading
		output.store(tag);
	}

	/** Reads the saved fertiliser; an item that is no longer in the tag reads as none. */
	private static Item readFertilizer(CompoundTag tag) {
		if (!tag.contains("Fertilizer"))
			return null;
		// A missing or unreadable id reads as no fertiliser.
		Identifier id = Identifier.tryParse(tag.getStringOr("Fertilizer", ""));
		Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
		return item.filter(found -> isFertilizer(new ItemStack(found))).orElse(null);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		var tag = ValueIo.whole(input);
		HolderLookup.Provider registries = input.lookup();
		materialSlot.load(input);
		tank.readFromNBT(registries, tag.getCompoundOrEmpty("Water"));
		if (tag.contains("Crop"))
			crop.deserializeNBT(registries, tag.getCompoundOrEmpty("Crop"));
		harvestOnly = input.getBooleanOr("HarvestOnly", false);
		if (tag.contains("RangeUpgrades"))
			rangeUpgrades.deserializeNBT(registries, tag.getCompoundOrEmpty("RangeUpgrades"));
		harvestPercent = tag.contains("HarvestPercent")
				? FieldThreshold.clamp(input.getIntOr("HarvestPercent", 0)) : 0;
		if (tag.contains("Buffer"))
			buffer.load(registries, tag.getCompoundOrEmpty("Buffer"));
		// a saved choice counts only when it is empty or still in the tag
		antiCorrosion = readItem(tag, "AntiCorrosion");
		antiCorrosionChosen = tag.contains("AntiCorrosion")
				&& (antiCorrosion == null || isAntiCorrosion(new ItemStack(antiCorrosion)));
		stageKnown = tag.contains("Corrosion");
		stage = stageKnown ? FieldCorrosion.clamp(input.getIntOr("Corrosion", 0)) : 0;
		// A negative saved count reads as zero.
		agedWater = Math.max(0, input.getLongOr("CorrosionWater", 0));
		fertilizer = readFertilizer(tag);
		fertilizeMode = FertilizeMode.byId(input.getIntOr("FertilizeMode", 0));
		fertilizePercent = tag.contains("FertilizePercent")
				? FieldThreshold.clamp(input.getIntOr("FertilizePercent", 0)) : 0;
		// A missing key keeps -1, so the field follows the shared default.
		reserve = tag.contains("Reserve") ? FertilizePlan.clampReserve(input.getIntOr("Reserve", 0)) : -1;
		antiCorrosionReserve = tag.contains("AntiCorrosionReserve")
				? FertilizePlan.clampReserve(input.getIntOr("AntiCorrosionReserve", 0)) : -1;
		unfed.clear();
		// A missing array reads as empty, leaving no plot unfed.
		for (long packed : tag.getLongArray("Unfed").orElse(new long[0]))
			unfed.add(BlockPos.of(packed));
		lastFertilizeCall = tag.contains("FertilizeCalled")
				? input.getLongOr("FertilizeCalled", 0) : -1;
		produce = readItem(tag, "Produce");
		harvestLimit = tag.contains("HarvestLimit") ? StockLevels.clamp(input.getIntOr("HarvestLimit", 0)) : -1;
		fertilizeBelow = tag.contains("FertilizeBelow") ? StockLevels.clamp(input.getIntOr("FertilizeBelow", 0)) : -1;
		// WaterLevel is written only by getUpdateTag, so only client copies carry it.
		if (tag.contains("WaterLevel"))
			clientWaterLevel = input.getByteOr("WaterLevel", (byte) 0);
	}

	/** Stores the anti-corrosion choice once made: the item id, or an empty string when cleared. */
	private void putAntiCorrosion(CompoundTag tag) {
		if (antiCorrosionChosen)
			tag.putString("AntiCorrosion", antiCorrosion == null ? "" : BuiltInRegistries.ITEM.getKey(antiCorrosion).toString());
	}

	/**
	 * A missing key, an unparsable id or an id no longer registered all read as null.
	 */
	private static Item readItem(CompoundTag tag, String key) {
		Identifier id = tag.contains(key) ? Identifier.tryParse(tag.getStringOr(key, "")) : null;
		return id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
	}

	@Override
	public MaterialSlot materialSlot() {
		return materialSlot;
	}

	/**
	 * Carries what the client's menu and look read. WaterLevel travels only in this tag, as a
	 * byte.
	 */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		var tag = super.getUpdateTag(registries);
		materialSlot.save(tag);
		// the state the client's menu and look read
		tag.put("Crop", crop.serializeNBT(registries));
		tag.putBoolean("HarvestOnly", harvestOnly);
		if (fertilizer != null)
			tag.putString("Fertilizer", BuiltInRegistries.ITEM.getKey(fertilizer).toString());
		tag.putByte("WaterLevel", (byte) FieldHeadLook.waterLevel(tank.getFluidAmount(), tank.getCapacity()));
		putAntiCorrosion(tag);
		tag.putString("Produce", produce == null ? "" : BuiltInRegistries.ITEM.getKey(produce).toString());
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
	}

	@Override
	protected void collectImplicitComponents(DataComponentMap.Builder builder) {
		super.collectImplicitComponents(builder);
		materialSlot.collect(builder);
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		MaterialSlot.removeFromTag(output);
	}

	public ModelData getModelData() {
		return materialSlot.modelData();
	}

	/** One water-only tank that can be filled but never drained from outside. */
	private final class FillOnly extends LegacyFluidHandler {
		@Override
		public int getTanks() {
			return 1;
		}

		@Override
		public FluidStack getFluidInTank(int index) {
			return FieldHeadBlockEntity.this.tank.getFluid();
		}

		@Override
		public int getTankCapacity(int index) {
			return FieldHeadBlockEntity.this.tank.getCapacity();
		}

		@Override
		public boolean isFluidValid(int index, FluidStack stack) {
			return FieldHeadBlockEntity.this.tank.isFluidValid(stack);
		}

		@Override
		public int fill(FluidStack resource, boolean simulate) {
			return FieldHeadBlockEntity.this.tank.fill(resource, simulate);
		}

		@Override
		public FluidStack drain(FluidStack resource, boolean simulate) {
			return FluidStack.EMPTY;
		}

		@Override
		public FluidStack drain(int maxDrain, boolean simulate) {
			return FluidStack.EMPTY;
		}
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		if (level == null)
			return;
		FieldHeads.headRemoved(level, this);
		// The range upgrades and every buffered supply drop as item stacks at the head's position.
		Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), takeRangeUpgrades());
		// every buffered supply drops with the head
		for (ItemStack stack : buffer.takeEverything())
			Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
	}
}
