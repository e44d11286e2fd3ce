// Stand-in for Minecraft's Component: only what TinyMeMod uses; plain text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
