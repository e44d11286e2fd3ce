// Stand-in for Minecraft's UUIDUtil: only what TinyMeMod uses.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

public final class UUIDUtil {
    /**
     * Uses the dashed string form; the game's CODEC uses four ints.
     */
    public static final Codec<UUID> CODEC = Codec.STRING.comapFlatMap(UUIDUtil::read, UUID::toString);

    private UUIDUtil() {
    }

    private static DataResult<UUID> read(String text) {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException error) {
            return DataResult.error(() -> "Invalid UUID " + text);
        }
    }
}
