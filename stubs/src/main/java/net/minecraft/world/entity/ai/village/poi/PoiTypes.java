// Stand-in for Minecraft's PoiTypes: only what TinyMeMod uses.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class PoiTypes {
    public static final ResourceKey<PoiType> HOME = key("home");
    public static final ResourceKey<PoiType> MEETING = key("meeting");

    private PoiTypes() {
    }

    private static ResourceKey<PoiType> key(String name) {
        return ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type")),
                Identifier.withDefaultNamespace(name));
    }

    /** The holder of a point-of-interest type, as the host places one. */
    public static Holder<PoiType> holder(ResourceKey<PoiType> key) {
        return Holder.of(key.identifier(), new PoiType());
    }
}
