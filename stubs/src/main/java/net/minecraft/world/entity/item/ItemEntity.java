// Stand-in for Minecraft's ItemEntity: only what TinyMeMod uses; an item lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        // This stub has no age-based despawn and no merging, unlike Minecraft, which removes an
        // item entity after 6000 ticks.
        move(getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * (onGround ? 0.5 : 0.98), (motion.y - 0.04) * 0.98, motion.z * (onGround ? 0.5 : 0.98));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only fire destroys the item here. Minecraft's item entities have health and are
        // destroyed by enough damage of most kinds, explosions included.
        if (source.isFire()) discard();
        return source.isFire();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("Item", ItemStack.OPTIONAL_CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        item = input.read("Item", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
    }
}
