package io.github.velvonor.mc.servus.shuttles.order;

import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * One recipe run: which producer runs it, its inputs, how much has been fed to the producer and
 * how much of the output has come back.
 */
public final class OrderStep {
	public enum State {
		WAITING_STATION,
		DELIVERING,
		PRODUCING,
		DONE
	}

	/** A feed that left on a ledger transfer, with the amount it was asked to carry. */
	private record Feeding(ItemKey key, long transfer, int asked) {
	}

	/** A collect that left on a ledger transfer, and where it was sent, if anywhere. */
	private record Collecting(ItemKey key, long transfer, int sent, BlockPos target) {
	}

	/** A collected stack and where it has been asked to go. */
	public record Handing(ItemKey key, BlockPos target) {
	}

	/**
	 * Counts per single batch, in recipe order. needed() multiplies by batches to get the total.
	 */
	private final Map<ItemKey, Integer> inputs = new LinkedHashMap<>();
	/**
	 * Raised as soon as a feed leaves. settleFeedings takes back whatever its transfer did not
	 * deliver.
	 */
	private final Map<ItemKey, Integer> fed = new HashMap<>();
	private final Map<ItemKey, Integer> collected = new HashMap<>();
	/** Collects that have left the producer but have not been settled yet. */
	private final Map<ItemKey, Integer> inFlight = new HashMap<>();
	/** Feeds that have left but are not yet settled against the ledger. */
	private final List<Feeding> feedings = new ArrayList<>();
	private final List<Collecting> collecting = new ArrayList<>();
	private BlockPos producer;
	private final ProductionRecipe recipe;
	private final int batches;

	private State state = State.WAITING_STATION;
	private String reason = "";
	private StepRef ref;
	/**
	 * A negative value means no hold is running. heldFor starts the clock on its next call.
	 */
	private long holdSince = -1L;

	public OrderStep(BlockPos producer, ProductionRecipe recipe, int batches) {
		this.producer = producer;
		this.recipe = recipe;
		this.batches = batches;
		this.inputs.putAll(ItemKey.counts(recipe.inputs()));
	}

	public StepRef ref() {
		return ref;
	}

	void setRef(StepRef ref) {
		this.ref = ref;
	}

	public BlockPos producer() {
		return producer;
	}

	void setProducer(BlockPos producer) {
		this.producer = producer;
	}

	public ProductionRecipe recipe() {
		return recipe;
	}

	public int batches() {
		return batches;
	}

	public State state() {
		return state;
	}

	void setState(State state) {
		this.state = state;
	}

	public String reason() {
		return reason;
	}

	void setReason(String reason) {
		this.reason = reason == null ? "" : reason;
	}

	public Map<ItemKey, Integer> inputs() {
		return inputs;
	}

	/** Total needed across all batches. */
	public int needed(ItemKey key) {
		// For example, 3 per batch over 4 batches gives 12. A key the recipe does not use gives 0.
		return inputs.getOrDefault(key, 0) * batches;
	}

	public int fed(ItemKey key) {
		return fed.getOrDefault(key, 0);
	}

	/** What is still to ship. */
	public int owed(ItemKey key) {
		int remaining = needed(key) - fed(key);
		// Fed can pass needed, and then nothing is owed rather than a negative amount.
		return Math.max(0, remaining);
	}

	/** Records a feed of {@code count} that left on the ledger transfer {@code transfer}. */
	public void handedIn(ItemKey key, long transfer, int count) {
		addFed(key, count, List.of(new OrderBook.Shipped(transfer, count)));
	}

	void addFed(ItemKey key, int count, List<OrderBook.Shipped> shipped) {
		// The feed counts in full before it is confirmed. Each transfer is kept in feedings so a
		// shortfall can come off later.
		fed.merge(key, count, Integer::sum);
		for (OrderBook.Shipped one : shipped) {
			feedings.add(new Feeding(key, one.transfer(), one.asked()));
		}
	}

	/**
	 * Settles every feed whose transfer has ended against what it actually delivered. Returns
	 * whether anything that was counted had to come off.
	 */
	boolean settleFeedings(LongFunction<ProductionLedger.Transfer> transfers) {
		boolean shortfall = false;
		Iterator<Feeding> it = feedings.iterator();
		while (it.hasNext()) {
			Feeding feeding = it.next();
			ProductionLedger.Transfer transfer = transfers.apply(feeding.transfer());
			// A transfer still open is left for a later pass.
			if (transfer != null && !transfer.ended()) {
				continue;
			}
			/* A transfer the map no longer knows of counts as nothing delivered. */
			int missing = feeding.asked() - (transfer == null ? 0 : transfer.delivered());
			// For example, asked 16 and delivered 10 takes 6 off fed. Delivering more than asked
			// never raises fed.
			if (missing > 0) {
				fed.merge(feeding.key(), -missing, Integer::sum);
				shortfall = true;
			}
			// Dropped once settled, so no feed is taken off twice.
			it.remove();
		}
		return shortfall;
	}

	/**
	 * Settles every collect whose transfer has ended against what actually came home. A
	 * transfer missing from the map counts as fully delivered.
	 */
	void settleCollections(LongFunction<ProductionLedger.Transfer> transfers) {
		Iterator<Collecting> it = collecting.iterator();
		while (it.hasNext()) {
			Collecting one = it.next();
			ProductionLedger.Transfer transfer = transfers.apply(one.transfer());
			if (transfer != null && !transfer.ended()) {
				continue;
			}
			// Unlike feeds, an unknown transfer here credits the full amount sent.
			landed(one.key(), one.sent(), transfer == null ? one.sent() : transfer.delivered());
			it.remove();
		}
	}

	public boolean inputsFed() {
		for (Map.Entry<ItemKey, Integer> input : inputs.entrySet()) {
			if (fed(input.getKey()) < input.getValue() * batches) {
				return false;
			}
		}
		return true;
	}

	/** Whether this step's recipe yields {@code key}. */
	public boolean produces(ItemKey key) {
		for (ItemStack output : recipe.outputs()) {
			if (ItemKey.of(output).equals(key)) {
				return true;
			}
		}
		return false;
	}

	public boolean active() {
		return state == State.DELIVERING || state == State.PRODUCING;
	}

	public int inFlight(ItemKey key) {
		return inFlight.getOrDefault(key, 0);
	}

	public void collecting(ItemKey key, long transfer, int count) {
		collecting(key, transfer, count, null);
	}

	/** A collect left on {@code transfer}, going to {@code target} if that is not null. */
	public void collecting(ItemKey key, long transfer, int count, BlockPos target) {
		// inFlight rises by the amount sent now. landed lowers it by the same amount, whatever
		// arrives.
		inFlight.merge(key, count, Integer::sum);
		collecting.add(new Collecting(key, transfer, count, target));
	}

	/** The first pending collect that has a target, and where it is going. */
	public Optional<Handing> handing() {
		for (Collecting one : collecting) {
			if (one.target() != null) {
				return Optional.of(new Handing(one.key(), one.target()));
			}
		}
		return Optional.empty();
	}

	/**
	 * How long this has been continuously held; the clock starts at {@code now} on the first
	 * call after a clear.
	 */
	public long heldFor(long now) {
		if (holdSince < 0) {
			holdSince = now;
		}
		return now - holdSince;
	}

	public void clearHold() {
		holdSince = -1L;
	}

	private void landed(ItemKey key, int sent, int delivered) {
		// The whole sent amount leaves inFlight, but only what arrived counts as collected.
		inFlight.merge(key, -sent, Integer::sum);
		if (delivered > 0) {
			collected.merge(key, delivered, Integer::sum);
		}
	}

	public int collected(ItemKey key) {
		return collected.getOrDefault(key, 0);
	}

	public boolean outputsCollected() {
		if (recipe.outputs().isEmpty()) {
			return true;
		}
		/* Only the first output is required; any others are not counted. */
		ItemStack first = recipe.outputs().get(0);
		// For example, 2 per batch over 3 batches needs 6 collected.
		int target = first.getCount() * batches;
		return collected(ItemKey.of(first)) >= target;
	}

	public ItemStack output() {
		return recipe.outputs().isEmpty() ? ItemStack.EMPTY : recipe.outputs().get(0);
	}

	// --- saving ----------------------------------------------------------------------------

	CompoundTag save(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		tag.put("Producer", ValueIo.posTag(producer));
		tag.putString("Recipe", recipe.id().toString());
		// Inputs, outputs and ticks are stored so load can rebuild the recipe from the tag alone.
		tag.put("Inputs", Saving.stacks(recipe.inputs(), registries));
		tag.put("Outputs", Saving.stacks(recipe.outputs(), registries));
		tag.putInt("Ticks", recipe.ticks());
		tag.putInt("Batches", batches);
		tag.putString("State", state.name());
		tag.putString("Reason", reason);
		tag.put("Fed", Saving.counts(fed, registries));
		tag.put("Collected", Saving.counts(collected, registries));
		ListTag feedingList = new ListTag();
		for (Feeding feeding : feedings) {
			CompoundTag entry = new CompoundTag();
			entry.put("Item", Saving.key(feeding.key(), registries));
			entry.putLong("Transfer", feeding.transfer());
			entry.putInt("Asked", feeding.asked());
			feedingList.add(entry);
		}
		tag.put("Feedings", feedingList);
		ListTag collectingList = new ListTag();
		for (Collecting one : collecting) {
			CompoundTag entry = new CompoundTag();
			entry.put("Item", Saving.key(one.key(), registries));
			entry.putLong("Transfer", one.transfer());
			entry.putInt("Sent", one.sent());
			if (one.target() != null) {
				entry.put("Target", ValueIo.posTag(one.target()));
			}
			collectingList.add(entry);
		}
		tag.put("Collecting", collectingList);
		return tag;
	}

	static OrderStep load(CompoundTag tag, HolderLookup.Provider registries) {
		BlockPos producer = ValueIo.readPos(tag, "Producer").orElse(BlockPos.ZERO);
		ProductionRecipe recipe = new ProductionRecipe(Identifier.parse(tag.getStringOr("Recipe", "")),
				Saving.stacks(tag.getListOrEmpty("Inputs"), registries),
				Saving.stacks(tag.getListOrEmpty("Outputs"), registries), tag.getIntOr("Ticks", 0));
		OrderStep step = new OrderStep(producer, recipe, tag.getIntOr("Batches", 0));
		// An unknown or missing name falls back to WAITING_STATION.
		step.state = Saving.state(State.class, tag.getStringOr("State", ""), State.WAITING_STATION);
		step.reason = tag.getStringOr("Reason", "");
		// The constructor has already filled inputs from the recipe, so only the progress maps are
		// restored here.
		step.fed.putAll(Saving.counts(tag.getListOrEmpty("Fed"), registries));
		step.collected.putAll(Saving.counts(tag.getListOrEmpty("Collected"), registries));
		for (Tag raw : tag.getListOrEmpty("Feedings")) {
			CompoundTag entry = (CompoundTag) raw;
			// Entries whose item no longer parses are dropped along with their transfer.
			Saving.key(entry.getCompoundOrEmpty("Item"), registries).ifPresent(key -> step.feedings.add(new Feeding(
					key, entry.getLongOr("Transfer", 0L), entry.getIntOr("Asked", 0))));
		}
		for (Tag raw : tag.getListOrEmpty("Collecting")) {
			CompoundTag entry = (CompoundTag) raw;
			Saving.key(entry.getCompoundOrEmpty("Item"), registries)
					.ifPresent(key -> step.collecting(key, entry.getLongOr("Transfer", 0L),
							entry.getIntOr("Sent", 0), ValueIo.readPos(entry, "Target").orElse(null)));
		}
		return step;
	}
}
