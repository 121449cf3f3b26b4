package io.github.velvonor.mc.servus.foundation.adapter;

import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.production.ProductionProvider;
import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.foundation.production.SingleInputRecipes;
import io.github.velvonor.mc.servus.foundation.production.UpkeepHolder;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * The machine adapter's block entity. It faces a machine whose profile names the recipe
 * type and the role of each side: {@link #production()} exposes the machine's recipes and
 * the active one, {@link #upkeep()} the upkeep item, level and stock, and
 * {@link #itemHandler()} forwards inserted items into the machine's sides. It also holds
 * a material slot.
 */
public class MachineAdapterBlockEntity extends BlockEntity implements MaterialHolder, MenuProvider {
    private final MaterialSlot materialSlot = new MaterialSlot(this);

    /** Ticks after which an unfilled upkeep request is forgotten. */
    public static final int REQUEST_TIMEOUT = 1200;
    /** The bounds of the upkeep level. */
    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 64;
    /** The fallback recipe time when a recipe isn't a cooking recipe. */
    private static final int DEFAULT_TICKS = 200;

    private ItemStack upkeepItem = ItemStack.EMPTY;
    /**
     * Starts at 16, matching MachineProfile.DEFAULT_LEVEL and the load fallback, until profile
     * defaults or the player change it.
     */
    private int upkeepLevel = 16;
    /**
     * Once true, profile defaults are never applied again. Player edits and applyDefaults both set
     * it, and it is saved.
     */
    private boolean upkeepSet;
    /**
     * expected is the amount still asked for, and deadline is the game tick after which the
     * request lapses.
     */
    private int expected;
    private long deadline;

    private final SingleInputRecipes recipes = new SingleInputRecipes();
    private final AdapterItemHandler handler = new AdapterItemHandler(this);

    private final UpkeepHolder upkeep = new UpkeepHolder() {
        @Override
        public ItemStack upkeepItem() {
            return MachineAdapterBlockEntity.this.upkeepItem();
        }

        @Override
        public int upkeepLevel() {
            return MachineAdapterBlockEntity.this.upkeepLevel();
        }

        @Override
        public int upkeepCount() {
            return MachineAdapterBlockEntity.this.upkeepCount();
        }

        @Override
        public void upkeepRequested(int amount, long until) {
            // Replaces any earlier request rather than adding to it.
            MachineAdapterBlockEntity.this.expected = amount;
            MachineAdapterBlockEntity.this.deadline = until;
        }
    };

    private final ProductionProvider production = new ProductionProvider() {
        @Override
        public List<ProductionRecipe> recipes() {
            return MachineAdapterBlockEntity.this.recipes();
        }

        @Override
        public Optional<Identifier> active() {
            return MachineAdapterBlockEntity.this.active();
        }
    };

    public MachineAdapterBlockEntity(BlockPos pos, BlockState state) {
        super(AdapterContent.BLOCK_ENTITY.get(), pos, state);
    }

    /** The item handler that forwards into the machine's sides. */
    public ResourceHandler<ItemResource> itemHandler() {
        return handler;
    }

    /** The machine's recipes and the currently active one. */
    public ProductionProvider production() {
        return production;
    }

    /** The upkeep item, level and stock, and the sink for upkeep requests. */
    public UpkeepHolder upkeep() {
        return upkeep;
    }

    /** The direction the adapter faces, toward its machine. */
    public Direction facing() {
        return getBlockState().getValue(MachineAdapterBlock.FACING);
    }

    /** The position of the machine the adapter faces. */
    public BlockPos machinePos() {
        return worldPosition.relative(facing());
    }

    /** The machine's current state; null while there is no level. */
    public BlockState machineState() {
        // Null before the block entity has a level. profile and machineName rely on this to return
        // empty.
        return level == null ? null : level.getBlockState(machinePos());
    }

    /** The profile matching the machine's current state, if any. */
    public java.util.Optional<MachineProfile> profile() {
        var state = machineState();
        return state == null ? java.util.Optional.empty() : MachineProfiles.INSTANCE.forState(state);
    }

    /** The machine's block name for the screen, empty when there is no machine. */
    public Component machineName() {
        var state = machineState();
        return state == null || state.isAir() ? Component.empty() : state.getBlock().getName();
    }

    /**
     * The machine's facing as a {@link Side}, taken from its horizontal or full facing
     * property, or north when it has neither, so the profile's relative sides resolve.
     */
    private Side machineFacing(BlockState state) {
        Direction direction = Direction.NORTH;
        // Horizontal facing is checked first. A state with neither property counts as facing
        // north.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            direction = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        } else if (state.hasProperty(BlockStateProperties.FACING)) {
            direction = state.getValue(BlockStateProperties.FACING);
        }
        return Conversions.toSide(direction);
    }

    /** The machine's item view on the first side with the given role, or null without a level, profile or such side. */
    ItemView machineHandler(MachineProfile.Role role) {
        if (level == null) {
            return null;
        }
        Optional<MachineProfile> profile = profile();
        if (profile.isEmpty()) {
            return null;
        }
        // machineState() cannot be null here because the level was checked above.
        var side = ProfileSides.firstOf(profile.get(), role, machineFacing(machineState()));
        return side
                .map(value -> ItemView.of(
                        level.getCapability(Capabilities.Item.BLOCK, machinePos(), Conversions.toDirection(value))))
                .orElse(null);
    }

    private List<ProductionRecipe> recipes() {
        // Only the server can list recipes. The client always gets an empty list, so active() is
        // empty there too.
        if (level instanceof ServerLevel server) {
            Optional<MachineProfile> profile = profile();
            if (profile.isEmpty()) {
                return List.of();
            }
            // Cooking recipes use their cooking time. Any other recipe counts as 200 ticks.
            return recipes.list(server, SingleInputRecipes.type(profile.get().recipeType()), recipe ->
                    recipe instanceof AbstractCookingRecipe cooking ? cooking.cookingTime() : DEFAULT_TICKS);
        }
        return List.of();
    }

    private Optional<Identifier> active() {
        ItemView ingredients = machineHandler(MachineProfile.Role.INGREDIENTS);
        if (ingredients == null) {
            return Optional.empty();
        }
        // Slot order decides: the first non-empty slot whose item matches a recipe's first input
        // picks the active recipe.
        for (int slot = 0; slot < ingredients.getSlots(); slot++) {
            ItemStack stack = ingredients.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            for (ProductionRecipe recipe : recipes()) {
                // Compares item and components only, not count.
                if (ItemStack.isSameItemSameComponents(recipe.inputs().get(0), stack)) {
                    return Optional.of(recipe.id());
                }
            }
        }
        return Optional.empty();
    }

    public ItemStack upkeepItem() {
        // This getter can change state on the server, applying profile defaults and calling
        // setChanged on first read.
        applyDefaultsOnServer();
        return upkeepItem;
    }

    public int upkeepLevel() {
        applyDefaultsOnServer();
        return upkeepLevel;
    }

    /** The upkeep item's stock on the machine's UPKEEP side, 0 until an item is set. */
    public int upkeepCount() {
        ItemView upkeep = machineHandler(MachineProfile.Role.UPKEEP);
        // Reads the field directly and does not apply defaults. Stock stays 0 until defaults are
        // applied elsewhere.
        if (upkeep == null || upkeepItem.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int slot = 0; slot < upkeep.getSlots(); slot++) {
            ItemStack stack = upkeep.getStackInSlot(slot);
            // Stacks of the same item with different components are not counted.
            if (ItemStack.isSameItemSameComponents(stack, upkeepItem)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** The outstanding upkeep request, reset once its deadline has passed. */
    public int expected() {
        // Expiry is checked lazily on read, and the deadline tick itself is still valid. Requested
        // at tick 1000, the deadline is 2200, and the request is cleared at 2201.
        if (expected > 0 && level != null && level.getGameTime() > deadline) {
            expected = 0;
        }
        return expected;
    }

    /** Records an upkeep request that expires after {@link #REQUEST_TIMEOUT} ticks. */
    void expect(int amount) {
        // Without a level the deadline is 0.
        upkeep.upkeepRequested(amount, level == null ? 0 : level.getGameTime() + REQUEST_TIMEOUT);
    }

    public void setUpkeepItem(ItemStack stack) {
        // Keeps a count-1 copy, so later changes to the caller's stack don't reach the filter.
        this.upkeepItem = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        // Marks the upkeep as set even when clearing it, so profile defaults won't overwrite the
        // player's choice.
        this.upkeepSet = true;
        // A new item drops any outstanding request for the old one.
        this.expected = 0;
        setChanged();
    }

    public void setUpkeepLevel(int level) {
        // Clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
        this.upkeepLevel = clampLevel(level);
        this.upkeepSet = true;
        setChanged();
    }

    /**
     * Inserts the upkeep item into the machine's UPKEEP side, but only a stack of the set
     * upkeep item and no more than {@link #expected()} still asks for.
     */
    ItemStack receiveUpkeep(ItemStack stack, boolean simulate) {
        // expected() runs first so an expired request is cleared before anything is accepted.
        if (expected() <= 0 || upkeepItem.isEmpty() || !ItemStack.isSameItemSameComponents(stack, upkeepItem)) {
            return stack;
        }
        ItemView upkeep = machineHandler(MachineProfile.Role.UPKEEP);
        if (upkeep == null) {
            return stack;
        }
        // With a stack of 64 and 10 expected, 10 are offered. If the machine takes 7, expected
        // drops to 3 and a stack of 57 is returned.
        int offered = Math.min(stack.getCount(), expected);
        ItemStack left = upkeep.insertItemStacked(stack.copyWithCount(offered), simulate);
        int taken = offered - left.getCount();
        // Simulation leaves the outstanding request untouched.
        if (!simulate) {
            expected -= taken;
        }
        // The remainder includes the part that was never offered.
        return stack.copyWithCount(stack.getCount() - taken);
    }

    /** Applies the profile's upkeep defaults once, until the upkeep has been set, on the server only. */
    private void applyDefaultsOnServer() {
        // The client never applies defaults. It receives the server's values through update
        // packets.
        if (upkeepSet || level == null || level.isClientSide()) {
            return;
        }
        profile().ifPresent(this::applyDefaults);
    }

    private void applyDefaults(MachineProfile profile) {
        if (upkeepSet) {
            return;
        }
        // An empty or unparsable id leaves no upkeep item.
        Identifier id = Identifier.tryParse(profile.upkeepItem());
        this.upkeepItem = id == null || profile.upkeepItem().isEmpty()
                ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(id));
        // Profile levels are clamped the same way as player input.
        this.upkeepLevel = clampLevel(profile.upkeepLevel());
        // Defaults are applied only once. Later profile changes won't reapply them.
        this.upkeepSet = true;
        setChanged();
    }

    private static int clampLevel(int level) {
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        materialSlot.save(output);
        // An empty item is not written. Loading then falls back to EMPTY.
        if (!upkeepItem.isEmpty()) {
            output.store("upkeep", ItemStack.CODEC, upkeepItem);
        }
        // expected and deadline are not saved, so an outstanding request is gone after a reload.
        output.putInt("level", upkeepLevel);
        output.putBoolean("set", upkeepSet);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        materialSlot.load(input);
        upkeepItem = input.read("upkeep", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // The fallback of 16 matches the field's initial value.
        upkeepLevel = input.getIntOr("level", 16);
        // Without the flag, profile defaults are applied again on the next server read.
        upkeepSet = input.getBooleanOr("set", false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full saved data, so the client sees the upkeep item and level
        // the screen shows.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // On the server every change also resends the block update, keeping the client copy
        // current. Calls on the client send nothing.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.servus_foundation.machine_adapter");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new AdapterMenu(containerId, inventory, this);
    }

    @Override
    public MaterialSlot materialSlot() {
        return materialSlot;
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

    @Override
    public ModelData getModelData() {
        return materialSlot.modelData();
    }
}
