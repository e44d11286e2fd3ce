// Stand-in for Minecraft's ItemStack: only what TinyMeMod uses.
package net.minecraft.world.item;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * getItem gives null for an empty stack here, where Minecraft gives air. setDamageValue only keeps
 * damage at zero or above, while Minecraft also caps it at the maximum damage. hurtAndBreak
 * ignores Unbreaking, creative players and the break event, and only shrinks the stack by one once
 * damage reaches the maximum. hashItemAndComponents hashes only the saved components that differ
 * from the item's defaults.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final Codec<ItemStack> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> decode(dynamic.convert(JsonOps.INSTANCE).getValue()), ItemStack::encode);
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> {
                var json = dynamic.convert(JsonOps.INSTANCE).getValue();
                return json.isJsonObject() && json.getAsJsonObject().isEmpty() ? DataResult.success(EMPTY) : decode(json);
            }, ItemStack::encode);

    private final @Nullable Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.components());
    }

    public boolean isEmpty() { return this == EMPTY || item == null || count <= 0; }
    public Item getItem() { return isEmpty() ? null : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int value) { count = value; }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }
    public boolean is(Item other) { return !isEmpty() && item == other; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && tag.contains(item); }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<T> type) { return (T) components.get(type); }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }
    public int getMaxStackSize() { return isEmpty() ? 64 : get(DataComponents.MAX_STACK_SIZE); }
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE); }
    public int getMaxDamage() { return isDamageableItem() ? get(DataComponents.MAX_DAMAGE) : 0; }
    public int getDamageValue() { return isDamageableItem() ? get(DataComponents.DAMAGE) : 0; }
    public void setDamageValue(int damage) { if (isDamageableItem()) set(DataComponents.DAMAGE, Math.max(0, damage)); }
    public boolean nextDamageWillBreak() { return isDamageableItem() && getDamageValue() >= getMaxDamage() - 1; }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) shrink(1);
    }

    public int getUseDuration(LivingEntity entity) {
        return isEmpty() ? 0 : item.getUseDuration(this, entity);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * Objects.hashCode(stack.item) + savedComponents(stack).hashCode();
    }

    private static Map<String, Object> savedComponents(ItemStack stack) {
        Map<String, Object> saved = new LinkedHashMap<>();
        DataComponents.SAVED.forEach((name, type) -> {
            Object value = stack.components.get(type);
            if (value != null && !value.equals(stack.item.components().get(type))) saved.put(name, value);
        });
        return saved;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static com.mojang.serialization.Dynamic<?> encode(ItemStack stack) {
        JsonObject json = new JsonObject();
        if (!stack.isEmpty()) {
            json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
            json.addProperty("count", stack.count);
            JsonObject components = new JsonObject();
            savedComponents(stack).forEach((name, value) -> {
                Codec codec = DataComponents.SAVED.get(name).codec();
                components.add(name, (com.google.gson.JsonElement) codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow());
            });
            if (!components.isEmpty()) json.add("components", components);
        }
        return new com.mojang.serialization.Dynamic<>(JsonOps.INSTANCE, json);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<ItemStack> decode(com.google.gson.JsonElement element) {
        if (!element.isJsonObject() || !element.getAsJsonObject().has("id")) {
            return DataResult.error(() -> "Not an item stack: " + element);
        }
        JsonObject json = element.getAsJsonObject();
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(json.get("id").getAsString()));
        if (item == null) return DataResult.error(() -> "Unknown item " + json.get("id"));
        ItemStack stack = new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
        if (json.has("components")) {
            for (var entry : json.getAsJsonObject("components").entrySet()) {
                DataComponentType type = DataComponents.SAVED.get(entry.getKey());
                if (type == null) return DataResult.error(() -> "Unknown component " + entry.getKey());
                DataResult<?> value = type.codec().parse(JsonOps.INSTANCE, entry.getValue());
                if (value.isError()) return DataResult.error(() -> "Bad component " + entry.getKey());
                stack.components.put(type, value.getOrThrow());
            }
        }
        return DataResult.success(stack);
    }

    @Override
    public String toString() { return isEmpty() ? "0 air" : count + " " + item; }
}
