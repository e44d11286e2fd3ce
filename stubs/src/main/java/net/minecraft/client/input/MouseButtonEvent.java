// Stand-in for Minecraft's MouseButtonEvent: only what TinyMeMod uses; where on the screen which button was pressed.
package net.minecraft.client.input;

/**
 * Unlike Minecraft's event, which also carries the modifier keys, this one holds only the button.
 */
public record MouseButtonEvent(double x, double y, int button) {
}
