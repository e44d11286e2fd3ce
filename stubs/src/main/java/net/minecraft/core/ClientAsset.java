// Stand-in for Minecraft's ClientAsset: only what TinyMeMod uses; a texture by its path.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id) implements Texture {
        @Override
        public Identifier texturePath() {
            return Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png");
        }
    }
}
