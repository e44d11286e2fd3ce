// Stand-in for Minecraft's SavedData: only what TinyMeMod uses.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean value) { dirty = value; }
    public boolean isDirty() { return dirty; }
}
