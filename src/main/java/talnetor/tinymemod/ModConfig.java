/*
 * Holds the mod's gameplay tuning as one immutable Values record, read from a properties file in
 * the Fabric config directory. load replaces the shared snapshot. A missing file gets a commented
 * template written and the defaults used, an unreadable file falls back to defaults with a
 * warning, and otherwise from turns each key into a value. Each numeric key is parsed and clamped
 * to its range, and a missing or unparsable entry falls back to its default. The Values
 * constructor then clamps every field again and bounds dependent fields by the ones they rely on.
 */
package talnetor.tinymemod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class ModConfig {

    private static final String FILE_NAME = "tinymemod.properties";
    /**
     * Volatile so a thread calling get sees the record that load last assigned; the whole record
     * is swapped in one reference write, so readers never see a mix of old and new fields.
     */
    private static volatile Values current = Values.defaults();

    private ModConfig() {
    }

    /**
     * The values from the last {@link #load()}, or the defaults before that.
     */
    public static Values get() {
        return current;
    }

    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        // A first run writes the template but does not read it back; the defaults used instead
        // carry the same numbers as the template, so the outcome matches.
        if (!Files.exists(file)) {
            writeTemplate(file);
            current = Values.defaults();
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
            current = from(properties);
        } catch (IOException | IllegalArgumentException error) {
            current = Values.defaults();
            TinyMeMod.LOGGER.warn("Could not read {}; using defaults", file, error);
        }
    }

    /**
     * Each key's fallback is read from a fresh defaults record, so a bad entry reverts only that
     * value. The long tick fields go through integer with their defaults cast to int and are
     * widened back by the record. Ring spacing is only bounded by 1.05 here, which is (3.6 - 1.5)
     * / 2; the constructor narrows it against the chosen radius.
     */
    static Values from(Properties properties) {
        Values d = Values.defaults();
        return new Values(
                integer(properties, "combat.melee_cooldown_ticks", d.meleeCooldownTicks(), 1, 100),
                integer(properties, "combat.ranged_cooldown_ticks", d.rangedCooldownTicks(), 1, 200),
                (float) decimal(properties, "combat.ranged_strafe_speed", d.rangedStrafeSpeed(), 0.0D, 1.0D),
                (float) decimal(properties, "combat.melee_circle_speed", d.meleeCircleSpeed(), 0.0D, 1.0D),
                decimal(properties, "follow.formation_radius", d.formationRadius(), 1.5D, 3.6D),
                decimal(properties, "follow.formation_ring_spacing", d.formationRingSpacing(), 0.0D, 1.05D),
                integer(properties, "survival.teleport_cooldown_ticks", (int) d.teleportCooldownTicks(), 20, 1200),
                decimal(properties, "survival.creeper_alert_radius", d.creeperAlertRadius(), 4.0D, 16.0D),
                decimal(properties, "sense.actor_radius", d.actorScanRadius(), 8.0D, 64.0D),
                integer(properties, "brain.perception_interval_ticks", (int) d.perceptionIntervalTicks(), 1, 20),
                integer(properties, "brain.urgent_interval_ticks", (int) d.urgentIntervalTicks(), 1, 20),
                decimal(properties, "movement.barrier_close_distance", d.barrierCloseDistance(), 1.0D, 6.0D),
                bool(properties, "life.idle_gaze", d.idleGaze()),
                bool(properties, "life.victory_nod", d.victoryNod()),
                bool(properties, "life.sleep_sit", d.sleepSit()));
    }

    /**
     * A failed directory creation or write is only logged; load still uses the defaults, and the
     * next load tries again because the file is still absent.
     */
    private static void writeTemplate(Path file) {
        String template = """
                # TinyMeMod gameplay tuning. Delete a line to use its default.
                # Minecraft runs at 20 ticks per second.

                combat.melee_cooldown_ticks=12
                combat.ranged_cooldown_ticks=18
                combat.ranged_strafe_speed=0.5
                combat.melee_circle_speed=0.35

                # All three formation rings are normalized into the mind's
                # fixed two-to-four-block comfort band.
                follow.formation_radius=2.35
                follow.formation_ring_spacing=0.60

                survival.teleport_cooldown_ticks=80
                survival.creeper_alert_radius=8.0

                sense.actor_radius=32.0
                brain.perception_interval_ticks=5
                brain.urgent_interval_ticks=2

                movement.barrier_close_distance=1.75

                life.idle_gaze=true
                life.victory_nod=true
                life.sleep_sit=true
                """;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, template);
        } catch (IOException error) {
            TinyMeMod.LOGGER.warn("Could not create default config {}", file, error);
        }
    }

    /**
     * Example: " 500 " for combat.melee_cooldown_ticks is trimmed, parsed to 500 and clamped to
     * 100, while "12.5" or "abc" throws NumberFormatException and yields the fallback.
     */
    private static int integer(
            Properties properties,
            String key,
            int fallback,
            int minimum,
            int maximum) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Math.clamp(Integer.parseInt(value.trim()), minimum, maximum);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double decimal(
            Properties properties,
            String key,
            double fallback,
            double minimum,
            double maximum) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            double parsed = Double.parseDouble(value.trim());
            // Double.parseDouble accepts "NaN" and "Infinity"; both become the fallback instead of
            // being clamped, and clamping NaN would pass NaN straight through.
            return Double.isFinite(parsed) ? Math.clamp(parsed, minimum, maximum) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only true or false in any letter case counts after trimming; "yes" or "1" keeps the fallback
     * rather than reading as false.
     */
    private static boolean bool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        if ("true".equalsIgnoreCase(value.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return false;
        }
        return fallback;
    }

    /**
     * Immutable tuning values.
     *
     * @param meleeCooldownTicks ticks between melee swings
     * @param rangedCooldownTicks ticks between ranged shots
     * @param rangedStrafeSpeed strafing strength while ranged
     * @param meleeCircleSpeed orbit/circling speed around the target
     * @param formationRadius distance from owner to the formation ring
     * @param formationRingSpacing how far the first/third formation rings move
     *     inward/outward from the center ring; clamped so the outer ring stays
     *     within 3.6 blocks
     * @param teleportCooldownTicks minimum ticks between emergency teleports
     * @param creeperAlertRadius distance at which to warn about approaching
     *     creepers
     * @param actorScanRadius radius scanned for hostiles/pickups/creepers
     * @param perceptionIntervalTicks normal ticks between scans
     * @param urgentIntervalTicks shorter scan interval for urgent situations;
     *     never longer than the normal interval
     * @param barrierCloseDistance horizontal distance at which a barrier counts
     *     as close
     * @param idleGaze idle companions glance at nearby hostiles and allies
     * @param victoryNod posture beat after downing a hostile
     * @param sleepSit companions sit and sway toward nearby beds at night
     */
    public record Values(
            int meleeCooldownTicks,
            int rangedCooldownTicks,
            float rangedStrafeSpeed,
            float meleeCircleSpeed,
            double formationRadius,
            double formationRingSpacing,
            long teleportCooldownTicks,
            double creeperAlertRadius,
            double actorScanRadius,
            long perceptionIntervalTicks,
            long urgentIntervalTicks,
            double barrierCloseDistance,
            boolean idleGaze,
            boolean victoryNod,
            boolean sleepSit) {

        /**
         * Clamps again so a record built directly, not only through from, stays in range. Order
         * matters: formationRadius and perceptionIntervalTicks are clamped before the fields they
         * bound. With radius 2.35 the spacing may reach (3.6 - 2.35) / 2 = 0.625, so 0.60
         * survives; at radius 3.6 it is forced to 0. Likewise an urgent interval of 10 with a
         * perception interval of 5 becomes 5.
         */
        public Values {
            meleeCooldownTicks = Math.clamp(meleeCooldownTicks, 1, 100);
            rangedCooldownTicks = Math.clamp(rangedCooldownTicks, 1, 200);
            rangedStrafeSpeed = Math.clamp(rangedStrafeSpeed, 0.0F, 1.0F);
            meleeCircleSpeed = Math.clamp(meleeCircleSpeed, 0.0F, 1.0F);
            formationRadius = Math.clamp(formationRadius, 1.5D, 3.6D);
            formationRingSpacing = Math.clamp(
                    formationRingSpacing,
                    0.0D,
                    Math.max(0.0D, (3.6D - formationRadius) / 2.0D));
            teleportCooldownTicks = Math.clamp(teleportCooldownTicks, 20L, 1200L);
            creeperAlertRadius = Math.clamp(creeperAlertRadius, 4.0D, 16.0D);
            actorScanRadius = Math.clamp(actorScanRadius, 8.0D, 64.0D);
            perceptionIntervalTicks = Math.clamp(perceptionIntervalTicks, 1L, 20L);
            urgentIntervalTicks = Math.clamp(urgentIntervalTicks, 1L, perceptionIntervalTicks);
            barrierCloseDistance = Math.clamp(barrierCloseDistance, 1.0D, 6.0D);
        }

        /**
         * Same numbers as the template that writeTemplate creates, all already inside the
         * constructor's ranges.
         */
        static Values defaults() {
            return new Values(12, 18, 0.5F, 0.35F, 2.35D, 0.60D, 80L, 8.0D, 32.0D,
                    5L, 2L, 1.75D, true, true, true);
        }
    }
}
