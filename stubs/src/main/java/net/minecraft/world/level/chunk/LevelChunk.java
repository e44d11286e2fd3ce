// Stand-in for Minecraft's LevelChunk: only what TinyMeMod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public record LevelChunk(ChunkPos getPos) {
}
