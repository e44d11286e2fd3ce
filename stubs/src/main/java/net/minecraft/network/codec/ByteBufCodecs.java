// Stand-in for Minecraft's ByteBufCodecs: only what TinyMeMod uses.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = new StreamCodec<>() {
        @Override
        public void encode(FriendlyByteBuf buffer, Integer value) {
            buffer.writeInt(value);
        }

        @Override
        public Integer decode(FriendlyByteBuf buffer) {
            return buffer.readInt();
        }
    };

    private ByteBufCodecs() {
    }
}
