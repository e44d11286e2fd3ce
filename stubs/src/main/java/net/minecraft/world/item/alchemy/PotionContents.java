// Stand-in for Minecraft's PotionContents: only what TinyMeMod uses.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/**
 * Holds only a potion, without custom effects, colour or name, and saves as the bare potion name,
 * unlike Minecraft's fuller record.
 */
public record PotionContents(Holder<Potion> potion) {
    public static final Codec<PotionContents> CODEC = Codec.STRING.comapFlatMap(
            name -> Potions.BY_NAME.containsKey(name)
                    ? DataResult.success(new PotionContents(Potions.BY_NAME.get(name)))
                    : DataResult.error(() -> "Unknown potion " + name),
            contents -> contents.potion().getRegisteredName());

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) {
        return potion == other;
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        return List.copyOf(potion.value().getEffects());
    }
}
