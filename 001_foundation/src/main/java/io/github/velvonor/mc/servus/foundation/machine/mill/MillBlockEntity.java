/*
 * Runs a mill that grinds its input slot into its output slot only while an adjacent drive keeps
 * turning it. A drive reaches the anonymous Drivable through drive(side): wantsWork asks whether a
 * milling recipe matches the input and its result fits the output, and addWork records the turn
 * and feeds work into the shared WorkProgress until a recipe completes. tick clears stale progress
 * and reports the mill active from the last turn time. The work value is shown in the menu and
 * saved under "Work", and the flywheel is exposed only for client animation.
 */
package io.github.velvonor.mc.servus.foundation.machine.mill;

import io.github.velvonor.mc.servus.foundation.drive.Drivable;
import io.github.velvonor.mc.servus.foundation.drive.Flywheel;
import io.github.velvonor.mc.servus.foundation.drive.WorkProgress;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineStats;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The mill works only on power from an adjacent drive, not on fuel.
 */
public class MillBlockEntity extends MachineBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_OUTPUT = 1;

    public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_foundation", "mill");
    private static final MachineStats DEFAULTS = MachineStats.crafter(1, 0, 0, 1);

    /** How recently a wheel must have turned for the mill to process anything. */
    private static final int TURNING_WINDOW = 5;

    /** Degrees of flywheel rotation per tick. */
    private static final float WHEEL_DEGREES_PER_TICK = 9f;

    private final WorkProgress work = new WorkProgress();
    private final Flywheel wheel = new Flywheel(WHEEL_DEGREES_PER_TICK);
    /**
     * Halved so that gameTime - lastTurned cannot overflow: at game time 0 the difference is a
     * large positive value, so the mill stays inactive until its first turn, whereas
     * Long.MIN_VALUE would wrap negative and read as turning.
     */
    private long lastTurned = Long.MIN_VALUE / 2;

    private final Drivable drive = new Drivable() {
        @Override
        public boolean wantsWork() {
            return runnableRecipe().isPresent();
        }

        @Override
        public void addWork(int amount) {
            // The turn is recorded before the recipe check, so a drive keeps the mill active even
            // when nothing can be ground.
            turn();
            runnableRecipe().ifPresent(recipe -> grind(recipe, amount));
        }

        @Override
        public void turn() {
            lastTurned = level.getGameTime();
        }
    };

    public MillBlockEntity(BlockPos pos, BlockState state) {
        super(MachineContent.MILL_ENTITY.get(), pos, state, 2);
        // Output is pushed out the front, the top, back and sides take input, and the bottom is
        // left at its default mode.
        sideConfig().lock(RelativeSide.FRONT, SideMode.PUSH);
        for (RelativeSide side : new RelativeSide[]{RelativeSide.TOP, RelativeSide.BACK,
                RelativeSide.LEFT, RelativeSide.RIGHT}) {
            sideConfig().set(side, SideMode.INPUT);
        }
    }

    /**
     * Only the back, left and right sides connect to a drive; the other sides do not.
     */
    public @Nullable Drivable drive(@Nullable Direction side) {
        // A null side is a query without a side, and it gets the drive directly.
        if (side == null) {
            return drive;
        }
        RelativeSide relative = relativeSide(side);
        // The world direction is first converted relative to the block's facing, so a drive on the
        // front, top or bottom gets null and cannot connect.
        return relative != RelativeSide.BACK && relative != RelativeSide.LEFT && relative != RelativeSide.RIGHT
                ? null
                : drive;
    }

    /** The flywheel the block renders. */
    public Flywheel wheel() {
        return wheel;
    }

    @Override
    protected Identifier machineId() {
        return ID;
    }

    @Override
    protected MachineStats defaultStats() {
        return DEFAULTS;
    }

    @Override
    protected boolean isInputSlot(int slot) {
        return slot == SLOT_INPUT;
    }

    @Override
    protected boolean isOutputSlot(int slot) {
        return slot == SLOT_OUTPUT;
    }

    @Override
    protected boolean acceptsInput(int slot, ItemStack stack) {
        // Checks every milling recipe rather than the current one, so any grindable item is
        // accepted whatever the slot already holds; it is false before the level is set.
        return level != null && ServusRecipes.all(level, MachineContent.MILLING.get()).stream()
                .anyMatch(holder -> holder.value().accepts(stack));
    }

    private Optional<RecipeHolder<MillingRecipe>> currentRecipe() {
        ItemStack in = inventory.getStackInSlot(SLOT_INPUT);
        if (level == null || in.isEmpty()) {
            return Optional.empty();
        }
        return ServusRecipes.first(level, MachineContent.MILLING.get(), new SingleRecipeInput(in));
    }

    private Optional<MillingRecipe> runnableRecipe() {
        return currentRecipe().map(RecipeHolder::value)
                .filter(recipe -> canInsertOutput(SLOT_OUTPUT, recipe.result()));
    }

    private void grind(MillingRecipe recipe, int amount) {
        // Only when work.add reports completion are the recipe's input count consumed and its
        // result inserted.
        if (work.add(amount, recipe.work())) {
            inventory.extractItem(SLOT_INPUT, recipe.input().count(), false);
            insertOutput(SLOT_OUTPUT, recipe.result());
        }
        setChanged();
    }

    @Override
    protected boolean tick() {
        // Losing the recipe clears partial work.
        if (work.value() > 0 && currentRecipe().isEmpty()) {
            work.reset();
            setChanged();
        }
        // Active only while a drive has turned the mill recently, regardless of recipe state.
        return level.getGameTime() - lastTurned < TURNING_WINDOW;
    }

    @Override
    protected int getData(int index) {
        return switch (index) {
            case DATA_PROGRESS -> work.value();
            // With no matching recipe the total falls back to 1, so the menu never receives zero.
            case DATA_WORK_TICKS -> currentRecipe().map(recipe -> recipe.value().work()).orElse(1);
            default -> super.getData(index);
        };
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Work", work.value());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A save without the key loads as zero progress.
        work.set(input.getIntOr("Work", 0));
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new MillMenu(containerId, playerInventory, this);
    }
}
