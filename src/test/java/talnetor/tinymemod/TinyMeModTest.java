/*
 * Checks that loading the mod registers the companion entity, its menu, its movement speed and a
 * biome spawn, and that /tinymemod summon makes a tame, armed companion at the player for an
 * allowed level and player only. The run helper captures what the command prints, and companions()
 * finds every companion near the origin.
 */
package talnetor.tinymemod;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.entity.CompanionState;
import talnetor.tinymemod.menu.CompanionMenu;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TinyMeModTest {
    @Test
    void loadingRegistersTheCompanionItsMenuAndSpawns() {
        // Made only so the mod is loaded; the server itself is not used.
        TestHost.server();
        assertEquals(CompanionEntity.TYPE, BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("tinyme:tinyme")));
        assertEquals(CompanionMenu.type(), BuiltInRegistries.MENU.getValue(Identifier.parse("tinymemod:companion_menu")));
        assertEquals(0.38, DefaultAttributes.getSupplier(CompanionEntity.TYPE).values().get(Attributes.MOVEMENT_SPEED));
        assertTrue(BiomeModifications.spawns().stream().anyMatch(spawn -> spawn.type() == CompanionEntity.TYPE));
    }

    @Test
    void summonMakesAnOwnedArmedCompanionAtTheAskedLevel() {
        MinecraftServer server = TestHost.server();
        ServerPlayer player = TestHost.join(server, "Alex", 5.5, 5.5);
        String output = run(server, player, "tinymemod summon 3");
        assertTrue(output.contains("Summoned TinyMeMod companion at level 3"), output);
        CompanionEntity companion = companions(server).getFirst();
        // A fresh state at progress 3 gives the health and attack a level-3 companion should get.
        CompanionState expected = new CompanionState();
        expected.setProgress(3, 0, 0);
        // It appears exactly at the player's position.
        assertEquals(player.position(), companion.position());
        assertTrue(companion.getMainHandItem().is(Items.STONE_SWORD));
        assertTrue(companion.isOwner(player) && companion.isTame());
        assertEquals(expected.maxHealth(), companion.getMaxHealth());
        assertEquals(expected.attackDamage(), companion.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue());
        assertEquals(companion.getMaxHealth(), companion.getHealth());
    }

    @Test
    void aLevelAboveTenOrAPlainPlayerMakesNoCompanion() {
        MinecraftServer server = TestHost.server();
        ServerPlayer player = TestHost.join(server, "Alex", 0.5, 0.5);
        // Level 11 is over the limit and the guest has only ALL permission, so neither command
        // leaves a companion behind.
        run(server, player, "tinymemod summon 11");
        ServerPlayer guest = new ServerPlayer(server, server.overworld(), "Guest", PermissionLevel.ALL);
        server.getPlayerList().placeNewPlayer(guest);
        run(server, guest, "tinymemod summon 3");
        assertTrue(companions(server).isEmpty());
    }

    /**
     * Standard output is swapped for a buffer only while the command runs and put back in finally
     * even if the command throws; the summon message is found there.
     */
    private static String run(MinecraftServer server, ServerPlayer player, String command) {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        } finally {
            System.setOut(console);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private static List<CompanionEntity> companions(MinecraftServer server) {
        // The box spans 100 blocks each way from the origin and y -64 to 320, enough for summons
        // near the spawn points used.
        return server.overworld().getEntitiesOfClass(CompanionEntity.class, new AABB(-100, -64, -100, 100, 320, 100), e -> true);
    }
}
