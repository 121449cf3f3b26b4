/*
 * Runs machines that burn item fuel from one slot. Each tick asks the subclass whether there is
 * work, takes one unit of fuel when the burn time has run out, counts the burn time down and steps
 * the shared progress, then calls finishWork when a cycle completes. The lit flag set by tick
 * drives both the machine status and the burn bar reported through getData, while burnTime and
 * burnDuration are saved with the block entity. An anonymous UpkeepHolder reports the upkeep item
 * from the stats and how many of it sit in the fuel slot. Subclasses can opt into an eternal fire,
 * which skips fuel entirely.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import io.github.velvonor.mc.servus.foundation.production.UpkeepHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BurnerMachineBlockEntity extends MachineBlockEntity {

  /** ticks of fuel left */
  protected int burnTime;
  /** burn duration of the current fuel */
  protected int burnDuration;

  /**
   * Whether the last tick burned; it is not saved, so it stays false until the first tick after
   * loading.
   */
  private boolean lit;

  /**
   * Cache of the parsed upkeep item, keyed by the stats id it was parsed from.
   */
  private String upkeepId = "";
  private ItemStack upkeepStack = ItemStack.EMPTY;

  private final UpkeepHolder upkeep = new UpkeepHolder() {
    @Override
    public ItemStack upkeepItem() {
      return upkeepStack();
    }

    @Override
    public int upkeepLevel() {
      return stats().upkeepLevel();
    }

    @Override
    public int upkeepCount() {
      var item = upkeepStack();
      var fuel = inventory.getStackInSlot(fuelSlot());
      // Counts the fuel slot only when it holds the upkeep item with the same components: 5 coal
      // against a coal upkeep gives 5, and 5 charcoal gives 0. An unknown upkeep id caches EMPTY,
      // so the count is then always 0.
      return !item.isEmpty() && ItemStack.isSameItemSameComponents(item, fuel) ? fuel.getCount() : 0;
    }
  };

  protected BurnerMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots) {
    super(type, pos, state, slots);
  }

  /** the slot the machine burns */
  protected abstract int fuelSlot();

  protected abstract boolean canWork();

  protected abstract void finishWork();

  /** the upkeep of the fuel slot, or null when the machine has none or burns an eternal fire */
  public UpkeepHolder upkeep() {
    return stats().hasUpkeep() && !eternalFire() ? upkeep : null;
  }

  /** parsed once per upkeep item id, then handed out from the cache */
  private ItemStack upkeepStack() {
    var id = stats().upkeepItem();
    // Parses again only when the stats report a different id, so a stats change is picked up on
    // the next call. An id that does not parse, or names no registered item, caches EMPTY.
    if (!id.equals(upkeepId)) {
      upkeepId = id;
      var item = Identifier.tryParse(id);
      upkeepStack = item != null && BuiltInRegistries.ITEM.containsKey(item)
          ? new ItemStack(BuiltInRegistries.ITEM.getValue(item))
          : ItemStack.EMPTY;
    }
    return upkeepStack;
  }

  @Override
  protected boolean isFuelSlot(int slot) {
    return slot == fuelSlot();
  }

  public boolean isBurning() {
    return lit;
  }

  public int burnTime() {
    return burnTime;
  }

  /** an eternal fire never runs out, so the machine works without fuel */
  protected boolean eternalFire() {
    return false;
  }

  @Override
  protected boolean tick() {
    var hasWork = canWork();
    lit = burn(hasWork);
    // The status is built from this tick's burn result, so it has to follow burn().
    setStatus(MachineStatus.of(lit, restartWaiting(), hasWork, MachineStatus.OUT_OF_FUEL));
    return lit;
  }

  private boolean burn(boolean hasWork) {
    if (eternalFire()) {
      return workOverEternalFire(hasWork);
    }
    if (!hasWork) {
      // nothing to do: drop the progress
      resetProgress();
      return false;
    }
    // Fuel is taken only when the previous unit is spent and there is work, so an idle machine
    // keeps its remaining burn time.
    if (burnTime <= 0) {
      consumeFuel();
    }
    // Still zero means the slot was empty, held no fuel or the level was missing. The machine
    // stays unlit, but its progress is kept, unlike the no-work case.
    if (burnTime <= 0) {
      return false;
    }
    burnTime--;
    // Marks the block entity dirty so the lowered burnTime gets saved.
    setChanged();
    if (stepProgress()) {
      finishWork();
    }
    return true;
  }

  /** no fuel, no burn time — a machine over eternal fire works while it can */
  private boolean workOverEternalFire(boolean hasWork) {
    if (!hasWork) {
      resetProgress();
      return false;
    }
    if (stepProgress()) {
      finishWork();
    }
    return true;
  }

  private void consumeFuel() {
    var fuelStack = inventory.getStackInSlot(fuelSlot());
    if (fuelStack.isEmpty() || level == null) {
      return;
    }
    var fuel = fuelStack.getBurnTime(RecipeType.SMELTING, level.fuelValues());
    if (fuel <= 0) {
      // not fuel
      return;
    }

    // Scales the smelting burn time by the stats divisor and never goes below one tick. A fuel
    // value of 1600 with divisor 4 gives 400 working ticks, while 3 with divisor 4 is 0 and clamps
    // to 1.
    fuel = Math.max(1, fuel / stats().fuelDivisor());
    burnTime = fuel;
    burnDuration = fuel;

    // The remainder is created before shrinking and is placed only when the last item is used up,
    // as with a lava bucket leaving its empty bucket. While items remain, the remainder is
    // discarded.
    var remainderTemplate = fuelStack.getCraftingRemainder();
    var remainder = remainderTemplate == null ? ItemStack.EMPTY : remainderTemplate.create();
    fuelStack.shrink(1);
    inventory.setStackInSlot(fuelSlot(), fuelStack.isEmpty() ? remainder : fuelStack);
  }

  @Override
  protected int getData(int index) {
    // an eternal fire always burns with a full bar
    if (eternalFire() && (index == DATA_BURN_TIME || index == DATA_BURN_DURATION)) {
      return 1;
    }
    return switch (index) {
      // Reports 0 while unlit, so the bar empties when the machine stops even though burnTime may
      // still hold ticks.
      case DATA_BURN_TIME -> lit ? burnTime : 0;
      case DATA_BURN_DURATION -> burnDuration;
      default -> super.getData(index);
    };
  }

  @Override
  protected void setData(int index, int value) {
    switch (index) {
      case DATA_BURN_TIME -> burnTime = value;
      case DATA_BURN_DURATION -> burnDuration = value;
      default -> super.setData(index, value);
    }
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    output.putInt("BurnTime", burnTime);
    output.putInt("BurnDuration", burnDuration);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    super.loadAdditional(input);
    // Missing keys load as 0, meaning no fuel in progress.
    burnTime = input.getIntOr("BurnTime", 0);
    burnDuration = input.getIntOr("BurnDuration", 0);
  }
}
