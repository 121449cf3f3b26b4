/*
 * Runs one assigned encoded pattern a set number of times, crafting from a nine-slot input grid
 * into four output slots. Each server tick, serverTick advances the job, moves items with
 * neighbours and updates the lit and lamp block states. A craft only advances when plan finds that
 * the grid can supply the pattern's required items and that the result and remainders fit the
 * outputs; each tick's energy is drawn from a reachable warehouse controller. Jobs are staged by
 * assign under an owner object, cleared by release or by the periodic orphan check, and while a
 * job is held, pushing faces keep the products in. Saving keeps slots, side modes and
 * StepRef-owned jobs, and the update tag mirrors the job's result and remaining count to clients.
 */
package io.github.velvonor.mc.servus.shuttles.crafting;

import io.github.velvonor.mc.servus.foundation.block.SidedBlockEntity;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideConfig;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;
import io.github.velvonor.mc.servus.shuttles.menu.CraftingStationMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.power.StepPower;
import io.github.velvonor.mc.servus.shuttles.production.DataLineBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public class CraftingStationBlockEntity extends DataLineBlockEntity implements MenuProvider, SidedBlockEntity {

    /**
     * Nine inputs, one per cell of the 3x3 grid; they also fill slots 0 to 8 of the combined
     * handler, with the outputs at 9 to 12.
     */
    public static final int INPUT_SLOTS = 9;
    public static final int OUTPUT_SLOTS = 4;

    /**
     * pushOutputs runs its neighbour pass once every this many calls, which is every eight ticks
     * since serverTick calls it each tick.
     */
    private static final int PUSH_INTERVAL = 8;
    /**
     * dropOrphanedJob runs once per this many ticks.
     */
    private static final int OWNER_CHECK_TICKS = 100;

    /**
     * Countdown length for re-resolving the cached payer controller.
     */
    private static final int PAYER_TICKS = 20;

    /**
     * What the current craft would take and return.
     *
     * @param take       how many of each 3x3 slot to consume, indexed like the slots
     * @param result     what that crafting produces
     * @param remainders leftovers the recipe hands back (cups, buckets, ...)
     */
    private record Plan(int[] take, ItemStack result, NonNullList<ItemStack> remainders) {
    }

    /**
     * Marking the entity changed on any slot edit makes sure grid changes are saved.
     */
    private final ItemSlots inputs = new ItemSlots(INPUT_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            CraftingStationBlockEntity.this.setChanged();
        }
    };

    private final ItemSlots outputs = new ItemSlots(OUTPUT_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            CraftingStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Ticks banked towards the next craft.
     */
    private int progress;
    /**
     * Counts up each tick in serverTick and resets at OWNER_CHECK_TICKS.
     */
    private int ownerCheck;
    /**
     * Counts up on every pushOutputs call and resets once a pass runs.
     */
    private int pushTimer;

    /**
     * Set only by tick; cleared whenever there is no job or no plan.
     */
    private boolean waitingForPower;
    /**
     * The warehouse we drain FE from. Cached and re-found every {@link #PAYER_TICKS}
     */
    private net.minecraft.core.BlockPos payer;
    /**
     * Decremented only while a payer is cached, because of short-circuit evaluation, so with no
     * payer the lookup runs again on every paid tick.
     */
    private int payerCheck;
    /**
     * Test seam: bypass the FE draw entirely
     */
    private boolean freePower;

    private final SideConfig sides = SideConfig.station();

    private final LegacyItemHandler inlet = new InletHandler();

    /**
     * Exposes the nine inputs for push in and the four outputs for pull, under one
     * contiguous slot range so a single handler covers both.
     */
    private final class InletHandler extends LegacyItemHandler {
        @Override
        public int getSlots() {
            // Thirteen slots in all: 9 inputs followed by 4 outputs.
            return INPUT_SLOTS + OUTPUT_SLOTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Indices from INPUT_SLOTS up are shifted down, so slot 10 reads output slot 1.
            return slot < INPUT_SLOTS ? inputs.getStackInSlot(slot) : outputs.getStackInSlot(slot - INPUT_SLOTS);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Output slots and items the current job does not need are refused by returning the
            // stack whole; while idle, uses is false, so every insert is refused.
            if (slot >= INPUT_SLOTS || !uses(stack)) {
                return stack;
            }

            return inputs.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Input slots give nothing back, so neighbours can only take finished products through
            // this handler.
            return slot < INPUT_SLOTS ? ItemStack.EMPTY : outputs.extractItem(slot - INPUT_SLOTS, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {

            // A flat 64 for every slot, input or output.
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Matches the acceptance rule in insertItem.
            return slot < INPUT_SLOTS && uses(stack);
        }
    }

    public CraftingStationBlockEntity(BlockPos pos, BlockState state) {
        super(ServusShuttlesBlockEntities.CRAFTING_STATION.get(), pos, state);
        // The front face is kept closed
        sides.lock(RelativeSide.FRONT, SideMode.DISABLED);
    }

    public ItemSlots inputs() {
        return inputs;
    }

    public ItemSlots outputs() {
        return outputs;
    }

    /**
     * Single handler over the inputs and outputs of the whole machine.
     */
    public ResourceHandler<ItemResource> packetInlet() {
        return inlet;
    }

    public SideConfig sideConfig() {
        return sides;
    }

    public Direction facing() {
        return getBlockState().hasProperty(CraftingStationBlock.FACING)
                ? getBlockState().getValue(CraftingStationBlock.FACING)
                : Direction.NORTH;
    }

    public SideMode cycleSide(RelativeSide side) {
        // Syncing sends the new side bytes to clients through getUpdateTag.
        var next = sides.cycle(side);
        syncToClients();

        return next;
    }

    public int workTicks() {
        // Read on each call, so a changed stat value also applies to a craft already under way.
        return ShuttlesStatsManager.INSTANCE.craftingStationTicks();
    }

    public int progress() {
        return progress;
    }

    /**
     * Does the current assignment want this item? False when idle.
     */
    public boolean uses(ItemStack stack) {
        // Matches on the ItemKey of the stack against the keys of the pattern's required map;
        // false once jobLeft reaches zero, even though the job is still set.
        return working() && job.required().containsKey(ItemKey.of(stack));
    }

    /**
     * The instruction in progress. Overwritten by the next assignment.
     */
    private EncodedPattern job;
    /**
     * Crafts still to run; finish lowers it by one. At zero the job stays set until released, so
     * working turns false but pushing faces still hold the outputs back.
     */
    private int jobLeft;
    /**
     * Compared with Objects.equals throughout; only a StepRef owner is written to the save.
     */
    private Object jobOwner;

    public Optional<EncodedPattern> job() {
        return Optional.ofNullable(job);
    }

    public int jobLeft() {
        return job == null ? 0 : jobLeft;
    }

    public boolean working() {
        return job != null && jobLeft > 0;
    }

    public boolean hasOutputs() {
        // Checks all four output slots and stops at the first non-empty one.
        for (int slot = 0; slot < outputs.getSlots(); slot++) {
            if (!outputs.getStackInSlot(slot).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public Object jobOwner() {
        return jobOwner;
    }

    /**
     * Blocked while products sit in the outputs, unless they belong to this owner.
     */
    public boolean blockedFor(Object owner) {
        // For example, with products left from owner A, A can still assign but B cannot; once the
        // job is released, jobOwner is null and non-empty outputs block every owner.
        return hasOutputs() && (jobOwner == null || !Objects.equals(jobOwner, owner));
    }

    /**
     * Stages this as the current job. Re-assigning the same one keeps the progress;
     * anything else resets it. Refused by a station busy or blocked for another owner.
     */
    public boolean assign(EncodedPattern pattern, int crafts, Object owner) {
        // Refused while another owner's job still has crafts left, or while outputs are held for
        // someone else.
        if ((working() && !Objects.equals(jobOwner, owner)) || blockedFor(owner)) {
            return false;
        }

        // Worked out before the fields are overwritten: it is true only for the same owner with an
        // equal pattern, and then banked progress survives.
        var sameJob = job != null && Objects.equals(jobOwner, owner) && job.equals(pattern);
        job = pattern;
        // A negative count clamps to zero, which leaves the job set but not working.
        jobLeft = Math.max(0, crafts);
        jobOwner = owner;

        if (!sameJob) {
            progress = 0;
        }

        syncToClients();

        return true;
    }

    /**
     * Hands a placed job back if this owner holds it.
     */
    public void release(Object owner) {
        // Only the holding owner can clear the job; the outputs are left where they are.
        if (job != null && Objects.equals(jobOwner, owner)) {
            job = null;
            jobLeft = 0;
            jobOwner = null;
            progress = 0;
            syncToClients();
        }
    }

    /**
     * Marks the entity dirty and sends a block update to clients.
     */
    private void syncToClients() {
        setChanged();
        // level is null before the entity is placed, and client levels send no update.
        if (level != null && !level.isClientSide()) {
            var state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Filled only from the JobResult key that getUpdateTag writes, so it is meaningful on the
     * client; saveAdditional never writes that key.
     */
    private ItemStack clientJobResult = ItemStack.EMPTY;
    private int clientJobLeft;

    public ItemStack clientJobResult() {
        return clientJobResult;
    }

    public int clientJobLeft() {
        return clientJobLeft;
    }

    public io.github.velvonor.mc.servus.foundation.production.ProductionProvider production() {
        return new io.github.velvonor.mc.servus.foundation.production.ProductionProvider() {
            @Override
            public List<io.github.velvonor.mc.servus.foundation.production.ProductionRecipe> recipes() {
                // No recipe list is offered; only the active recipe id is reported, and only while
                // working.
                return List.of();
            }

            @Override
            public Optional<net.minecraft.resources.Identifier> active() {
                return CraftingStationBlockEntity.this.working()
                        ? Optional.of(CraftingStationBlockEntity.this.job.recipe()) : Optional.empty();
            }
        };
    }

    /**
     * Resolves the current grid against the pattern. Empty when the grid cannot
     * supply a craft yet or its products would not fit the outputs.
     */
    private Optional<Plan> plan(EncodedPattern pattern) {
        // There is no level to look recipes up in until the entity is placed.
        if (level == null) {
            return Optional.empty();
        }

        var required = pattern.required();
        if (required.isEmpty()) {
            return Optional.empty();
        }

        // keys and counts run parallel to the grid slots, with null marking an empty slot.
        var keys = new ArrayList<ItemKey>();
        var counts = new int[INPUT_SLOTS];
        for (int i = 0; i < INPUT_SLOTS; i++) {
            var stack = inputs.getStackInSlot(i);
            keys.add(stack.isEmpty() ? null : ItemKey.of(stack));
            counts[i] = stack.getCount();
        }

        // An empty result means the grid cannot meet the required amounts, so no plan is made;
        // otherwise take gives a per-slot amount to consume.
        var take = io.github.velvonor.mc.servus.foundation.craft.IngredientGatherer.gather(keys, counts, required);
        if (take.isEmpty()) {
            return Optional.empty();
        }

        var holder = ServusRecipes.crafting(level, pattern.recipe());
        if (holder.isEmpty()) {
            return Optional.empty();
        }

        // The recipe is checked against the pattern's template, not the actual grid, so the grid
        // only has to hold the required item keys.
        var input = CraftingInput.of(3, 3, pattern.template());
        var recipe = holder.get().value();
        if (!recipe.matches(input, level)) {
            return Optional.empty();
        }

        // The result and remainders also come from the template, so they do not depend on which
        // grid slots supply the items.
        var result = recipe.assemble(input);
        var remainders = recipe.getRemainingItems(input);

        if (!fits(result, remainders)) {
            return Optional.empty();
        }

        return Optional.of(new Plan(take.get(), result, remainders));
    }

    private boolean fits(ItemStack result, NonNullList<ItemStack> remainders) {
        // A scratch copy of the outputs, so the trial inserts never touch the real slots.
        var scratch = new ItemSlots(OUTPUT_SLOTS);

        for (int i = 0; i < OUTPUT_SLOTS; i++) {
            scratch.setStackInSlot(i, outputs.getStackInSlot(i).copy());
        }

        // The result goes in first and then each remainder, in the same order finish uses. For
        // example, with three full output slots and room for one item in the fourth, a one-item
        // result fits but a bucket remainder then fails, so fits returns false.
        if (!scratch.insertItem(result.copy(), false).isEmpty()) {
            return false;
        }

        for (var remainder : remainders) {
            if (!remainder.isEmpty() && !scratch.insertItem(remainder.copy(), false).isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Test seam: lets a test bypass the FE draw entirely.
     */
    public void setFreePowerForTests(boolean free) {
        this.freePower = free;
    }

    /**
     * True while a working station had no FE to run this tick.
     */
    public boolean waitingForPower() {
        return waitingForPower;
    }

    /**
     * Advances the current job by one tick. True when the station had a job, a plan
     * and the power to pay for this tick.
     */
    private boolean tick() {
        // Banked progress is lost as soon as the job ends or the grid can no longer supply a
        // craft.
        if (!working() || plan(job).isEmpty()) {
            progress = 0;
            waitingForPower = false;
            return false;
        }

        var paid = payTick();
        // The flag is written only when it flips: paid while waiting clears it, and unpaid while
        // not waiting sets it.
        if (waitingForPower == paid) {
            waitingForPower = !paid;
            setChanged();
        }
        progress = StepPower.advance(progress, paid);
        if (!paid) {
            return false;
        }

        // Reaching the configured work ticks completes one craft and starts the count again from
        // zero.
        if (progress >= workTicks()) {
            progress = 0;
            finish();
        }

        setChanged();

        return true;
    }

    /**
     * Pays this tick's energy from a reachable warehouse controller. False when
     * none can be found or it cannot pay. The controller is cached, re-found every
     * {@link #PAYER_TICKS}, and dropped as soon as it is no longer there.
     */
    private boolean payTick() {
        if (freePower) {
            return true;
        }

        // The per-tick cost is rounded up, so 2.3 FE costs 3; a cost of zero or less runs for
        // free.
        var cost = (long) Math.ceil(ShuttlesStatsManager.INSTANCE.craftingStationFePerTick());
        if (cost <= 0) {
            return true;
        }

        // Only a server level can look up warehouses, so client-side calls never pay.
        if (!(level instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return false;
        }

        // Looks up again when nothing is cached or the countdown expires, taking the controller of
        // the first reachable network.
        if (payer == null || --payerCheck <= 0) {
            payerCheck = PAYER_TICKS;
            payer = io.github.velvonor.mc.servus.shuttles.terminal.TerminalWarehouses
                    .reachable(serverLevel, worldPosition).stream()
                    .findFirst()
                    .flatMap(network -> network.controllerPos())
                    .orElse(null);
        }

        // The cache is cleared when the chunk is unloaded or the block entity is no longer a
        // controller, so the next call searches again right away.
        if (payer == null || !serverLevel.isLoaded(payer)
                || !(serverLevel.getBlockEntity(payer)
                instanceof io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity controller)) {
            payer = null;

            return false;
        }

        return controller.drawEnergy(cost);
    }

    private void finish() {
        // The plan is worked out again instead of being passed on from tick, and nothing happens
        // if the grid no longer supplies a craft.
        var maybe = plan(job);
        if (maybe.isEmpty()) {
            return;
        }

        var plan = maybe.get();

        for (int i = 0; i < INPUT_SLOTS; i++) {
            // Only slots with a positive take amount are drained.
            if (plan.take()[i] > 0) {
                inputs.extractItem(i, plan.take()[i], false);
            }
        }

        // The return value is ignored because fits already checked the same inserts against a
        // copy.
        outputs.insertItem(plan.result(), false);
        // Recipe leftovers land in the same outputs the product did; fits() already
        // guaranteed they all fit
        for (var remainder : plan.remainders()) {
            if (!remainder.isEmpty()) {
                outputs.insertItem(remainder.copy(), false);
            }
        }

        // When this reaches zero, working becomes false but the job stays set.
        jobLeft--;
        syncToClients();
    }

    private void pushOutputs() {
        // The timer counts up even while level is null, then resets only when a pass actually
        // runs.
        if (++pushTimer < PUSH_INTERVAL || level == null) {
            return;
        }

        pushTimer = 0;

        for (var direction : Direction.values()) {
            var mode = sideMode(direction);
            // Faces that neither push nor pull are skipped before any capability lookup.
            if (!mode.pushes() && !mode.pulls()) {
                continue;
            }

            // The neighbour is asked for its handler on the face that touches this block.
            var neighbour = ItemView.of(level.getCapability(
                    Capabilities.Item.BLOCK,
                    worldPosition.relative(direction),
                    direction.getOpposite()));
            if (neighbour == null) {
                continue;
            }

            if (mode.pulls()) {
                // Pulling goes ahead even while a job holds the outputs back.
                pullFrom(neighbour);
            }

            if (!mode.pushes()) {
                continue;
            }

            // Outputs are held back while a job is assigned
            if (job != null) {
                continue;
            }

            for (int i = 0; i < OUTPUT_SLOTS; i++) {
                var stack = outputs.getStackInSlot(i);
                if (stack.isEmpty()) {
                    continue;
                }

                // Each output stack is offered whole as a copy, and the slot is rewritten only if
                // the neighbour took some of it.
                var left = neighbour.insertItem(stack.copy(), false);
                if (left.getCount() != stack.getCount()) {
                    outputs.setStackInSlot(i, left);
                }
            }
        }
    }

    /**
     * Takes what the pattern still needs from a neighbour that will give it.
     */
    private void pullFrom(ItemView neighbour) {
        // Only the first successful transfer happens on each call, so each neighbour gives at most
        // one stack per pass.
        for (int from = 0; from < neighbour.getSlots(); from++) {
            // A simulated extract of up to 64 shows what the slot offers without taking it.
            var offered = neighbour.extractItem(from, 64, true);
            if (offered.isEmpty() || !uses(offered)) {
                continue;
            }

            // For example, if 64 are offered and the inputs would return 44, there is room for 20,
            // and exactly 20 are taken for real.
            int room = offered.getCount() - inputs.insertItem(offered, true).getCount();
            if (room <= 0) {
                continue;
            }

            var taken = neighbour.extractItem(from, room, false);
            if (!taken.isEmpty()) {
                inputs.insertItem(taken, false);
                return;
            }
        }
    }

    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            CraftingStationBlockEntity station
    ) {
        // Every OWNER_CHECK_TICKS ticks the station checks whether its job's owner still runs it.
        if (++station.ownerCheck >= OWNER_CHECK_TICKS) {
            station.ownerCheck = 0;
            station.dropOrphanedJob((ServerLevel) level);
        }

        // Whether this tick was paid for decides the LIT state.
        var total = station.tick();
        station.pushOutputs();

        var next = state;
        if (next.hasProperty(CraftingStationBlock.LIT) && next.getValue(CraftingStationBlock.LIT).booleanValue() != total) {
            next = next.setValue(CraftingStationBlock.LIT, total);
        }
        next = station.withOnlineLamp((ServerLevel) level, next);

        // The block is written only when one of the properties actually changed.
        if (next != state) {
            level.setBlock(pos, next, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Releases a step's job once the CPU reports it no longer runs that step.
     */
    private void dropOrphanedJob(net.minecraft.server.level.ServerLevel serverLevel) {
        // An unknown answer counts as still running, so only an explicit false from runsStep
        // releases the job.
        if ((job != null) && (jobOwner instanceof io.github.velvonor.mc.servus.shuttles.order.StepRef step)
                && !io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders.runsStep(serverLevel, step).orElse(true)) {
            release(step);
        }
    }

    public void dropContents(Level level, BlockPos pos) {
        // Both slot groups are dropped at the given position.
        inputs.dropAll(level, pos);
        outputs.dropAll(level, pos);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new CraftingStationMenu(containerId, playerInventory, this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        // Every field is collected into one compound and passed to output.store in a single call.
        var items = new CompoundTag();
        var registries = ValueIo.registries(this);
        items.put("Inputs", inputs.serializeNBT(registries));
        items.put("Outputs", outputs.serializeNBT(registries));
        items.putByteArray("Sides", sides.toBytes());

        // Only jobs owned by a StepRef are written, so a job with any other owner is gone after a
        // reload.
        if (job != null && jobOwner instanceof io.github.velvonor.mc.servus.shuttles.order.StepRef step) {
            var saved = new CompoundTag();
            var pattern =
                    EncodedPattern.CODEC.encodeStart(registries.createSerializationContext(
                            net.minecraft.nbt.NbtOps.INSTANCE), job);
            // If encoding fails, the Pattern key is left out and loading then skips the job.
            pattern.result().ifPresent(tag -> saved.put("Pattern", tag));
            saved.putInt("Crafts", jobLeft);
            saved.putInt("Progress", progress);
            saved.put("Owner", step.save());

            items.put("Job", saved);
        }

        output.store(items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        var items = ValueIo.whole(input);
        var registries = input.lookup();
        if (items.contains("Inputs")) {
            inputs.deserializeNBT(registries, items.getCompoundOrEmpty("Inputs"));
        }
        if (items.contains("Outputs")) {
            outputs.deserializeNBT(registries, items.getCompoundOrEmpty("Outputs"));
        }
        // This key comes only from update tags; an empty compound means no job result is shown.
        if (items.contains("JobResult")) {
            var tag = items.getCompoundOrEmpty("JobResult");
            clientJobResult = tag.isEmpty() ? ItemStack.EMPTY : ValueIo.parseStack(registries, tag);
            clientJobLeft = input.getIntOr("JobLeft", 0);
        }
        if (items.contains("Sides")) {
            // A missing byte array falls back to an empty one.
            sides.fromBytes(items.getByteArray("Sides").orElse(new byte[0]));
        }
        if (items.contains("Job")) {
            var saved = items.getCompoundOrEmpty("Job");
            var pattern =
                    EncodedPattern.CODEC.parse(
                            registries.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE),
                            saved.get("Pattern")).result();
            var owner = io.github.velvonor.mc.servus.shuttles.order.StepRef.load(saved.getCompoundOrEmpty("Owner"));
            // The job is restored only if both the pattern and the owner parse; otherwise the job
            // fields stay as they were.
            if (pattern.isPresent() && owner.isPresent()) {
                job = pattern.get();
                jobLeft = saved.getIntOr("Crafts", 0);
                progress = saved.getIntOr("Progress", 0);
                jobOwner = owner.get();
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = super.getUpdateTag(registries);
        // The result is sent only while crafts remain, so a finished job shows an empty stack.
        var shown = working() ? job.result() : ItemStack.EMPTY;
        tag.put("JobResult", shown.isEmpty() ? new CompoundTag() : ValueIo.saveStack(registries, shown));
        // jobLeft() gives 0 when there is no job.
        tag.putInt("JobLeft", jobLeft());
        tag.putByteArray("Sides", sides.toBytes());

        return tag;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);

        // Inputs and outputs are dropped into the world when the block is removed.
        if (level != null) {
            dropContents(level, pos);
        }
    }
}
