// Stand-in for Minecraft's AttributeModifier: only what TinyMeMod uses; an amount added to the base.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount) {
}
