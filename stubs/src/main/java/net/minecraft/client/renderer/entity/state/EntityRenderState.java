// Stand-in for Minecraft's EntityRenderState: only what TinyMeMod uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class EntityRenderState {
    public @Nullable Component nameTag;
}
