/*
 * Runs the game client as the owner through TestHost.joinWithClient and checks the companion as
 * that client draws it. render builds the renderer's state for one frame, paint draws a screen
 * into an image and returns its text, and pitchOffset measures the drawn head against the entity.
 * The tests cover the owner's skin and name tag, copied shield blocking, the sit button, and the
 * nod after a kill.
 */
package talnetor.tinymemod.client;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.TestHost;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.menu.CompanionScreen;
import talnetor.tinymemod.presentation.ExpressionSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import java.awt.image.BufferedImage;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client as its player sees the companion: its render state, the menu screen and the victory nod. */
class CompanionClientTest {
    /** The centre of the Sit/Follow button, with the panel centred in the host's 320x240 window. */
    private static final int BUTTON_X = 214;
    private static final int BUTTON_Y = 41;
    private final Minecraft client = Minecraft.getInstance();

    @Test
    void anOwnedCompanionWearsItsOwnersSkinShowsItsTagWhileLookedAtAndBlocksWithItsOwner() {
        MinecraftServer server = TestHost.server();
        // Joining with the client makes client.level hold this owner as its first player, which
        // the skin check relies on.
        ServerPlayer alex = TestHost.joinWithClient(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, alex, 0);
        alex.getInventory().setItem(9, new ItemStack(Items.SHIELD));
        alex.interactOn(companion, InteractionHand.MAIN_HAND);
        alex.containerMenu.clicked(15, 0, ClickType.QUICK_MOVE, alex);
        alex.containerMenu.clickMenuButton(alex, 0);
        alex.closeContainer();

        // Two blocks north of the companion at (0.5, 0.5), yaw 0 faces south toward it and pitch
        // 30 looks slightly down.
        alex.snapTo(0.5, 64.0, -1.5, 0.0F, 30.0F);
        // One tick carries the new facing to the client before the state is built.
        TestHost.tick(server, 1);
        AvatarRenderState state = render(companion);
        assertEquals(client.level.players().getFirst().getSkin(), state.skin);
        assertNotEquals(DefaultPlayerSkin.getDefaultSkin(), state.skin);
        // A level-0 companion has 10 health and no armor; two spaces separate the parts.
        assertEquals("♥ 10/10  🛡 0", state.nameTag.getString());
        alex.setYRot(180.0F);
        TestHost.tick(server, 1);
        // Turned to yaw 180 the owner faces away, so no tag is drawn.
        assertNull(render(companion).nameTag);

        alex.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        alex.startUsingItem(InteractionHand.OFF_HAND);
        TestHost.tick(server, 10);
        state = render(companion);
        // After 10 ticks of the owner raising an offhand shield, the companion's left arm shows
        // the block pose with the offhand in use.
        assertEquals(HumanoidModel.ArmPose.BLOCK, state.leftArmPose);
        assertTrue(state.isUsingItem && state.useItemHand == InteractionHand.OFF_HAND);
    }

    @Test
    void clickingTheScreensButtonMakesTheCompanionSitAndTheButtonThenReadsFollow() {
        MinecraftServer server = TestHost.server();
        ServerPlayer alex = TestHost.joinWithClient(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, alex, 0);
        alex.interactOn(companion, InteractionHand.MAIN_HAND);
        CompanionScreen screen = assertInstanceOf(CompanionScreen.class, client.screen);
        // Hovering the button paints its label and then its hover text.
        assertEquals(List.of("Sit", "Tell TinyMeMod companion to sit"), paint(screen, BUTTON_X, BUTTON_Y));

        assertTrue(screen.mouseClicked(new MouseButtonEvent(BUTTON_X, BUTTON_Y, 0), false));
        // With the mouse at the corner only the label paints, now reading Follow.
        assertEquals(List.of("Follow"), paint(screen, 0, 0));
    }

    @Test
    void afterAKillTheCompanionNodsOnTheClient() {
        MinecraftServer server = TestHost.server();
        ServerPlayer alex = TestHost.joinWithClient(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, alex, 0);
        TestHost.tick(server, 20);
        Zombie zombie = TestHost.zombie(server.overworld(), 4.5, 0.5);
        zombie.setHealth(2.0F);

        float before = 0.0F;
        // The offset is taken before each tick, so when the zombie dies it holds the offset from
        // just before the killing tick; 100 ticks bound the fight.
        for (int tick = 0; tick < 100 && zombie.isAlive(); tick++) {
            before = pitchOffset(companion);
            TestHost.tick(server, 1);
        }
        assertTrue((companion.expressionFlags() & ExpressionSync.BIT_VICTORY_NOD) != 0);
        float high = before;
        float low = before;
        for (int tick = 0; tick < 12; tick++) {
            high = Math.max(high, pitchOffset(companion));
            low = Math.min(low, pitchOffset(companion));
            TestHost.tick(server, 1);
        }
        // Within 12 ticks the offset must swing more than 2.5 above and more than 2.5 below that
        // baseline; before 0, high 3, low -3 passes.
        assertTrue(high - before > 2.5F && before - low > 2.5F, before + " " + high + " " + low);
    }

    private static AvatarRenderState render(CompanionEntity companion) {
        // Partial tick 1.0 takes the entity's current tick values without blending toward the
        // previous one.
        return (AvatarRenderState) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(companion)
                .createRenderState(companion, 1.0F);
    }

    /** How far the drawn head's pitch is turned from the entity's own. */
    private static float pitchOffset(CompanionEntity companion) {
        return render(companion).xRot - companion.getXRot();
    }

    private static List<String> paint(CompanionScreen screen, int mouseX, int mouseY) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(
                new BufferedImage(Minecraft.WINDOW_WIDTH, Minecraft.WINDOW_HEIGHT, BufferedImage.TYPE_INT_ARGB));
        // Deferred elements are extracted after the screen, so their text comes last in the
        // returned list.
        screen.extractRenderState(g, mouseX, mouseY, 1.0F);
        g.extractDeferredElements();
        return g.paintedText();
    }
}
