/*
 * Lets the player edit a zone label's name and tag line in two text fields on a container screen,
 * filled from the menu when the screen initialises. Edits go to the server as SetLabelNamePayload
 * and SetLabelTagsPayload when a field loses focus (checked once per tick), on Enter, on Escape
 * and when the screen is removed. Each send is skipped while the field still matches the menu.
 * Every tick, a field that is not focused is overwritten with the menu's current value, so changes
 * from the server show up without fighting the player's typing.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.menu.ZoneLabelMenu;
import io.github.velvonor.mc.servus.shuttles.zone.SetLabelNamePayload;
import io.github.velvonor.mc.servus.shuttles.zone.SetLabelTagsPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

public class ZoneLabelScreen extends AbstractContainerScreen<ZoneLabelMenu> {
    /**
     * Drawn from a 256 by 256 sheet, of which only the top-left imageWidth by imageHeight region
     * is used.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("servus_shuttles", "textures/gui/zone_label.png");
    private static final int NAME_Y = 18;
    private static final int TAGS_Y = 62;
    private static final int COLOUR_TEXT = 0xFF404040;

    private EditBox name;
    private EditBox tags;
    /**
     * Focus state seen on the previous tick, so containerTick can catch the moment a field loses
     * focus.
     */
    private boolean nameWasFocused;
    private boolean tagsWasFocused;

    public ZoneLabelScreen(ZoneLabelMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 166);
    }

    @Override
    protected void init() {
        super.init();
        inventoryLabelY = 73;
        // The name accepts up to 32 characters and the tag line up to 200.
        name = textField(NAME_Y, 32, "name", menu.name());
        tags = textField(TAGS_Y, 200, "tags", menu.zoneFilter().tagLine());
        setInitialFocus(name);
    }

    private EditBox textField(int y, int maxLength, String key, String value) {
        // Positions are relative to the screen's top-left corner; at x 8 and 160 wide, the field
        // ends at 168, leaving an 8-pixel margin in the 176-wide image.
        EditBox box = new EditBox(font, leftPos + 8, topPos + y, 160, 12,
            Component.translatable("gui.servus_shuttles.zone_label." + key));
        box.setMaxLength(maxLength);
        box.setHint(Component.translatable("gui.servus_shuttles.zone_label." + key + "_hint"));
        box.setBordered(true);
        box.setValue(value);
        return addRenderableWidget(box);
    }

    private void sendName() {
        // Only the comparison is trimmed: typing "Farm " over "Farm" sends nothing, while a real
        // change is sent with its spaces intact.
        if (!name.getValue().trim().equals(menu.name()))
            ClientPacketDistributor.sendToServer(new SetLabelNamePayload(name.getValue()));
    }

    private void sendTags() {
        if (!tags.getValue().equals(menu.zoneFilter().tagLine()))
            ClientPacketDistributor.sendToServer(new SetLabelTagsPayload(tags.getValue()));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        boolean nameFocused = name.isFocused();
        // Fires once, on the change from focused to unfocused, not on every unfocused tick.
        if (nameWasFocused && !nameFocused) sendName();
        nameWasFocused = nameFocused;

        boolean tagsFocused = tags.isFocused();
        if (tagsWasFocused && !tagsFocused) sendTags();
        tagsWasFocused = tagsFocused;

        // mirror the menu's values back into any fields the player isn't typing into
        if (!nameFocused && !name.getValue().equals(menu.name())) name.setValue(menu.name());
        if (!tagsFocused && !tags.getValue().equals(menu.zoneFilter().tagLine()))
            tags.setValue(menu.zoneFilter().tagLine());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        super.extractLabels(guiGraphics, mouseX, mouseY);
        // Label coordinates are relative to the screen, so this text sits at y 31 (TAGS_Y 62 minus
        // 31).
        guiGraphics.text(font, Component.translatable("gui.servus_shuttles.zone_label.items"),
            8, TAGS_Y - 31, COLOUR_TEXT, false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Both fields are committed before the parent handles Escape and closes the screen.
            sendName();
            sendTags();
            return super.keyPressed(event);
        }
        EditBox focused = name.isFocused() ? name : (tags.isFocused() ? tags : null);
        if (focused != null) {
            // while a field is focused, keys it can consume must not fall through to the
            // container's own key handling (such as the hotbar swap on the number keys)
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter commits the focused field and drops its focus
                if (focused == name) sendName(); else sendTags();
                focused.setFocused(false);
                return true;
            }
            // A focused, editable field swallows the key even when it did nothing with it.
            if (focused.keyPressed(event) || focused.canConsumeInput()) return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // Sends any unsent edits when the screen closes, whatever the route.
        sendName();
        sendTags();
        super.removed();
    }
}
