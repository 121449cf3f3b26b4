/*
 * Converts shuttle state to and from Minecraft NBT: jobs, each shuttle's loads and its motion
 * along a path, and the field runs with their cargo and loose store. Jobs are tagged with a "Type"
 * string and rebuilt by matching on it, and field runs are tagged the same way with "Kind".
 * Positions are kept as packed longs from BlockPos.asLong, so a missing position reads back as
 * BlockPos.of(0). Loading drops anything it cannot read, such as a non-positive id, an unknown tag
 * or an item key that parses to an empty stack. restoreShuttle reads the whole save into locals
 * before it writes any field.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.field.FieldCargo;
import io.github.velvonor.mc.servus.shuttles.gantry.TankRef;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** NBT save and load helpers for shuttles, their jobs and field runs. */
public final class FleetSaves {

  private FleetSaves() {}

  /**
   * Every job gets its Id, then a Type plus that kind's own fields. A job kind added to the switch
   * also needs a matching case in loadJob, or loadJob returns empty for its saves.
   */
  public static CompoundTag saveJob(ShuttleJob job, HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    tag.putInt("Id", job.id());
    switch (job) {
      case PickJob pick -> {
        tag.putString("Type", "pick");
        tag.putInt("Request", pick.requestId());
        tag.put("Key", saveKey(pick.key(), registries));
        tag.putInt("Amount", pick.amount());
        tag.putLong("Source", pick.source().asLong());
        tag.putLong("Terminal", pick.terminal().asLong());
      }
      case PutAwayJob putAway -> {
        tag.putString("Type", "put_away");
        tag.putLong("Station", putAway.station().asLong());
        tag.putInt("Slot", putAway.slot());
        tag.put("Key", saveKey(putAway.key(), registries));
        tag.putInt("Amount", putAway.amount());
        tag.putLong("Target", putAway.target().asLong());
      }
      case FieldJob field -> headJob(tag, "field", field.head());
      case FertilizeJob fertilize -> headJob(tag, "fertilize", fertilize.head());
      case SupplyJob supply -> headJob(tag, "supply", supply.head());
      case FluidJob fluid -> {
        tag.putString("Type", "fluid");
        tag.putLong("Source", fluid.source().asLong());
        tag.putInt("SourceTank", fluid.sourceTank());
        tag.putLong("Target", fluid.target().asLong());
        tag.putInt("TargetTank", fluid.targetTank());
        // The fluid is stored as a stack of 1 from the key, since the real quantity is kept under
        // Amount; loadFluidJob rejects an empty fluid, so this stack must not be empty.
        tag.put("Fluid", saveFluid(fluid.key().stack(1), registries));
        tag.putInt("Amount", fluid.amount());
        // Purpose is stored by enum constant name, so renaming a constant makes older saves fail
        // in loadFluidJob.
        tag.putString("Purpose", fluid.purpose().name());
      }
    }
    return tag;
  }

  /**
   * Field, fertilize and supply jobs carry nothing but their head position, so they share this
   * writer.
   */
  private static void headJob(CompoundTag tag, String type, BlockPos head) {
    tag.putString("Type", type);
    tag.putLong("Head", head.asLong());
  }

  /**
   * Returns empty for a missing or non-positive Id, an unknown Type, or an item key that parses to
   * an empty stack. Missing ints read as 0 and missing positions as BlockPos.of(0).
   */
  public static Optional<ShuttleJob> loadJob(CompoundTag tag, HolderLookup.Provider registries) {
    int id = tag.getIntOr("Id", 0);
    if (id <= 0) return Optional.empty();
    return switch (tag.getStringOr("Type", "")) {
      // The cast widens the record to ShuttleJob so that map yields Optional<ShuttleJob> and every
      // branch of the switch has the same type.
      case "pick" -> loadKey(tag, registries).map(key -> (ShuttleJob) new PickJob(id, tag.getIntOr("Request", 0), key,
        tag.getIntOr("Amount", 0), pos(tag, "Source"), pos(tag, "Terminal")));
      case "put_away" -> loadKey(tag, registries).map(key -> (ShuttleJob) new PutAwayJob(id, pos(tag, "Station"),
        tag.getIntOr("Slot", 0), key, tag.getIntOr("Amount", 0), pos(tag, "Target")));
      case "field" -> Optional.<ShuttleJob>of(new FieldJob(id, pos(tag, "Head")));
      case "fertilize" -> Optional.<ShuttleJob>of(new FertilizeJob(id, pos(tag, "Head")));
      case "supply" -> Optional.<ShuttleJob>of(new SupplyJob(id, pos(tag, "Head")));
      case "fluid" -> loadFluidJob(id, tag, registries);
      default -> Optional.empty();
    };
  }

  /**
   * Needs a non-empty fluid and a Purpose name that valueOf accepts. An absent Purpose reads as
   * "", which valueOf rejects, so the job is dropped rather than given a default.
   */
  private static Optional<ShuttleJob> loadFluidJob(int id, CompoundTag tag, HolderLookup.Provider registries) {
    FluidStack fluid = loadFluid(tag.get("Fluid"), registries);
    if (fluid.isEmpty()) return Optional.empty();
    FluidJob.Purpose purpose;
    try {
      purpose = FluidJob.Purpose.valueOf(tag.getStringOr("Purpose", ""));
    } catch (IllegalArgumentException unknown) {
      return Optional.empty();
    }
    return Optional.<ShuttleJob>of(new FluidJob(id, pos(tag, "Source"), tag.getIntOr("SourceTank", 0),
      pos(tag, "Target"), tag.getIntOr("TargetTank", 0), FluidChannelNetwork.FluidKey.of(fluid),
      tag.getIntOr("Amount", 0), purpose));
  }

  /**
   * Entries are written in the iterable's order.
   */
  public static ListTag saveJobs(Iterable<ShuttleJob> jobs, HolderLookup.Provider registries) {
    ListTag list = new ListTag();
    for (ShuttleJob job : jobs) list.add(saveJob(job, registries));
    return list;
  }

  /**
   * Entries that fail to load are skipped, so the result can be shorter than the list. A
   * non-compound entry reads as an empty tag, whose missing Id makes loadJob reject it.
   */
  public static List<ShuttleJob> loadJobs(ListTag list, HolderLookup.Provider registries) {
    List<ShuttleJob> jobs = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      loadJob(list.getCompoundOrEmpty(i), registries).ifPresent(jobs::add);
    }
    return jobs;
  }

  /**
   * Run and Strand are written only when present; restoreShuttle reads their absence as null.
   */
  static CompoundTag saveShuttle(Shuttle shuttle, HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    tag.putInt("Slot", shuttle.slot);
    tag.putString("Leg", shuttle.leg.name());

    ShuttleMotion motion = shuttle.motion;
    long[] path = new long[motion.path().size()];
    // Each node goes through Conversions.toBlockPos here and back through toNodePos in
    // restoreShuttle, so the two conversions have to stay inverses.
    for (int i = 0; i < path.length; i++) path[i] = Conversions.toBlockPos(motion.path().get(i)).asLong();
    tag.putLongArray("Path", path);
    tag.putInt("Segment", motion.segment());
    tag.putDouble("Progress", motion.progress());

    ListTag loads = new ListTag();
    for (Shuttle.Load load : shuttle.loads) loads.add(saveLoad(load, registries));
    tag.put("Loads", loads);

    FieldRun run = shuttle.fieldRun();
    if (run != null) tag.put("Run", saveRun(run, registries));
    if (shuttle.strandReason != null) tag.putString("Strand", shuttle.strandReason.name());
    return tag;
  }

  /** The slot recorded in a shuttle save; -1 when it is missing. */
  static int slotOf(CompoundTag tag) {
    return tag.getIntOr("Slot", -1);
  }

  /**
   * Restores a saved shuttle's state onto an existing {@link Shuttle}. Returns false when the save
   * is unusable, leaving the shuttle untouched.
   */
  static boolean restoreShuttle(Shuttle shuttle, CompoundTag tag, HolderLookup.Provider registries) {
    // An unknown or missing leg name makes legOf return null, and the save is rejected.
    Leg leg = legOf(tag.getStringOr("Leg", ""));
    if (leg == null) return false;
    long[] longs = tag.getLongArray("Path").orElse(new long[0]);
    // An empty or missing path counts as unusable, so a restored shuttle always has at least one
    // path node.
    if (longs.length == 0) return false;
    List<NodePos> path = new ArrayList<>(longs.length);
    for (long packed : longs) path.add(Conversions.toNodePos(BlockPos.of(packed)));

    List<Shuttle.Load> loads = new ArrayList<>();
    ListTag savedLoads = tag.getListOrEmpty("Loads");
    for (int i = 0; i < savedLoads.size(); i++) {
      Optional<Shuttle.Load> load = loadLoad(savedLoads.getCompoundOrEmpty(i), registries);
      // One unreadable load fails the whole restore; it is not skipped.
      if (load.isEmpty()) return false;
      loads.add(load.get());
    }
    FieldRun run = null;
    if (tag.contains("Run")) {
      // The run's slot count comes from the shuttle's own profile, not from the save, so a changed
      // profile resizes the restored cargo.
      run = loadRun(tag.getCompoundOrEmpty("Run"), shuttle.profile.stacks(), registries);
      if (run == null) return false;
    }

    // Every read that can fail is done above, so from here on the fields are assigned with no
    // early return. This is what leaves the shuttle untouched when false is returned.
    shuttle.leg = leg;
    // An unknown or missing Strand name reads as null.
    shuttle.strandReason = strandReason(tag.getStringOr("Strand", ""));
    shuttle.motion = ShuttleMotion.restored(path, tag.getIntOr("Segment", 0), tag.getDoubleOr("Progress", 0.0D));
    shuttle.loads.clear();
    shuttle.loads.addAll(loads);
    // At most one of run, spread and supply is non-null, chosen by the run's subtype; the other
    // two are cleared.
    shuttle.run = run instanceof HarvestRun harvest ? harvest : null;
    shuttle.spread = run instanceof SpreadRun spread ? spread : null;
    shuttle.supply = run instanceof SupplyRun supply ? supply : null;
    return true;
  }

  /** The leg a saved name reads as; an old WAIT_STORE leg reads as STRANDED. */
  private static Leg legOf(String name) {
    if ("WAIT_STORE".equals(name)) return Leg.STRANDED;
    for (Leg leg : Leg.values()) {
      if (leg.name().equals(name)) return leg;
    }
    // The null result makes restoreShuttle reject the save.
    return null;
  }

  /**
   * Unlike valueOf, this returns null for an unknown name instead of throwing.
   */
  private static StrandReason strandReason(String name) {
    for (StrandReason reason : StrandReason.values()) {
      if (reason.name().equals(name)) return reason;
    }
    return null;
  }

  /**
   * Cargo, Fluid and FluidTarget are written only when they hold something, while Tried and Stops
   * are always written, even when empty.
   */
  private static CompoundTag saveLoad(Shuttle.Load load, HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    tag.put("Job", saveJob(load.job, registries));
    if (!load.cargo.isEmpty()) tag.put("Cargo", ValueIo.saveStack(registries, load.cargo));
    if (!load.fluid.isEmpty()) tag.put("Fluid", saveFluid(load.fluid, registries));
    if (load.fluidTarget != null) tag.put("FluidTarget", saveTank(load.fluidTarget));
    ListTag tried = new ListTag();
    for (TankRef tank : load.tried) tried.add(saveTank(tank));
    tag.put("Tried", tried);
    long[] stops = new long[load.stops.size()];
    for (int i = 0; i < stops.length; i++) stops[i] = load.stops.get(i).asLong();
    tag.putLongArray("Stops", stops);
    // Written only when true; loadLoad's default of false covers its absence.
    if (load.storing) tag.putBoolean("Storing", true);
    return tag;
  }

  /**
   * Starts from a new Shuttle.Load for the job and lays the saved fields over it. If the job
   * cannot be read, the load is rejected.
   */
  private static Optional<Shuttle.Load> loadLoad(CompoundTag tag, HolderLookup.Provider registries) {
    Optional<ShuttleJob> job = loadJob(tag.getCompoundOrEmpty("Job"), registries);
    if (job.isEmpty()) return Optional.empty();
    Shuttle.Load load = new Shuttle.Load(job.get());
    if (tag.contains("Cargo")) load.cargo = ValueIo.parseStack(registries, tag.getCompoundOrEmpty("Cargo"));
    if (tag.contains("Fluid")) load.fluid = loadFluid(tag.get("Fluid"), registries);
    // FluidTarget is reset to null when it is absent. Cargo and fluid instead keep whatever the
    // new load started with.
    load.fluidTarget = tag.contains("FluidTarget") ? loadTank(tag.getCompoundOrEmpty("FluidTarget")) : null;
    ListTag tried = tag.getListOrEmpty("Tried");
    // Tried tanks are appended to the new load's list; they do not replace it the way Stops do.
    for (int i = 0; i < tried.size(); i++) load.tried.add(loadTank(tried.getCompoundOrEmpty(i)));
    // Saved stops replace the new load's own; a save without them keeps the defaults.
    if (tag.contains("Stops")) {
      load.stops.clear();
      for (long stop : tag.getLongArray("Stops").orElse(new long[0])) load.stops.add(BlockPos.of(stop));
    }
    load.storing = tag.getBooleanOr("Storing", false);
    return Optional.of(load);
  }

  /**
   * Common fields first (head, cargo entries with count and max, non-empty store stacks, stops,
   * locked), then a Kind tag and that run type's extra fields.
   */
  private static CompoundTag saveRun(FieldRun run, HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    tag.putLong("Head", run.head.asLong());
    ListTag cargo = new ListTag();
    for (FieldCargo.Entry<ItemKey> entry : run.cargo.entries()) {
      CompoundTag saved = new CompoundTag();
      saved.put("Key", saveKey(entry.key(), registries));
      saved.putInt("Count", entry.count());
      saved.putInt("Max", entry.max());
      cargo.add(saved);
    }
    tag.put("Cargo", cargo);
    ListTag store = new ListTag();
    for (ItemStack stack : run.store) {
      if (!stack.isEmpty()) store.add(ValueIo.saveStack(registries, stack));
    }
    tag.put("Store", store);
    tag.putLongArray("Stops", longs(run.stops));
    tag.putLongArray("Locked", longs(run.locked));
    switch (run) {
      case HarvestRun harvest -> {
        tag.putString("Kind", "harvest");
        CompoundTag tally = new CompoundTag();
        // Tally keys are item id strings with long counts; loadRun parses them back and drops keys
        // that do not parse.
        harvest.tally.forEach((id, count) -> tally.putLong(id.toString(), count));
        tag.put("Tally", tally);
      }
      case SpreadRun spread -> {
        tag.putString("Kind", "spread");
        tag.put("Fertilizer", saveKey(spread.fertilizer, registries));
        tag.putInt("Doses", spread.doses);
        tag.putInt("ToFetch", spread.toFetch);
        tag.putBoolean("Fetched", spread.fetched);
      }
      case SupplyRun supply -> {
        tag.putString("Kind", "supply");
        tag.putBoolean("Fetched", supply.fetched);
        tag.putBoolean("Unloaded", supply.unloaded);
        tag.putLongArray("Sources", longs(supply.sources));
      }
      // Only these three run types can be saved; loadRun can rebuild only the same three.
      default -> throw new IllegalStateException("Unknown field run " + run);
    }
    return tag;
  }

  /**
   * Returns null for an unknown Kind, or for a spread run whose fertilizer does not parse;
   * restoreShuttle then rejects the save.
   */
  private static FieldRun loadRun(CompoundTag tag, int slots, HolderLookup.Provider registries) {
    BlockPos head = pos(tag, "Head");
    FieldRun run = switch (tag.getStringOr("Kind", "")) {
      case "harvest" -> {
        HarvestRun harvest = new HarvestRun(head, slots);
        CompoundTag tally = tag.getCompoundOrEmpty("Tally");
        for (String key : tally.keySet()) {
          Identifier id = Identifier.tryParse(key);
          if (id != null) harvest.tally.put(id, tally.getLongOr(key, 0L));
        }
        yield harvest;
      }
      case "spread" -> {
        Optional<ItemKey> fertilizer = keyOf(tag.getCompoundOrEmpty("Fertilizer"), registries);
        if (fertilizer.isEmpty()) yield null;
        // Doses defaults to 1 when absent.
        SpreadRun spread = new SpreadRun(head, slots, fertilizer.get(), tag.getIntOr("Doses", 1));
        // ToFetch defaults to -1 when absent.
        spread.toFetch = tag.getIntOr("ToFetch", -1);
        spread.fetched = tag.getBooleanOr("Fetched", false);
        yield spread;
      }
      case "supply" -> {
        SupplyRun supply = new SupplyRun(head, slots);
        // A supply run missing Fetched reads as fetched (true), while a spread run defaults to
        // false.
        supply.fetched = tag.getBooleanOr("Fetched", true);
        supply.unloaded = tag.getBooleanOr("Unloaded", false);
        supply.sources.addAll(positions(tag, "Sources"));
        yield supply;
      }
      default -> null;
    };
    if (run == null) return null;
    // Cargo entries the hold cannot take go to the loose store.
    ListTag cargo = tag.getListOrEmpty("Cargo");
    for (int i = 0; i < cargo.size(); i++) {
      CompoundTag saved = cargo.getCompoundOrEmpty(i);
      Optional<ItemKey> key = loadKey(saved, registries);
      int count = saved.getIntOr("Count", 0);
      // Entries with an unreadable key or a count of zero or less are dropped without notice.
      if (key.isEmpty() || count <= 0) continue;
      // Max falls back to the item's own max stack size and is clamped to at least 1. For example,
      // a saved Max of 0 becomes 1, and a missing Max on a 64-stacking item becomes 64.
      int max = Math.max(1, saved.getIntOr("Max", key.get().stack(1).getMaxStackSize()));
      // add returns the entries the hold could not take; each is turned into a stack of its
      // leftover count.
      for (FieldCargo.Entry<ItemKey> left : run.cargo.add(List.of(new FieldCargo.Entry<>(key.get(), count, max)))) {
        run.store.add(left.key().stack(left.count()));
      }
    }
    // The store is read after the cargo, so cargo overflow stacks come before the saved store
    // stacks.
    ListTag store = tag.getListOrEmpty("Store");
    for (int i = 0; i < store.size(); i++) {
      ItemStack stack = ValueIo.parseStack(registries, store.getCompoundOrEmpty(i));
      if (!stack.isEmpty()) run.store.add(stack);
    }
    // Stops and locked cells are appended after construction, after any the new run may already
    // hold.
    run.stops.addAll(positions(tag, "Stops"));
    run.locked.addAll(positions(tag, "Locked"));
    return run;
  }

  /**
   * Packs the positions in the collection's iteration order.
   */
  private static long[] longs(Collection<BlockPos> positions) {
    return positions.stream().mapToLong(BlockPos::asLong).toArray();
  }

  /**
   * A missing array gives an empty list.
   */
  private static List<BlockPos> positions(CompoundTag tag, String key) {
    List<BlockPos> positions = new ArrayList<>();
    for (long packed : tag.getLongArray(key).orElse(new long[0])) positions.add(BlockPos.of(packed));
    return positions;
  }

  /**
   * An item key is saved as a stack of 1; keyOf reads that stack back, and an empty parsed stack
   * means the key is unreadable.
   */
  private static CompoundTag saveKey(ItemKey key, HolderLookup.Provider registries) {
    return ValueIo.saveStack(registries, key.stack(1));
  }

  /**
   * Reads from the "Key" child, while keyOf takes the stack tag itself, as loadRun does for
   * Fertilizer.
   */
  private static Optional<ItemKey> loadKey(CompoundTag tag, HolderLookup.Provider registries) {
    return keyOf(tag.getCompoundOrEmpty("Key"), registries);
  }

  private static Optional<ItemKey> keyOf(CompoundTag stackTag, HolderLookup.Provider registries) {
    ItemStack stack = ValueIo.parseStack(registries, stackTag);
    return stack.isEmpty() ? Optional.empty() : Optional.of(ItemKey.of(stack));
  }

  /**
   * OPTIONAL_CODEC accepts empty stacks as well; getOrThrow throws if encoding fails.
   */
  private static Tag saveFluid(FluidStack fluid, HolderLookup.Provider registries) {
    return FluidStack.OPTIONAL_CODEC.encodeStart(
      registries.createSerializationContext(NbtOps.INSTANCE), fluid).getOrThrow();
  }

  /**
   * A null tag or a failed parse gives FluidStack.EMPTY, which the callers treat as "no fluid".
   */
  private static FluidStack loadFluid(Tag tag, HolderLookup.Provider registries) {
    if (tag == null) return FluidStack.EMPTY;
    return FluidStack.OPTIONAL_CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
      .result().orElse(FluidStack.EMPTY);
  }

  private static CompoundTag saveTank(TankRef tank) {
    CompoundTag tag = new CompoundTag();
    tag.putLong("Gantry", tank.gantry().asLong());
    tag.putInt("Tank", tank.tank());
    return tag;
  }

  /**
   * Missing fields give BlockPos.of(0) and tank 0.
   */
  private static TankRef loadTank(CompoundTag tag) {
    return new TankRef(pos(tag, "Gantry"), tag.getIntOr("Tank", 0));
  }

  /**
   * A missing key reads as packed 0, that is BlockPos.of(0L).
   */
  private static BlockPos pos(CompoundTag tag, String key) {
    return BlockPos.of(tag.getLongOr(key, 0L));
  }
}
