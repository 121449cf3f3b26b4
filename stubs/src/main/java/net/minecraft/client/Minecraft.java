// Stand-in for Minecraft's Minecraft client: only what Servus calls.
// A plain holder of client state.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
  public static final int GUI_WIDTH = 427;
  public static final int GUI_HEIGHT = 240;
  private static final Minecraft INSTANCE = new Minecraft();

  public final Font font = new Font();
  public final LevelRenderer levelRenderer = new LevelRenderer();
  public final GameRenderer gameRenderer = new GameRenderer();
  private final RenderBuffers renderBuffers = new RenderBuffers();
  private final AtlasManager atlasManager = new AtlasManager();
  private final ModelManager modelManager = new ModelManager();
  private final ItemModelResolver itemModelResolver = new ItemModelResolver();
  private final BlockColors blockColors = new BlockColors();
  private final SoundManager soundManager = new SoundManager();
  public LocalPlayer player;
  public MultiPlayerGameMode gameMode;
  public ClientLevel level;
  public Screen screen;
  private boolean shiftDown;
  private boolean controlDown;

  public static Minecraft getInstance() {
    return INSTANCE;
  }

  public void setScreen(Screen next) {
    if (screen != null) screen.removed();
    screen = next;
    if (next != null) next.init(GUI_WIDTH, GUI_HEIGHT);
  }

  public boolean hasShiftDown() {
    return shiftDown;
  }

  public boolean hasControlDown() {
    return controlDown;
  }

  public void setModifiers(boolean shift, boolean control) {
    this.shiftDown = shift;
    this.controlDown = control;
  }

  public RenderBuffers renderBuffers() {
    return renderBuffers;
  }

  public AtlasManager getAtlasManager() {
    return atlasManager;
  }

  public ModelManager getModelManager() {
    return modelManager;
  }

  public ItemModelResolver getItemModelResolver() {
    return itemModelResolver;
  }

  public BlockColors getBlockColors() {
    return blockColors;
  }

  public SoundManager getSoundManager() {
    return soundManager;
  }
}
