// Stand-in for Minecraft's NodeEvaluator: only what TinyMeMod uses; which blocks a path may cross.
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
    private boolean canOpenDoors;
    private final boolean canSwim;

    public NodeEvaluator(boolean canSwim) {
        this.canSwim = canSwim;
    }

    public void setCanOpenDoors(boolean value) { canOpenDoors = value; }
    public void setCanPassDoors(boolean value) { }
    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canSwim() { return canSwim; }
}
