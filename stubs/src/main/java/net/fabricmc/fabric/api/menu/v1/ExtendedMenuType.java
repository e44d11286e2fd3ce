// Stand-in for Fabric API's ExtendedMenuType: only what TinyMeMod uses; the client menu is made from the opening data.
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.jetbrains.annotations.Nullable;

public class ExtendedMenuType<T extends AbstractContainerMenu, D> extends MenuType<T> {
    private final ExtendedFactory<T, D> factory;
    private final StreamCodec<? super FriendlyByteBuf, D> codec;

    public ExtendedMenuType(ExtendedFactory<T, D> factory, StreamCodec<? super FriendlyByteBuf, D> codec) {
        this.factory = factory;
        this.codec = codec;
    }

    /** Sends the opening data through the codec, as the server does, and makes the menu from what arrives. */
    @Override
    @SuppressWarnings("unchecked")
    public T create(int syncId, Inventory inventory, @Nullable Object openingData) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        codec.encode(buffer, (D) openingData);
        return factory.create(syncId, inventory, codec.decode(buffer.flip()));
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends AbstractContainerMenu, D> {
        T create(int syncId, Inventory inventory, D data);
    }
}
