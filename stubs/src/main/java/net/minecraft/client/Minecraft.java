// Stand-in for Minecraft's Minecraft client: only what Servus calls.
// A plain holder of client state; connect() joins it to a server in memory, disconnect() leaves.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
  /**
   * Every screen is opened at this fixed size, whereas the game uses the window's current scaled
   * size.
   */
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
  private ClientPacketListener connection;
  public ClientLevel level;
  public Screen screen;
  private boolean shiftDown;
  private boolean controlDown;

  public static Minecraft getInstance() {
    return INSTANCE;
  }

  /**
   * A null screen just clears it here; the game instead opens the title screen when no world is
   * loaded, or the death screen for a dead player.
   */
  public void setScreen(Screen next) {
    if (screen != null) screen.removed();
    screen = next;
    if (next != null) next.init(GUI_WIDTH, GUI_HEIGHT);
  }

  public ClientPacketListener getConnection() {
    return connection;
  }

  /** Joins the server as the given profile, as the game's local connection does, and returns the server's player. */
  public ServerPlayer connect(MinecraftServer server, GameProfile profile) {
    Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND);
    Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
    Connection.pair(clientEnd, serverEnd);
    connection = new ClientPacketListener(clientEnd);
    gameMode = new MultiPlayerGameMode(connection);
    ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
    level = new ClientLevel(serverPlayer.level().dimension());
    player = new LocalPlayer(level, profile, serverPlayer.gameMode());
    server.getPlayerList().placeNewPlayer(serverEnd, serverPlayer, CommonListenerCookie.createInitial(profile, false));
    return serverPlayer;
  }

  /** Leaves the server: the client posts its logging out and drops its world. */
  public void disconnect() {
    if (connection != null) connection.getConnection().disconnect();
    NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    setScreen(null);
    connection = null;
    gameMode = null;
    player = null;
    level = null;
  }

  /**
   * Both return only what setModifiers last set, not the keyboard, unlike the game, which reads
   * the window's key state.
   */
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
