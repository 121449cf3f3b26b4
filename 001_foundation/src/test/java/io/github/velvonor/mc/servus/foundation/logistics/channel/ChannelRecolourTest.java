package io.github.velvonor.mc.servus.foundation.logistics.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.client.ChannelRetint;
import io.github.velvonor.mc.servus.foundation.logistics.client.DuctBlockColor;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctParts;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.menu.EditChannelPayload;
import io.github.velvonor.mc.servus.foundation.team.Teams;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/**
 * Checks that a channel's new colour reaches the player's client and retints the duct's ring. The
 * ring helper reads the colour of the item line's north ring through DuctBlockColor's colour
 * source, using a BlockAndTintGetter view that reads block states and entities from the test
 * level. The test creates channel colour 4 for the player's team, sets it on the duct's north item
 * line, opens the duct's menu and delivers what was sent, after which the ring shows colour 4. It
 * then sends an edit to colour 11 as the player and delivers the replies. The recolour listener
 * must have seen only that id, and the ring must show colour 11.
 */
class ChannelRecolourTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();
    private final LogisticsWorld.Tester player = world.player();

    private int ring(UtilityDuctBlockEntity duct) {
        BlockAndTintGetter view = new BlockAndTintGetter() {
            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return world.level.getBlockEntity(pos);
            }

            @Override
            public BlockState getBlockState(BlockPos pos) {
                return world.level.getBlockState(pos);
            }
        };
        return DuctBlockColor.sources().get(DuctParts.ringTint(Line.ITEM, Direction.NORTH))
                .colorInWorld(duct.getBlockState(), view, A);
    }

    @Test
    void aRecolouredChannelRetintsTheRingsOnItsSides() {
        // The chest north of the duct gives the duct's north item side something to connect to.
        world.chest(A.north());
        UtilityDuctBlockEntity duct = world.duct(A, Line.ITEM);
        // create returns an Optional; orElseThrow makes the test fail if the channel is refused.
        int id = DuctChannelData.get(world.level.getServer()).create(Teams.teamOf(player), "Sand", 4, null)
                .orElseThrow().id();
        duct.setChannel(Line.ITEM, Direction.NORTH, id);
        player.setPos(0.5, 64, 1.5);
        player.openMenu(duct.menuProvider(Direction.NORTH));
        Set<Integer> recoloured = new HashSet<>();
        // This delivers the payloads from opening the menu, so the ring reads the channel's colour
        // 4 before any edit.
        LogisticsWorld.receive(player);
        assertEquals(ChannelColours.argb(4), ring(duct));
        // The collector is registered after the first delivery, so any ids it records come from
        // the edit's delivery alone.
        ClientChannels.onRecolour(recoloured::addAll);

        LogisticsWorld.send(player, new EditChannelPayload(id, "Sand", 11, null));
        LogisticsWorld.receive(player);
        ClientChannels.onRecolour(ChannelRetint::retint);

        // Only the edited channel's id was reported, once.
        assertEquals(Set.of(id), recoloured);
        assertEquals(ChannelColours.argb(11), ring(duct));
    }
}
