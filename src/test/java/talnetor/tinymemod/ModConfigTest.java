/*
 * Checks ModConfig: the properties file that exists once the mod is loaded, rereading it after an
 * edit, and how from() clamps ranges and replaces unreadable values.
 */
package talnetor.tinymemod;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModConfigTest {
    @Test
    void firstLoadWritesTheFileAndAnEditIsReadNextTime() throws Exception {
        Path file = TestHost.GAME_DIR.resolve("config/tinymemod.properties");
        assertTrue(Files.exists(file));
        assertEquals(ModConfig.Values.defaults(), ModConfig.get());
        try {
            // The replace needs the exact default line; if it differs nothing changes and the
            // assertion fails.
            Files.writeString(file, Files.readString(file).replace("combat.melee_cooldown_ticks=12",
                    "combat.melee_cooldown_ticks=30"));
            ModConfig.load();
            assertEquals(30, ModConfig.get().meleeCooldownTicks());
        } finally {
            // Deleting the file and loading again restores defaults for other tests.
            Files.delete(file);
            ModConfig.load();
        }
    }

    @Test
    void valuesAreClampedAndBadOnesFallBack() {
        Properties properties = new Properties();
        properties.setProperty("combat.melee_cooldown_ticks", "500");
        properties.setProperty("follow.formation_radius", "0.1");
        properties.setProperty("combat.ranged_cooldown_ticks", "fast");
        properties.setProperty("life.idle_gaze", "maybe");
        properties.setProperty("life.sleep_sit", "FALSE");
        properties.setProperty("brain.perception_interval_ticks", "3");
        properties.setProperty("brain.urgent_interval_ticks", "15");
        ModConfig.Values values = ModConfig.from(properties);
        // Out-of-range numbers are clamped (500 to 100, 0.1 to 1.5), unparsable ones take defaults
        // ("fast" gives 18, "maybe" gives true), "FALSE" reads as false, and urgent 15 comes out
        // as the perception interval 3.
        assertEquals(100, values.meleeCooldownTicks());
        assertEquals(1.5, values.formationRadius());
        assertEquals(18, values.rangedCooldownTicks());
        assertTrue(values.idleGaze());
        assertEquals(false, values.sleepSit());
        assertEquals(3, values.urgentIntervalTicks());
    }
}
