// Stand-in for Minecraft's PoiType: only what TinyMeMod uses.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
