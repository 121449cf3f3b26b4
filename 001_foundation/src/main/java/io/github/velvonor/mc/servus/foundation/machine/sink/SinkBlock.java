/*
 * Implements an eight-part sink multiblock whose part 0 holds the controlling block entity. A
 * wrench hit (onWrench → tryForm) looks for a candidate anchor whose eight positions are all
 * unformed sinks of one stone, then rewrites their states with FORMED, FACING and PART. Every part
 * finds the controller by subtracting its own layout offset (controllerPos, controller), and fluid
 * use, menu opening, chimney recounts and smoke all go through that controller. Removing any
 * formed part resets the matching remaining parts through affectNeighborsAfterRemoval →
 * unformRest, and the controller dissolves first.
 */
package io.github.velvonor.mc.servus.foundation.machine.sink;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.foundation.machine.menu.SinkMenu;
import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

import org.jspecify.annotations.Nullable;

/**
 * 下水槽: 8ブロックのマルチブロック。part 0 がコントローラー(ブロックエンティティで中身を持つ)。
 * 座標の純粋計算は [SinkLayout]。
 */
public class SinkBlock extends BaseEntityBlock implements Wrenchable {

    /**
     * simpleCodec builds the codec from the Properties constructor, so the block carries no extra
     * serialized fields.
     */
    public static final MapCodec<SinkBlock> CODEC = simpleCodec(SinkBlock::new);

    /** 組み上がり済みの部品。 */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /** マルチブロックの正面向き。 */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** 部品番号(0=コントローラー)。 */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);
    /** 稼働中(煙の演出に使う)。 */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public SinkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed sink is an unformed part 0 facing north; forming later overwrites
        // FACING and PART on every part.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FORMED, false)
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0)
                .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED, FACING, PART, ACTIVE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SinkBlockEntity(pos, state);
    }

    /** 組み上がった下水槽の部品か。 */
    public static boolean isFormed(BlockState state) {
        // The block check comes first because getValue throws for a state that lacks the FORMED
        // property.
        return state.getBlock() instanceof SinkBlock && state.getValue(FORMED);
    }

    // ── 座標 ─ 純粋計算は [SinkLayout] ──

    /** 部品からコントローラーのブロックエンティティを引く。未組み上げ・未ロード・不整合なら null。 */
    public static SinkBlockEntity controller(BlockGetter level, BlockPos pos, BlockState state) {
        // The controller position is derived from this part's own FACING and PART, so a corrupt
        // part index leads to a wrong position, which the checks below reject.
        if (!isFormed(state)) return null;
        BlockPos rootPos = controllerPos(pos, state);
        // Only a real Level is checked for loading, so an unloaded chunk is not pulled in; other
        // BlockGetters are read directly.
        if (level instanceof Level world && !world.isLoaded(rootPos)) return null;
        BlockState rootState = level.getBlockState(rootPos);
        // The root must itself be a formed part 0 facing the same way, otherwise this part belongs
        // to no intact sink.
        if (!isFormed(rootState) || rootState.getValue(PART) != 0 || rootState.getValue(FACING) != state.getValue(FACING)) {
            return null;
        }
        return level.getBlockEntity(rootPos) instanceof SinkBlockEntity sink ? sink : null;
    }

    /** コントローラー位置と向きから part の絶対座標を求める。 */
    public static BlockPos partPos(BlockPos controller, Direction facing, int part) {
        // The step X/Z of the facing rotate the layout offset, so one layout table serves all four
        // horizontal directions.
        SinkLayout.Vec v = SinkLayout.offset(part, facing.getStepX(), facing.getStepZ());
        return controller.offset(v.x(), v.y(), v.z());
    }

    public static BlockPos controllerPos(BlockPos pos, BlockState state) {
        // partPos from ZERO yields the bare offset vector; for example, if part 3 lies at offset v
        // from the controller, pos minus v lands on the controller.
        return pos.subtract(partPos(BlockPos.ZERO, state.getValue(FACING), state.getValue(PART)));
    }

    // ── 組み上げ判定 ─ 候補位置は [SinkLayout.candidates]、全部品の石材が揃っていること ──

    /** 組み上げを試みる。成功なら null、失敗なら理由の文言。 */
    @Nullable
    public Component tryForm(Level level, BlockPos pos, Direction front) {
        // A top or bottom face has zero X/Z steps, which would give the layout no orientation.
        if (front.getAxis() == Direction.Axis.Y) {
            return Component.translatable("message.servus_foundation.sink.side_face"); // 上下の面からは向きが決まらない
        }
        // Only the first candidate with mixed stones is kept, so the refusal names that
        // candidate's stones.
        List<String> firstMixed = null;
        for (SinkLayout.Vec anchor : SinkLayout.candidates(
                pos.getX(), pos.getY(), pos.getZ(), front.getStepX(), front.getStepZ())) {
            BlockPos candidateRoot = new BlockPos(anchor.x(), anchor.y(), anchor.z());
            // A candidate is skipped if any of its eight positions is not this block or is already
            // part of another sink.
            if (!allUnformed(level, candidateRoot, front)) continue;
            List<String> stones = SinkStones.distinct(stonesOf(level, candidateRoot, front));
            // A single distinct stone id means all eight parts match, and the first such candidate
            // in iteration order wins.
            if (stones.size() == 1) {
                form(level, candidateRoot, front);
                return null;
            }
            if (firstMixed == null) firstMixed = stones;
        }
        // No candidate passed allUnformed, so the eight casings are not in place around the
        // clicked block.
        if (firstMixed == null) {
            return Component.translatable("message.servus_foundation.sink.incomplete");
        }
        return Component.translatable("message.servus_foundation.sink.mixed_stone", stoneNames(firstMixed));
    }

    private static List<String> stonesOf(Level level, BlockPos root, Direction front) {
        List<String> stones = new ArrayList<>();
        for (int p = 0; p < 8; p++) {
            // ブロックエンティティが無ければ既定の石とみなす
            Identifier id = level.getBlockEntity(partPos(root, front, p)) instanceof SinkBlockEntity sink
                    ? sink.materialSlot().material()
                    : MaterialKind.STONE.defaultBlock();
            // Ids are compared as strings, and stoneNames parses them back into Identifiers to get
            // display names.
            stones.add(id.toString());
        }
        return stones;
    }

    private static Component stoneNames(List<String> stoneIds) {
        MutableComponent full = Component.empty();
        for (int i = 0; i < stoneIds.size(); i++) {
            // Names are joined with ", " in the order the distinct list gives them.
            if (i > 0) full.append(", ");
            full.append(Material.block(Identifier.parse(stoneIds.get(i)), MaterialKind.STONE).getName());
        }
        return full;
    }

    private boolean allUnformed(Level level, BlockPos root, Direction front) {
        for (int p = 0; p < 8; p++) {
            BlockState policy = level.getBlockState(partPos(root, front, p));
            // is(this) matches this exact block instance, so a different block at any of the eight
            // positions rejects the candidate.
            if (!policy.is(this) || policy.getValue(FORMED)) {
                return false;
            }
        }
        return true;
    }

    private void form(Level level, BlockPos root, Direction front) {
        for (int p = 0; p < 8; p++) {
            BlockState part = this.defaultBlockState()
                    .setValue(FORMED, true)
                    .setValue(FACING, front)
                    .setValue(PART, p);
            // UPDATE_ALL sends each new state to clients and neighbours as it is set.
            level.setBlock(partPos(root, front, p), part, Block.UPDATE_ALL);
        }
        // 組み上がりで公開するcapabilityが変わるので無効化する
        for (int p = 0; p < 8; p++) {
            // Invalidation runs only after all eight states are written, so a capability lookup
            // sees the finished formed structure.
            level.invalidateCapabilities(partPos(root, front, p));
        }
        // Part 0 is the root, so the block entity read here is the controller.
        if (level.getBlockEntity(root) instanceof SinkBlockEntity sink) {
            sink.recountChimney(); // 既設の煙突を数える
        }
        level.playSound(null, root, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.8f);
    }

    // ── 破壊 ── どの部品が壊れても残りの部品を未組み上げに戻す

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // isFormed reads the removed (old) state, so only the loss of a formed part dissolves the
        // rest.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        if (isFormed(state)) {
            unformRest(level, pos, state);
        }
    }

    private void unformRest(Level level, BlockPos brokenPos, BlockState brokenState) {
        Direction front = brokenState.getValue(FACING);
        int dissolvedPart = brokenState.getValue(PART);
        // The root is computed from the broken part's own FACING and PART, because that block is
        // already gone.
        BlockPos root = controllerPos(brokenPos, brokenState);
        for (int p = 0; p < 8; p++) {
            if (p == dissolvedPart) continue; // 壊れた部品自身は飛ばす
            BlockPos at = partPos(root, front, p);
            BlockState other = level.getBlockState(at);
            // Only positions that still hold the matching part of this same sink are reset, which
            // leaves any neighbouring sink untouched.
            if (isFormed(other) && other.getValue(FACING) == front && other.getValue(PART) == p) {
                // コントローラーは解体処理を行う
                if (p == 0 && level.getBlockEntity(at) instanceof SinkBlockEntity sink) {
                    sink.dissolve();
                }
                // The default state clears FORMED and ACTIVE and returns PART to 0 and FACING to
                // north.
                level.setBlock(at, this.defaultBlockState(), Block.UPDATE_ALL);
                level.invalidateCapabilities(at);
            }
        }
    }

    // ── ピストン ── 組み上がり中は動かさない。未組み上げなら既定の挙動

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return state.getValue(FORMED) ? PushReaction.BLOCK : null;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // tick runs heartbeat on any position whose block entity is a sink.
        if (level.getBlockEntity(pos) instanceof SinkBlockEntity sink) {
            // コントローラーの心拍
            sink.heartbeat();
        } else if (state.getValue(ACTIVE)) {
            // ブロックエンティティが無ければ稼働表示を下ろす
            level.setBlock(pos, state.setValue(ACTIVE, false), Block.UPDATE_CLIENTS);
        }
    }

    /** 上段の部品の上が変わったら煙突の高さを数え直す。 */
    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction directionToNeighbour,
            BlockPos neighbourPos,
            BlockState neighbourState,
            RandomSource random
    ) {
        // Only a change above a top-row part on the server can alter chimney height; lower
        // neighbours and client updates are ignored.
        if (directionToNeighbour == Direction.UP
                && !level.isClientSide()
                && isFormed(state)
                && SinkLayout.isTop(state.getValue(PART))) {
            SinkBlockEntity controller = controller(level, pos, state);
            if (controller != null) controller.recountChimney();
        }
        // The state itself is returned unchanged; this override exists only for the recount side
        // effect.
        return super.updateShape(state, level, ticks, pos, directionToNeighbour, neighbourPos, neighbourState, random);
    }

    // ── 対話 ──

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult
    ) {
        // Returning PASS lets the carrot's own item use run instead of the block's.
        if (stack.getItem() instanceof ConfigurationCarrotItem) return InteractionResult.PASS; // 設定用アイテムは自身の処理へ譲る
        if (!state.getValue(FORMED)) {
            // An empty hand falls through to useWithoutItem, which shows the casing hint; held
            // items keep normal use, such as placing another casing.
            return stack.isEmpty() ? InteractionResult.TRY_WITH_EMPTY_HAND : InteractionResult.PASS;
        }
        // 煙突ブロックはそのまま設置させる
        if (stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof ChimneyBlock) {
            return InteractionResult.PASS;
        }
        // 流体容器ならコントローラーのタンクと出し入れする
        SinkBlockEntity sink = controller(level, pos, state);
        // The clicked part's position is passed, but the tank is the controller's, so filling or
        // draining works from any part.
        if (sink != null && Transfer.isFluidContainer(stack)
                && FluidUtil.interactWithFluidHandler(player, hand, pos, sink.fluidInput(), null)) {
            return InteractionResult.SUCCESS;
        }
        // Items that neither carry nor take fluid fall through to useWithoutItem, which opens the
        // menu.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client reports success at once; the menu is opened by the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        SinkBlockEntity sink = controller(level, pos, state);
        if (sink != null) {
            // writeOpening serialises the opening data for the client-side menu from this
            // controller.
            player.openMenu(sink, (Consumer<RegistryFriendlyByteBuf>) buf -> SinkMenu.writeOpening(buf, sink));
        } else if (!state.getValue(FORMED)) {
            player.sendOverlayMessage(Component.translatable("message.servus_foundation.sink.casing"));
        }
        // A formed part without a reachable controller consumes the click silently.
        return InteractionResult.CONSUME;
    }

    // ── レンチ ── シフトで撤去、それ以外は組み上げを試みる

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        // A null player (a non-player use) counts as not sneaking.
        boolean sneak = player != null && player.isShiftKeyDown();
        // This check runs before the client check so both sides return the same result.
        if (!sneak && state.getValue(FORMED)) {
            return InteractionResult.PASS; // 組み上がり済みなら何もしない
        }
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (sneak) {
            // 素材を刻んだアイテムを落として撤去する
            ItemStack resource = Material.stamp(new ItemStack(this), level.getBlockEntity(pos));
            Block.popResource(level, pos, resource);
            // Removing a formed part triggers affectNeighborsAfterRemoval, which unforms the
            // remaining parts.
            level.removeBlock(pos, false);
            return InteractionResult.SUCCESS;
        }
        // On success tryForm has already formed the sink; only a refusal is shown to the player.
        Component refusal = tryForm(level, pos, context.getClickedFace());
        if (refusal != null && player != null) {
            player.sendOverlayMessage(refusal);
        }
        return InteractionResult.SUCCESS;
    }

    // ── 排気演出 ── 稼働中のコントローラーだけ、煙突の上から煙を出す

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only the active controller emits smoke, so other parts add no particles.
        if (!isFormed(state) || state.getValue(PART) != 0 || !state.getValue(ACTIVE)) return;
        if (!(level.getBlockEntity(pos) instanceof SinkBlockEntity sink)) return;
        Direction front = state.getValue(FACING);
        // Chimney height comes from the controller's last recount, which forming and updateShape
        // trigger.
        int chimney = sink.chimneyHeight();
        java.util.List<Integer> top = SinkLayout.topParts();
        // 数えた煙突の列の上から。煙突が無ければ上段の部品からランダムに選ぶ
        int col = chimney > 0 && sink.chimneyColumn() >= 0
                ? sink.chimneyColumn() : top.get(random.nextInt(top.size()));
        // The smoke origin is the chosen part raised by the chimney height; with height 3 it sits
        // three blocks above that top part.
        BlockPos smoke = partPos(pos, front, col).above(chimney);
        int rate = chimney > 0 ? 1 + random.nextInt(2) : 1; // 煙突があれば1-2個、無ければ半分の確率で1個
        // The column is picked before this roll, so random draws happen even when the particle is
        // skipped.
        if (chimney == 0 && random.nextFloat() >= 0.5f) return;
        for (int i = 0; i < rate; i++) {
            // Each particle starts up to 0.25 off the block centre horizontally and 1.0 to 1.3
            // above, rising at 0.07 per tick.
            level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
                    smoke.getX() + .5 + random.nextDouble() / 4.0 * (random.nextBoolean() ? 1 : -1),
                    smoke.getY() + 1.0 + random.nextDouble() * 0.3,
                    smoke.getZ() + .5 + random.nextDouble() / 4.0 * (random.nextBoolean() ? 1 : -1),
                    0, 0.07, 0);
        }
    }
}
