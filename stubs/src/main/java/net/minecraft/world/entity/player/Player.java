// Stand-in for Minecraft's Player: only what Servus calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private Abilities abilities;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private float exhaustion;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.id());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public abstract GameType gameMode();

    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    // Built on first use from the game mode, which subclasses answer.
    public Abilities getAbilities() {
        // Worked out once and cached, so a later game mode change does not update it, unlike
        // vanilla. Spectators also do not start flying here.
        if (abilities == null) {
            abilities = new Abilities();
            GameType mode = gameMode();
            abilities.instabuild = mode == GameType.CREATIVE;
            abilities.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
            abilities.mayfly = abilities.invulnerable;
            abilities.mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        }
        return abilities;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(inventory.slotFor(slot));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(inventory.slotFor(slot), stack);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public double blockInteractionRange() {
        // Fixed at 4.5; vanilla reads an attribute, which creative mode raises to 5.
        return 4.5;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Ignores the position, face and stack; vanilla also lets adventure players use an item
        // allowed on that block.
        return getAbilities().mayBuild;
    }

    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        // Never counts the held tool; vanilla also accepts a tool suited to the block.
        return !state.requiresCorrectToolForDrops();
    }

    public void causeFoodExhaustion(float amount) {
        if (!getAbilities().invulnerable) exhaustion += amount;
    }

    public void sendOverlayMessage(Component message) {
    }

    public OptionalInt openMenu(MenuProvider provider) {
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider);
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    public ItemEntity drop(ItemStack stack, boolean traceItem) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }
}
