/*
 * Makes a field rail whose placement, removal and scheduled ticks report to FieldHeads, and which
 * turns one axe scrape into a change for the whole connected field. On the server a scrape first
 * looks for the field head serving the clicked rail. With a head, the head's rails and stage are
 * used and the head receives the new stage. Without one, the field is gathered from the clicked
 * rail and each rail's block entity is set directly. A field that is too large or an axe that is
 * too worn stops the scrape before any stage changes or durability is spent.
 */
package io.github.velvonor.mc.servus.shuttles.field;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.ItemAbilities;

/** A rail that belongs to a field; scraping it with an axe lowers the whole field's corrosion stage by one. */
public class FarmRailBlock extends RailBlock {

    /**
     * Built from the properties constructor and returned by codec(), so the block type can be
     * serialized like other blocks.
     */
    public static final MapCodec<FarmRailBlock> CODEC = simpleCodec(FarmRailBlock::new);

    public FarmRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A same-block state swap is not a new rail, so only real placements on the server notify
        // the field heads.
        if (level.isClientSide() || oldState.is(state.getBlock())) {
            return;
        }
        FieldHeads.railChanged(level, pos);
    }

    // Scraping with an axe moves every rail of the field one stage younger, at a durability cost per rail.
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Items without the scrape ability keep the plain rail behaviour.
        if (!stack.canPerformAction(ItemAbilities.AXE_SCRAPE)) {
            return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }
        // Without a rail block entity there is no stage to read, so the click passes on to the
        // empty-hand interaction.
        if (!(level.getBlockEntity(pos) instanceof RailBlockEntity clicked)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client can only see the clicked rail's own stage, while the server decides with the
        // field's stage, which may come from the head.
        if (level.isClientSide()) {
            // Only a rail that is corroded at all takes the scrape.
            return clicked.corrosion() > 0 ? InteractionResult.SUCCESS : InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        Optional<FieldHeadBlockEntity> head = FieldHeads.servingAt(level, pos);
        Collection<BlockPos> rails;
        int stage;
        // A head's stage wins over the clicked rail's. For example, a head at stage 3 scrapes to 2
        // even when the clicked rail shows 1.
        if (head.isPresent()) {
            rails = head.get().rails();
            stage = head.get().corrosion();
        } else {
            FieldGraph.Result<BlockPos> field = FieldHeads.field(level, pos);
            // CONSUME ends the click with only the message, so nothing changes and the axe takes
            // no damage.
            if (field.tooLarge()) {
                player.sendOverlayMessage(Component.translatable("message.servus_shuttles.farm_rail.too_large"));
                return InteractionResult.CONSUME;
            }
            rails = field.members();
            stage = clicked.corrosion();
        }
        if (stage <= 0) { // loose (-1) or copper rails have nothing to scrape
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        int count = rails.size();
        // For example, 12 rails at 2 damage each cost 24 durability, so an axe with only 20 left
        // is refused and the message shows 12 and 24.
        int damage = FieldCorrosion.axeDamage(count, ShuttlesStatsManager.INSTANCE.axeDamagePerRail());
        // Only a damageable axe can be too worn for the whole field.
        if (!FieldCorrosion.axeCanScrape(stack.isDamageableItem(), stack.getMaxDamage() - stack.getDamageValue(), damage)) {
            player.sendOverlayMessage(Component.translatable("message.servus_shuttles.farm_rail.axe_worn", count, damage));
            return InteractionResult.CONSUME;
        }
        // Example: oxidized (3) becomes weathered (2), and exposed (1) becomes copper (0).
        int younger = FieldCorrosion.previous(stage);
        if (head.isPresent()) {
            head.get().setStage(younger);
        } else {
            // Positions whose block entity is no longer a rail are skipped silently.
            for (BlockPos rail : rails) { // no head: set each rail's own stage
                if (level.getBlockEntity(rail) instanceof RailBlockEntity entity) {
                    entity.setCorrosion(younger);
                }
            }
        }
        // The sound plays once at the clicked rail, while the particles below mark every rail the
        // scrape reached.
        level.playSound(null, pos, SoundEvents.AXE_SCRAPE, SoundSource.BLOCKS, 1f, 1f);
        // Scrape particles on every rail of the field.
        for (BlockPos rail : rails) {
            level.levelEvent(null, LevelEvent.PARTICLES_SCRAPE, rail, 0);
        }
        // Damage is charged only after the stages have changed, so a refused scrape never costs
        // durability.
        stack.hurtAndBreak(damage, player, hand.asEquipmentSlot());
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // On a scheduled tick, a rail still at LOOSE that touches a staged farm neighbour is
        // reported, so it can join that field.
        super.tick(state, level, pos, random);
        if (level.getBlockEntity(pos) instanceof RailBlockEntity rail
                && rail.corrosion() == FieldCorrosion.LOOSE
                && besideStagedRail(level, pos)) {
            FieldHeads.loosePlaced(level, pos); // a loose rail next to a staged one
        }
    }

    // Whether any farm neighbour already has a corrosion stage.
    private static boolean besideStagedRail(Level level, BlockPos pos) {
        // Stops at the first farm neighbour with a stage; with no farm neighbours the answer is
        // false.
        for (BlockPos next : FieldHeads.farmNeighbours(level, pos)) {
            if (level.getBlockEntity(next) instanceof RailBlockEntity rail && rail.corrosion() != FieldCorrosion.LOOSE) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Runs after the parent's neighbour updates, and on every removal, unlike onPlace, which
        // filters out same-block state changes.
        FieldHeads.railChanged(level, pos);
    }
}
