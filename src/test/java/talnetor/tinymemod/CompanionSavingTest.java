/*
 * Takes a level-4 companion through each way its data leaves memory and comes back: a chunk unload
 * and reload, a restart in this process, a server start in a separate JVM, and hand-edited JSON in
 * world/entities/overworld.json. Each test instance gets its own server, owner and companion from
 * the field initialisers. The reload checks compare the loaded companion with the CompanionState
 * held from before through assertKept. The last test checks that death drops everything carried
 * and removes the companion's entry from the rescue registry file.
 */
package talnetor.tinymemod;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.entity.CompanionState;
import talnetor.tinymemod.entity.CompanionState.ReserveKind;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 13: a companion saved and loaded again, and its death. */
class CompanionSavingTest {
    private final MinecraftServer server = TestHost.server();
    private final ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
    /**
     * Level 4 here is the level assertKept expects after every reload.
     */
    private final CompanionEntity companion = TestHost.summon(server, owner, 4);

    @Test
    void itKeepsItselfThroughAChunkUnloadAndAServerRestart() {
        ServerLevel level = server.overworld();
        companion.snapTo(3.5, 64.0, 0.5, 0.0F, 0.0F);
        companion.inventory().setStorage(0, new ItemStack(Items.BREAD, 3));
        companion.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        CompanionState state = companion.state();
        // One recorded kill becomes killsAtLevel 1 after loading.
        state.recordKill(false);
        state.setLoyalty(0.7);
        state.setReserve(ReserveKind.ARROW, 12, 900L);
        // Only the final group matters for the checks: tick 2 in the overworld at x 8.5, which
        // assertKept reads back.
        state.restoreTeleportHistory(-1L, -1L, -1L, "", 0.0, 0.0, 0.0, 2L, "minecraft:overworld", 8.5, 64.0, 0.5);
        companion.setHealth(8.0F);
        // Health 8 starts a meal, and the stack already reads 2 while the bite is unfinished, so
        // the unload catches a meal in progress.
        assertTrue(TestHost.tickUntil(server, 20, companion::isUsingItem), "it starts eating");
        assertEquals(2, companion.inventory().storage(0).getCount());

        // Chunk (0, 0) covers x and z 0 to 15, so it holds the companion at (3.5, 0.5) and
        // unloading it removes the entity.
        level.unloadChunk(0, 0);
        assertTrue(companion.isRemoved());
        level.getChunk(0, 0);
        level.waitForEntities(new ChunkPos(0, 0), 0);
        CompanionEntity loaded = (CompanionEntity) level.getEntity(companion.getUUID());
        assertKept(state, loaded);
        // The pending loaf returns to storage, the sword is back in hand with no use in progress,
        // and health is still 8 since the meal never finished.
        assertEquals(3, loaded.inventory().storage(0).getCount(), "the unfinished bite is given back");
        assertTrue(loaded.getMainHandItem().is(Items.STONE_SWORD) && !loaded.isUsingItem());
        assertEquals(8.0F, loaded.getHealth());

        // Set on the reloaded copy just before stopping, so the restarted server must read it from
        // the save.
        loaded.setHoldingPosition(true);
        server.stop();
        // Built on the same world folder with the same 7 that TestHost.server passes.
        MinecraftServer restarted = new MinecraftServer(server.getServerDirectory(), 7L);
        CompanionEntity again = (CompanionEntity) restarted.overworld().getEntity(companion.getUUID());
        assertKept(state, again);
        assertTrue(again.isHoldingPosition());
        assertEquals(3, again.inventory().storage(0).getCount());
    }

    @Test
    void aStartInANewProcessKeepsItsEquipmentAndStorage() throws Exception {
        companion.inventory().setStorage(0, new ItemStack(Items.BREAD, 3));
        companion.inventory().setStorage(5, new ItemStack(Items.ARROW, 30));
        server.stop();
        // The start reads the world in a new process and saves it again when its input ends.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).findFirst().orElseThrow();
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main",
                server.getServerDirectory().toString()).redirectErrorStream(true).start();
        // Closing its standard input at once lets the start save and finish, so the read below
        // reaches end of stream.
        start.getOutputStream().close();
        // Reading all output before waitFor keeps the child from stalling on a full pipe; with
        // errors merged there is only this one stream.
        String output = new String(start.getInputStream().readAllBytes());
        assertEquals(0, start.waitFor(), output);
        CompanionEntity again = (CompanionEntity) new MinecraftServer(server.getServerDirectory(), 7L)
                .overworld().getEntity(companion.getUUID());
        assertTrue(again.getMainHandItem().is(Items.STONE_SWORD));
        assertEquals(3, again.inventory().storage(0).getCount());
        assertEquals(30, again.inventory().storage(5).getCount());
    }

    /**
     * Compares a reloaded companion with the state from before saving: doubles within 1e-3, while
     * counts, seed and times must match exactly, and reserves are read at the loaded world's
     * current game time.
     */
    private static void assertKept(CompanionState before, CompanionEntity loaded) {
        CompanionState after = loaded.state();
        long now = loaded.level().getGameTime();
        assertTrue(loaded.isTame() && loaded.ownerSnapshot().ownerUuid() != null);
        assertEquals(4, after.level());
        assertEquals(1, after.killsAtLevel());
        assertEquals(before.maxHealth(), loaded.getMaxHealth());
        assertEquals(before.personality().boldness(), after.personality().boldness(), 1e-3);
        assertEquals(before.personality().seed(), after.personality().seed());
        assertEquals(0.7, after.loyalty(), 1e-3);
        assertEquals(12, after.reserveCount(ReserveKind.ARROW, now));
        assertEquals(900L, after.reserveRefillAt(ReserveKind.ARROW, now));
        assertEquals(before.reserveDisabledUntil(), after.reserveDisabledUntil());
        assertEquals(2L, after.lastTeleportTick());
        assertEquals(8.5, after.lastTeleportX());
        assertTrue(loaded.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
    }

    @Test
    void aNewerSaveIsRefusedAndALegacySaveIsRead() throws IOException {
        UUID ownerId = owner.getUUID();
        server.stop();
        Path file = server.getServerDirectory().resolve("world/entities/overworld.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonArray().get(0).getAsJsonObject();

        // Version 10 is newer than the loader accepts, so building a server on this file throws
        // with exactly the message below.
        saved.addProperty("tm_persistence_version", 10);
        write(file, saved);
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> new MinecraftServer(server.getServerDirectory(), 7L));
        assertEquals("Unsupported TinyMeMod companion save version 10", refused.getMessage());

        // The oldest form: no version, the owner at the root, one food slot and three percentage traits.
        for (String key : List.of("tm_persistence_version", "Owner", "Tame", "storage", "tm_baseBold", "tm_seed")) {
            saved.remove(key);
        }
        saved.addProperty("owner_uuid", ownerId.toString());
        saved.add("food", JsonParser.parseString("{\"Items\":[{\"Slot\":0,\"item\":{\"id\":\"minecraft:bread\",\"count\":2}}]}"));
        saved.addProperty("tm_traitAgg", 80);
        write(file, saved);
        CompanionEntity legacy = (CompanionEntity) new MinecraftServer(server.getServerDirectory(), 7L)
                .overworld().getEntity(companion.getUUID());
        assertTrue(legacy.isTame());
        assertEquals(ownerId, legacy.ownerSnapshot().ownerUuid());
        assertTrue(legacy.inventory().storage(0).is(Items.BREAD));
        assertEquals(2, legacy.inventory().storage(0).getCount());
        // The percentage trait 80 is read as a boldness of 0.8.
        assertEquals(0.8, legacy.state().personality().boldness(), 1e-9);
    }

    /**
     * Replaces the whole file with a one-entity array, the shape read above; any other saved
     * entity is gone.
     */
    private static void write(Path file, JsonObject entity) throws IOException {
        JsonArray entities = new JsonArray();
        entities.add(entity);
        Files.writeString(file, entities.toString());
    }

    @Test
    void onDeathItDropsItsEquipmentAndStorageAndLeavesTheRescueRegistry() throws IOException {
        ServerLevel level = server.overworld();
        companion.snapTo(3.5, 64.0, 0.5, 0.0F, 0.0F);
        companion.inventory().setStorage(0, new ItemStack(Items.BREAD, 3));
        companion.inventory().setStorage(5, new ItemStack(Items.ARROW, 30));
        companion.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        // Two ticks let the companion enter the rescue registry before the checks.
        TestHost.tick(server, 2);
        assertTrue(rescueRegistry().contains(companion.getStringUUID()));

        Zombie zombie = TestHost.zombie(level, 4.5, 0.5);
        // At health 1 the zombie one block east kills it with a single hit.
        companion.setHealth(1.0F);
        assertTrue(zombie.doHurtTarget(level, companion));
        assertTrue(TestHost.tickUntil(server, 30, companion::isRemoved), "the body goes once it has died");

        // ItemStack text is count then id, sorted as strings, so "1 ..." entries come first and "3
        // ..." sorts before "30 ..."; the exact list means nothing else dropped.
        List<String> drops = level.getEntitiesOfClass(ItemEntity.class, companion.getBoundingBox().inflate(2.0),
                item -> true).stream().map(item -> item.getItem().toString()).sorted().toList();
        assertEquals(List.of("1 minecraft:iron_chestplate", "1 minecraft:stone_sword", "3 minecraft:bread",
                "30 minecraft:arrow"), drops);
        assertFalse(rescueRegistry().contains(companion.getStringUUID()));
    }

    /**
     * saveAndJoin writes pending saved data first, so the file reflects the registry now; the raw
     * text is searched for the UUID.
     */
    private String rescueRegistry() throws IOException {
        server.overworld().getDataStorage().saveAndJoin();
        return Files.readString(server.getServerDirectory().resolve("world/data/tinyme/rescue_registry.json"));
    }
}
