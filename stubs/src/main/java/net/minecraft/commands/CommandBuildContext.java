// Stand-in for Minecraft's CommandBuildContext: only what TinyMeMod uses.
package net.minecraft.commands;

public interface CommandBuildContext {
}
