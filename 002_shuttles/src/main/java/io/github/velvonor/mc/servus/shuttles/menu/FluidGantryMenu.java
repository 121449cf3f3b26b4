/*
 * Drives the fluid gantry screen on both sides. On the server it wraps the block entity and
 * exposes its two tanks, the shared capacity, the locks, mode, keep amounts, waiting and missing
 * state and upgrade removability as 18 synced data slots. On the client it is rebuilt from the
 * opening packet with a null gantry, and the accessors read those slots back, joining 32-bit
 * values from 16-bit halves. Button clicks and lock requests change the gantry only on the server.
 * Upgrade slots come first and the player inventory after them, and quickMoveStack relies on that
 * split.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.upgrade.CapacityUpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryTanks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * Three player-side controls: the mode, the keep amount per tank, and the tank locks.
 */
public class FluidGantryMenu extends AbstractContainerMenu {

  /**
   * Button id 0 cycles the mode; the keep buttons take ids 1 and up, as keepButton computes.
   */
  public static final int BUTTON_MODE = 0;

  /** Amounts the keep buttons add to a tank's keep value, one button per step. */
  public static final int[] KEEP_STEPS = {-10000, -1000, 1000, 10000};

  /** Keep adjustments come after mode. */
  private static final int BUTTON_KEEP = 1;

  /**
   * Layout positions in GUI pixels. WIDTH also centres the upgrade row in upgradeX, and
   * INVENTORY_Y places the player inventory and, through hotbarY, its hotbar.
   */
  public static final int WIDTH = 176;
  public static final int GAUGE_Y = 18;
  public static final int GAUGE_WIDTH = 18;
  public static final int GAUGE_HEIGHT = 52;
  public static final int LEFT_GAUGE_X = 12;
  public static final int RIGHT_GAUGE_X = 146;

  public static final int MODE_X = 44;
  public static final int MODE_Y = 17;
  public static final int MODE_WIDTH = 88;

  public static final int UPGRADES_Y = 52;
  public static final int KEEP_Y = 74;

  public static final int KEEP_BUTTONS_Y = 84;
  public static final int KEEP_BUTTON_HEIGHT = 11;
  public static final int LOCK_Y = 98;
  public static final int LOCK_WIDTH = 78;
  public static final int LEFT_LOCK_X = 8;
  public static final int RIGHT_LOCK_X = 90;
  public static final int STATE_Y = 120;
  public static final int INVENTORY_Y = 150;
  public static final int IMAGE_HEIGHT = 232;

  /**
   * How long the state line reports a refused upgrade removal, so the slot answers the click
   * instead of looking broken.
   */
  private static final int REFUSED_TICKS = 100;

  /**
   * Data slot layout: 0–1 fluid id per tank, 2–5 amount halves (two per tank), 6–7 capacity
   * halves, 8–9 lock id plus one per tank (0 means unlocked), 10 mode ordinal, 11 removable flag,
   * 12 waiting code, 13–16 keep halves, 17 missing fluid id plus one.
   */
  private static final int DATA_FLUID = 0;
  private static final int DATA_AMOUNT = 2;
  private static final int DATA_CAPACITY = 6;
  private static final int DATA_LOCK = 8;
  private static final int DATA_MODE = 10;
  private static final int DATA_REMOVABLE = 11;
  private static final int DATA_WAITING = 12;
  private static final int DATA_KEEP = 13;
  private static final int DATA_MISSING = 17;
  private static final int DATA_COUNT = 18;
  /** Waiting value for when no tanker is available. */
  private static final int WAITS_FOR_TANKER = 1;

  private final ContainerLevelAccess access;
  private final Player player;
  private final ContainerData data;
  private final int upgradeSlots;
  private final FluidGantryBlockEntity gantry;
  /**
   * Game time of the last refused upgrade pickup. It starts far in the past so no refusal shows at
   * first, and halving Long.MIN_VALUE keeps gameTime - refusedAt from overflowing.
   */
  private long refusedAt = Long.MIN_VALUE / 2;

  /** Server side: the tanks themselves. */
  public FluidGantryMenu(int containerId, Inventory inventory, FluidGantryBlockEntity gantry) {
    // The access is bound to the gantry's level and position, so stillValid checks the player
    // against that block.
    this(containerId, inventory, ContainerLevelAccess.create(gantry.getLevel(), gantry.getBlockPos()),
            gantry.upgrades(), serverData(gantry), gantry);
  }

  private FluidGantryMenu(int containerId, Inventory inventory,
          ContainerLevelAccess access, ItemSlots upgrades, ContainerData data,
          FluidGantryBlockEntity gantry) {
    super(ServusShuttlesMenus.FLUID_GANTRY.get(), containerId);
    this.access = access;
    this.player = inventory.player;
    this.data = data;
    this.gantry = gantry;
    // The client builds its handler with the count sent by writeOpening, so both sides end up with
    // the same slot indices.
    this.upgradeSlots = upgrades.getSlots();

    for (int slot = 0; slot < upgradeSlots; slot++) {
      // Upgrade slots take indices 0 to upgradeSlots - 1, ahead of every player slot.
      addSlot(new UpgradeSlot(upgrades, slot, upgradeX(slot), UPGRADES_Y));
    }
    PlayerInventorySlots.add(this::addSlot, inventory, 8, INVENTORY_Y);

    // Registers all DATA_COUNT values so the server's readings reach the client's
    // SimpleContainerData.
    addDataSlots(data);
  }

  /** Client side: values arrive as synced data slots. */
  public static FluidGantryMenu fromNetwork(int containerId, Inventory inventory,
          RegistryFriendlyByteBuf buf) {
    // Reads must follow writeOpening's order: position first, then the upgrade slot count.
    BlockPos pos = buf.readBlockPos();
    int upgrades = buf.readVarInt();
    // The gantry is null here, so clickMenuButton and setLock do nothing on the client.
    return new FluidGantryMenu(containerId, inventory,
            ContainerLevelAccess.create(inventory.player.level(), pos),
            new CapacityUpgradeSlots(upgrades, null), new SimpleContainerData(DATA_COUNT), null);
  }

  public static void writeOpening(RegistryFriendlyByteBuf buf, FluidGantryBlockEntity gantry) {
    buf.writeBlockPos(gantry.getBlockPos());
    buf.writeVarInt(gantry.upgrades().getSlots());
  }

  private static ContainerData serverData(FluidGantryBlockEntity gantry) {
    return new ContainerData() {
      @Override
      public int get(int index) {
        // Indices 0 and 1 carry the raw fluid id. fluid(tank) later treats Fluids.EMPTY as nothing
        // to draw.
        if (index < DATA_AMOUNT) {
          return BuiltInRegistries.FLUID.getId(gantry.tank(index).getFluid().getFluid());
        }
        if (index < DATA_CAPACITY) {
          // Example: index 5 gives tank (5 - 2) / 2 = 1 and half 1, the upper 16 bits of tank 1's
          // amount.
          int tank = (index - DATA_AMOUNT) / 2;
          return half(gantry.tank(tank).getFluidAmount(), (index - DATA_AMOUNT) % 2);
        }
        if (index < DATA_LOCK) {
          return half(gantry.capacity(), index - DATA_CAPACITY);
        }
        if (index < DATA_MODE) {
          // Offset by one so that 0 can mean unlocked.
          Fluid lock = gantry.lock(index - DATA_LOCK);
          return lock == null ? 0 : BuiltInRegistries.FLUID.getId(lock) + 1;
        }
        // This must be checked before the keep branch, because index 17 is also >= DATA_KEEP and
        // would otherwise be read as a keep half.
        if (index == DATA_MISSING) {
          Fluid missing = gantry.missing();
          return missing == null ? 0 : BuiltInRegistries.FLUID.getId(missing) + 1;
        }
        if (index >= DATA_KEEP) {
          // Example: index 16 gives tank (16 - 13) / 2 = 1 and half 1, the upper bits of tank 1's
          // keep amount.
          return half(gantry.keep((index - DATA_KEEP) / 2), (index - DATA_KEEP) % 2);
        }
        if (index == DATA_WAITING) {
          // Keyed by fluid id + 2 so 0 = fine and 1 = no tanker.
          Fluid fluid = gantry.noRoom();
          // A no-room fluid takes precedence over the no-tanker flag.
          return fluid != null ? BuiltInRegistries.FLUID.getId(fluid) + 2
                  : gantry.noTanker() ? WAITS_FOR_TANKER : 0;
        }
        // Only indices 10 and 11 get this far. Index 11 reports the removable flag as 1 or 0.
        return index == DATA_MODE ? gantry.mode().ordinal()
                : gantry.canRemoveUpgrade() ? 1 : 0;
      }

      // Client writes are ignored; the values come only from the gantry.
      @Override
      public void set(int index, int value) {
      }

      @Override
      public int getCount() {
        return DATA_COUNT;
      }
    };
  }

  /** Synced data slots carry 16 bits; ints ride as two halves. */
  private static int half(int value, int which) {
    // Example: 70000 is 65536 + 4464, so half 0 is 4464 and half 1 is 1. The unsigned shift keeps
    // the upper half within 16 bits for negative values too.
    return which == 0 ? value & 0xFFFF : value >>> 16;
  }

  private int whole(int index) {
    // Reverses half: 1 << 16 | 4464 gives 70000 again. The masks drop any bits above 16 in the
    // synced values.
    return (data.get(index + 1) & 0xFFFF) << 16 | (data.get(index) & 0xFFFF);
  }

  public int upgradeSlots() {
    return upgradeSlots;
  }

  public int upgradeX(int slot) {
    // Centres the row. Example: with 4 slots, (176 - 72) / 2 + 1 = 53, so the slots sit at x 53,
    // 71, 89 and 107.
    return (WIDTH - upgradeSlots * 18) / 2 + 1 + slot * 18;
  }

  public int hotbarY() {
    // Three inventory rows of 18 pixels plus a 4-pixel gap put the hotbar 58 below the inventory
    // top.
    return INVENTORY_Y + 58;
  }

  /** What a tank holds; empty when there is nothing worth drawing. */
  public FluidStack fluid(int tank) {
    Fluid fluid = BuiltInRegistries.FLUID.byId(data.get(DATA_FLUID + tank));
    int amount = whole(DATA_AMOUNT + tank * 2);
    // An empty fluid or a non-positive amount both give FluidStack.EMPTY.
    return fluid == Fluids.EMPTY || amount <= 0 ? FluidStack.EMPTY : new FluidStack(fluid, amount);
  }

  public int capacity() {
    return whole(DATA_CAPACITY);
  }

  public Fluid lock(int tank) {
    int id = data.get(DATA_LOCK + tank);
    // Id 0 means no lock; any other id has the +1 offset from serverData undone.
    return id <= 0 ? null : BuiltInRegistries.FLUID.byId(id - 1);
  }

  public GantryMode mode() {
    return GantryMode.byId(data.get(DATA_MODE));
  }

  public int keep(int tank) {
    return whole(DATA_KEEP + tank * 2);
  }

  /** Keep only applies in export mode. */
  public boolean showsKeep() {
    return mode() == GantryMode.EXPORT;
  }

  /** Buttons only become useful once a tank is locked. */
  public boolean keepApplies(int tank) {
    // Mirrors the check clickMenuButton makes on the server before it applies a keep step.
    return showsKeep() && lock(tank) != null;
  }

  /** The buttons carry their own id, so both tanks share the range without overlap. */
  public static int keepButton(int tank, int step) {
    // Example: tank 1, step 2 gives 1 + 4 + 2 = 7. Ids 1–4 belong to tank 0 and ids 5–8 to tank 1.
    return BUTTON_KEEP + tank * KEEP_STEPS.length + step;
  }

  /** Whether the gantry currently lets upgrades be taken out. */
  public boolean canRemoveUpgrade() {
    return data.get(DATA_REMOVABLE) != 0;
  }

  private List<GantryTanks.Tank<Fluid>> rules() {
    // The list always holds exactly tanks 0 and 1, in that order.
    return List.of(rule(0), rule(1));
  }

  private GantryTanks.Tank<Fluid> rule(int tank) {
    FluidStack fluid = fluid(tank);
    // Built only from synced data: the lock, the held fluid or null when the tank is empty, the
    // amount, and the shared capacity.
    return new GantryTanks.Tank<>(lock(tank), fluid.isEmpty() ? null : fluid.getFluid(),
            fluid.getAmount(), capacity());
  }

  // State ---------------------------------------------------------------------------

  /** A single line: the first warning that applies, otherwise the current mode. */
  public Component stateLine() {
    // Checked in priority order: a tank mismatch, a recent refusal, no tanker, no room, a missing
    // fluid, and finally the mode name. A negative result means no tank mismatches.
    int warning = GantryTanks.firstWarning(rules());
    if (warning >= 0) {
      FluidStack have = fluid(warning);
      // A stack of 1 serves only to get the locked fluid's display name.
      FluidStack want = new FluidStack(lock(warning), 1);
      return Component.translatable("gui.servus_shuttles.fluid_gantry.state.mismatch",
              tankName(warning), have.getHoverName(), want.getHoverName());
    }
    if (upgradeJustRefused()) {
      return Component.translatable("gui.servus_shuttles.fluid_gantry.state.upgrade_refused");
    }
    int waiting = data.get(DATA_WAITING);
    if (waiting == WAITS_FOR_TANKER) {
      return Component.translatable("gui.servus_shuttles.fluid_gantry.state.no_tanker");
    }
    if (waiting > WAITS_FOR_TANKER) {
      FluidStack fluid = new FluidStack(
              BuiltInRegistries.FLUID.byId(waiting - (WAITS_FOR_TANKER + 1)), 1);
      return Component.translatable("gui.servus_shuttles.fluid_gantry.state.no_room",
              fluid.getHoverName());
    }
    int missing = data.get(DATA_MISSING);
    if (missing > 0) {
      FluidStack fluid = new FluidStack(
              BuiltInRegistries.FLUID.byId(missing - 1), 1);
      return Component.translatable("gui.servus_shuttles.fluid_gantry.state.missing",
              fluid.getHoverName());
    }
    // The translation key ends in the mode's serialized name.
    return Component.translatable("gui.servus_shuttles.fluid_gantry.state." + mode().getSerializedName());
  }

  public boolean stateWarns() {
    // True for every case that stateLine reports instead of the plain mode name.
    return GantryTanks.firstWarning(rules()) >= 0
            || upgradeJustRefused() || data.get(DATA_WAITING) != 0 || data.get(DATA_MISSING) != 0;
  }

  private boolean upgradeJustRefused() {
    // True for REFUSED_TICKS (100) ticks after mayPickup records a refusal.
    return player.level().getGameTime() - refusedAt < REFUSED_TICKS;
  }

  public static Component tankName(int tank) {
    return Component.translatable("gui.servus_shuttles.fluid_gantry.tank_" + tank);
  }

  @Override
  public boolean clickMenuButton(Player player, int id) {
    // The client side has no block entity to change.
    if (gantry == null) {
      return false;
    }
    if (id == BUTTON_MODE) {
      gantry.setMode(gantry.mode().next());
      return true;
    }
    // Example: id 6 gives keepIndex 5, tank 1 and step 5 % 4 = 1, which adds -1000.
    int keepIndex = id - BUTTON_KEEP;
    if (keepIndex >= 0 && keepIndex < 2 * KEEP_STEPS.length) {
      int tank = keepIndex / KEEP_STEPS.length;
      // Repeats the client-side check on the server. The click still returns true when the step is
      // ignored.
      if (gantry.mode() == GantryMode.EXPORT && gantry.lock(tank) != null) {
        gantry.setKeep(tank, gantry.keep(tank) + KEEP_STEPS[keepIndex % KEEP_STEPS.length]);
      }
      return true;
    }
    return false;
  }

  /** Server validates anything a packet sends; it may be a forged one. */
  public void setLock(int tank, int kind, Optional<Identifier> fluid) {
    // Any tank outside 0–1 is ignored.
    if (gantry == null || tank < 0 || tank > 1) {
      return;
    }
    // Kind 0 clears the lock. Kind 1 locks to the fluid the tank holds and does nothing when it is
    // empty. Kind 2 locks to the named fluid if it is registered and is not EMPTY. Any other kind
    // is ignored.
    switch (kind) {
      case 0 -> gantry.setLock(tank, null);
      case 1 -> {
        FluidStack held = gantry.tank(tank).getFluid();
        if (!held.isEmpty()) {
          gantry.setLock(tank, held.getFluid());
        }
      }
      case 2 -> fluid
              .flatMap(BuiltInRegistries.FLUID::getOptional)
              .filter(found -> found != Fluids.EMPTY)
              .ifPresent(found -> gantry.setLock(tank, found));
      default -> {
      }
    }
  }

  private final class UpgradeSlot extends ResourceHandlerSlot {
    UpgradeSlot(ItemSlots upgrades, int slot, int x, int y) {
      super(upgrades,
              (index, resource, amount) -> upgrades.set(index, resource, amount), slot, x, y);
    }

    @Override
    public boolean mayPickup(Player player) {
      // Refuses only when the slot holds an item and the gantry forbids removal. It records the
      // time so that stateLine shows the refusal.
      if (hasItem() && !canRemoveUpgrade()) {
        refusedAt = player.level().getGameTime();
        return false;
      }
      return true;
    }
  }

  @Override
  // Upgrades go out to the player; only capacity upgrades come back in.
  public ItemStack quickMoveStack(Player player, int index) {
    // Guards against indices outside the slot list.
    if (index < 0 || index >= slots.size()) {
      return ItemStack.EMPTY;
    }
    Slot slot = slots.get(index);
    if (!slot.hasItem()) {
      return ItemStack.EMPTY;
    }
    ItemStack stack = slot.getItem();
    ItemStack original = stack.copy();
    // Upgrades move into the player range, filling from the end. Player items move into the
    // upgrade slots only when they are capacity upgrades; anything else stays put.
    if (index < upgradeSlots) {
      if (!moveItemStackTo(stack, upgradeSlots, slots.size(), true)) {
        return ItemStack.EMPTY;
      }
    } else if (!stack.is(ServusFoundationItems.CAPACITY_UPGRADE.get())
            || !moveItemStackTo(stack, 0, upgradeSlots, false)) {
      return ItemStack.EMPTY;
    }
    QuickMoves.settle(slot, stack);
    // The pre-move copy is returned to signal that something moved; EMPTY signals that nothing
    // did.
    return original;
  }

  @Override
  public boolean stillValid(Player player) {
    // Closes the menu once the player is out of range or the block is no longer a fluid gantry.
    return stillValid(access, player, ServusShuttlesBlocks.FLUID_GANTRY.get());
  }
}
