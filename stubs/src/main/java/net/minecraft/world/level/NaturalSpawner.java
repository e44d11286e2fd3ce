// Stand-in for Minecraft's NaturalSpawner: only the host's spawn attempt at one position.
package net.minecraft.world.level;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /**
     * Host side: one spawn attempt of the category at the position. One of the spawns added for the biome there is
     * picked by weight; when its placement rule passes, the mob is created, finalized and added.
     */
    public static @Nullable Mob spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos pos) {
        // Unlike Minecraft, which returns nothing and spawns packs at scattered spots near pos,
        // this stub places at most one mob at pos.
        Holder<Biome> biome = level.getBiome(pos);
        List<BiomeModifications.Spawn> spawns = BiomeModifications.spawns().stream()
                .filter(spawn -> spawn.category() == category && spawn.selector().test(() -> biome)).toList();
        if (spawns.isEmpty()) return null;
        int roll = level.getRandom().nextInt(spawns.stream().mapToInt(BiomeModifications.Spawn::weight).sum());
        BiomeModifications.Spawn chosen = spawns.getFirst();
        for (BiomeModifications.Spawn spawn : spawns) {
            chosen = spawn;
            if ((roll -= spawn.weight()) < 0) break;
        }
        EntityType<?> type = chosen.type();
        if (!SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, level.getRandom())
                || !(type.create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) return null;
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        // The host keeps no difficulty setting.
        mob.finalizeSpawn(level, new DifficultyInstance(0.0F), EntitySpawnReason.NATURAL, null);
        return level.addFreshEntity(mob) ? mob : null;
    }
}
