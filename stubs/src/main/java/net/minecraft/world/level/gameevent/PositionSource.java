// Stand-in for Minecraft's PositionSource: only what TinyMeMod uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;

public interface PositionSource {
    Optional<Vec3> getPosition(Level level);
}
