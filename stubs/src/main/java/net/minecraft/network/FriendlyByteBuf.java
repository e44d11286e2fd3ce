// Stand-in for Minecraft's FriendlyByteBuf: only what TinyMeMod uses; bytes that a stream codec writes and reads.
package net.minecraft.network;

import java.nio.ByteBuffer;

public class FriendlyByteBuf {
    private final ByteBuffer buffer = ByteBuffer.allocate(1024);

    public void writeInt(int value) { buffer.putInt(value); }

    public int readInt() { return buffer.getInt(); }

    /** Switches from writing to reading what was written. */
    public FriendlyByteBuf flip() {
        buffer.flip();
        return this;
    }
}
