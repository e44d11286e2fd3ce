// Stand-in for Minecraft's ItemAttributeModifiers: only what TinyMeMod uses.
package net.minecraft.world.item.component;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import java.util.List;

/**
 * Entries lack Minecraft's equipment slot group.
 */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier) {
    }
}
