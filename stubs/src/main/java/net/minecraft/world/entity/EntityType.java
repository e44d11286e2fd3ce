// Stand-in for Minecraft's EntityType: only what TinyMeMod uses, and the vanilla types its jobs meet.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import org.jetbrains.annotations.Nullable;

public final class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5F, 0.5F));
    /**
     * create gives null for this type here, while Minecraft makes splash potions from their type.
     */
    public static final EntityType<ThrownSplashPotion> SPLASH_POTION = register("splash_potion", Builder.<ThrownSplashPotion>of(null, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));

    static {
        DefaultAttributes.register(PLAYER, LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1).build());
        // All three monsters share these zombie values here, while in Minecraft skeletons and
        // creepers have their own, such as movement speed 0.25.
        var monster = Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.ARMOR, 2.0).build();
        DefaultAttributes.register(ZOMBIE, monster);
        DefaultAttributes.register(SKELETON, monster);
        DefaultAttributes.register(CREEPER, monster);
    }

    private final @Nullable EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(@Nullable EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }
    public EntityDimensions getDimensions() { return dimensions; }

    /** A new entity of this type in the level, or null when the type cannot be made this way. */
    public @Nullable T create(Level level, EntitySpawnReason reason) {
        if (factory == null) return null;
        return factory.create(this, level);
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity_type" : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final @Nullable EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(@Nullable EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The mob category is dropped here, while Minecraft's type keeps it and answers it from
         * getCategory.
         */
        public static <T extends Entity> Builder<T> of(@Nullable EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        /**
         * Ignored here, while Minecraft stores the range for tracking the entity on clients.
         */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        /**
         * Ignored here, while Minecraft stores how often updates are sent to clients.
         */
        public Builder<T> updateInterval(int interval) {
            return this;
        }

        /**
         * The key is unused here, while Minecraft derives the type's description id and loot table
         * from it.
         */
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, dimensions);
        }
    }
}
