/*
 * Checks the coal generator's block-entity renderer, taken from the renderer registration event
 * fired at load. With nothing in hand, its extracted state is not visible. Once the client's
 * player holds the configuration carrot, the state becomes visible: the fixed front gets colour 0
 * and each other face gets the panel's colour for its mode. A lone client level is enough here,
 * with no server involved.
 */
package io.github.velvonor.mc.servus.foundation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

class SideMarkerRendererTest {

  @Test
  @SuppressWarnings("unchecked")
  void generatorMarkersShowTheConfigurableFacesOnlyToAConfiguringPlayer() {
    ModLoader.Loaded loaded = ModLoader.load(ServusFoundation.class);
    ClientLevel level = new ClientLevel(Level.OVERWORLD);
    BlockPos pos = new BlockPos(0, 64, 0);
    level.setBlock(pos, MachineContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_ALL);
    var generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
    LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "dev"), GameType.SURVIVAL);
    // The player is installed as the client's player. Holding the carrot is the only change
    // between the two extractions below.
    Minecraft.getInstance().player = player;
    var provider = (BlockEntityRendererProvider<CoalGeneratorBlockEntity, SideMarkerRenderer.State>) loaded
        .event(EntityRenderersEvent.RegisterRenderers.class).blockEntityRenderers()
        .get(MachineContent.COAL_GENERATOR_ENTITY.get());
    var renderer = provider.create(new BlockEntityRendererProvider.Context());

    // One state object is filled twice, so extractRenderState must rewrite visible on each call
    // rather than keep its first value.
    SideMarkerRenderer.State state = renderer.createRenderState();
    // Partial tick 0 with the camera at the origin.
    renderer.extractRenderState(generator, state, 0f, Vec3.ZERO, null);
    assertFalse(state.visible);

    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()));
    renderer.extractRenderState(generator, state, 0f, Vec3.ZERO, null);
    assertTrue(state.visible);
    // The generator faces north by default: its front is fixed and gets no marker.
    assertEquals(0, state.colours[Direction.NORTH.ordinal()]);
    // Markers reuse the side panel's colour for each mode, so the block and the screen show a
    // face's mode the same way.
    assertEquals(SideConfigPanel.colour(generator.sideMode(Direction.WEST)), state.colours[Direction.WEST.ordinal()]);
  }
}
