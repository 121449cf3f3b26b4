// Stand-in for NeoForge's RegisterMenuScreensEvent: only what Servus calls.
// Records each registration.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
  private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

  public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType,
      MenuScreens.ScreenConstructor<M, U> constructor) {
    // A repeat menu type silently replaces its constructor here, where NeoForge throws on such a
    // duplicate.
    screens.put(menuType, constructor);
  }

  public Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens() {
    return screens;
  }
}
