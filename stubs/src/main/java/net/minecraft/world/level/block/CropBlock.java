// Stand-in for Minecraft's CropBlock: only what Servus calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final int MAX_AGE = 7;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    protected IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return MAX_AGE; }
    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }
    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    // A ripe crop drops the produce named after the crop ("wheat", "beetroots" -> "beetroot") when that is
    // another item, and its seed (carrots and potatoes are their own) once plus three tries at 4/7 for one more.
    public List<ItemStack> ripeDrops(ItemStack seed, RandomSource random) {
        String id = BuiltInRegistries.BLOCK.getKey(this).getPath();
        Identifier produceId = Identifier.withDefaultNamespace(id.endsWith("s") ? id.substring(0, id.length() - 1) : id);
        Item produce = BuiltInRegistries.ITEM.containsKey(produceId) ? BuiltInRegistries.ITEM.getValue(produceId) : null;
        for (int i = 0; i < 3; i++) if (random.nextFloat() < 4f / 7f) seed.grow(1);
        return produce == null || seed.is(produce) ? List.of(seed) : List.of(new ItemStack(produce), seed);
    }
}
