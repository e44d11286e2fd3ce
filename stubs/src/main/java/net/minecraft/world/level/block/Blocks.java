// Stand-in for Minecraft's Blocks: only the blocks TinyMeMod and its jobs use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block(false);
    public static final Block STONE = new Block(true);
    public static final Block GRASS_BLOCK = new Block(true);
    public static final Block NETHERRACK = new Block(true);
    public static final Block WATER = new LiquidBlock(Fluids.WATER);
    public static final Block LAVA = new LiquidBlock(Fluids.LAVA);
    public static final Block FIRE = new Block(false);
    public static final Block SOUL_FIRE = new Block(false);
    public static final Block CACTUS = new Block(true);
    public static final Block MAGMA_BLOCK = new Block(true);
    /**
     * A full colliding block in this stub; Minecraft's campfire collides only over its lower seven
     * sixteenths.
     */
    public static final Block CAMPFIRE = new Block(true);
    public static final Block SOUL_CAMPFIRE = new Block(true);
    public static final Block POWDER_SNOW = new Block(false);
    public static final Block SWEET_BERRY_BUSH = new Block(false);
    public static final Block WITHER_ROSE = new Block(false);
    public static final Block NETHER_PORTAL = new Block(false);
    public static final Block END_PORTAL = new Block(false);
    public static final Block END_GATEWAY = new Block(false);
    public static final Block OAK_DOOR = new DoorBlock(BlockSetType.OAK);

    private Blocks() {
    }
}
