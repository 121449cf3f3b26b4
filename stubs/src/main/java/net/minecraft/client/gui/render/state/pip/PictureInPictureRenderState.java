// Stand-in for Minecraft's PictureInPictureRenderState: only what Servus calls.
// A marker for states the GUI hands to a picture-in-picture renderer.
package net.minecraft.client.gui.render.state.pip;

public interface PictureInPictureRenderState {
}
