// Stand-in for Minecraft's Level: only what TinyMeMod uses; blocks in a map over a flat floor, and an entity list.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Collision treats every block with any collision shape as a full cube and never steps the box up.
 * clip ignores the context's block and fluid modes and tests points every 0.05 blocks along the
 * segment. All levels share one fixed world border. getNearestPlayer ignores creativeToo and
 * filters out neither creative nor spectator players, unlike Minecraft. Sounds, game events and
 * entity events do nothing here.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    private static final WorldBorder BORDER = new WorldBorder(29_999_984.0);

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RandomSource random;
    private final int minY;
    private final int floorTop;
    private final Block floor;
    private final Holder<Biome> biome;
    private final Map<Long, Holder<Biome>> chunkBiomes = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, long seed, int minY, int floorTop,
            Block floor, Holder<Biome> biome) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.random = RandomSource.create(seed ^ dimension.identifier().toString().hashCode());
        this.minY = minY;
        this.floorTop = floorTop;
        this.floor = floor;
        this.biome = biome;
    }

    public abstract boolean isClientSide();

    public abstract long getGameTime();

    public abstract @Nullable MinecraftServer getServer();

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public RandomSource getRandom() { return random; }
    public int getMinY() { return minY; }
    public WorldBorder getWorldBorder() { return BORDER; }

    public static boolean isInSpawnableBounds(BlockPos pos) {
        return Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000
                && pos.getY() >= -20_000_000 && pos.getY() < 20_000_000;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        if (placed != null) return placed;
        return pos.getY() >= minY && pos.getY() < floorTop ? floor.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos.immutable(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return chunkBiomes.getOrDefault(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4).toLong(), biome);
    }

    /** Host side: gives one chunk a biome other than the level's own. */
    public void setBiome(ChunkPos chunk, Holder<Biome> value) {
        chunkBiomes.put(chunk.toLong(), value);
    }

    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < Math.max(pos.getY() + 2, 320); y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            if (!getBlockState(above).getCollisionShape(this, above).isEmpty()) return false;
        }
        return true;
    }

    private boolean solid(BlockPos pos) {
        return !getBlockState(pos).getCollisionShape(this, pos).isEmpty();
    }

    /** Whether no solid block reaches into the box. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (solid(new BlockPos(x, y, z))) return false;
        return true;
    }

    /** How far the box can move by the offset before solid blocks stop it, axis by axis: Y, then X, then Z. */
    public Vec3 collide(AABB box, Vec3 offset) {
        List<AABB> solids = new ArrayList<>();
        AABB reach = box.minmax(box.move(offset.x, offset.y, offset.z));
        for (int x = (int) Math.floor(reach.minX) - 1; x <= Math.floor(reach.maxX); x++)
            for (int y = (int) Math.floor(reach.minY) - 1; y <= Math.floor(reach.maxY); y++)
                for (int z = (int) Math.floor(reach.minZ) - 1; z <= Math.floor(reach.maxZ); z++)
                    if (solid(new BlockPos(x, y, z))) solids.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
        double dy = offset.y;
        for (AABB solid : solids) dy = clip(box, solid, dy, 1);
        box = box.move(0.0, dy, 0.0);
        double dx = offset.x;
        for (AABB solid : solids) dx = clip(box, solid, dx, 0);
        box = box.move(dx, 0.0, 0.0);
        double dz = offset.z;
        for (AABB solid : solids) dz = clip(box, solid, dz, 2);
        return new Vec3(dx, dy, dz);
    }

    private static double clip(AABB box, AABB solid, double move, int axis) {
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        double[] slo = {solid.minX, solid.minY, solid.minZ};
        double[] shi = {solid.maxX, solid.maxY, solid.maxZ};
        for (int other = 0; other < 3; other++) {
            if (other != axis && (hi[other] <= slo[other] + 1.0E-7 || lo[other] >= shi[other] - 1.0E-7)) return move;
        }
        if (move > 0.0 && hi[axis] <= slo[axis] + 1.0E-7) return Math.min(move, slo[axis] - hi[axis]);
        if (move < 0.0 && lo[axis] >= shi[axis] - 1.0E-7) return Math.max(move, shi[axis] - lo[axis]);
        return move;
    }

    /** Steps along the segment and stops at the first solid block. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        double length = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            BlockPos pos = BlockPos.containing(point);
            if (solid(pos)) return new BlockHitResult(point, false);
        }
        return new BlockHitResult(to, true);
    }

    public @Nullable Entity getEntity(UUID uuid) { return entities.get(uuid); }

    public @Nullable Entity getEntity(int id) {
        for (Entity entity : entities.values()) if (entity.getId() == id) return entity;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        getEntities(test, box, predicate, result, Integer.MAX_VALUE);
        return result;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate,
            List<? super T> output, int limit) {
        for (Entity entity : entities.values()) {
            if (output.size() >= limit) return;
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(cast)) {
                output.add(cast);
            }
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    public abstract List<? extends Player> players();

    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) {
        Player nearest = null;
        double best = maxDistance < 0.0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player player : players()) {
            double distance = player.distanceToSqr(x, y, z);
            if (player.isAlive() && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /** Host side: forgets an entity that was removed. */
    public void entityRemoved(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void playSound(@Nullable Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void gameEvent(@Nullable Entity source, Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos) {
        gameEvent(source, event, Vec3.atCenterOf(pos));
    }

    public void gameEvent(@Nullable Entity source, Holder<net.minecraft.world.level.gameevent.GameEvent> event, Vec3 position) {
    }
}
