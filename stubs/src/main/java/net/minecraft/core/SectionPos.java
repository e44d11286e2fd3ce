// Stand-in for Minecraft's SectionPos: only what TinyMeMod uses.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int coordinate) {
        return coordinate >> 4;
    }
}
