/*
 * Checks SpriteEngine's static rules frame by frame. Each test starts from a reset engine with a
 * 176 by 400 world and spawns objects into the shared static arrays. It then advances them through
 * the private step method and compares positions, velocities, flags, animation rows, list links
 * and camera values with numbers worked out by hand. Positions and speeds are fixed point with 10
 * fraction bits, so 12 << 10 is 12 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of SpriteEngine that the minigames rest on, one frame at a time.
 */
public class EngineRulesTest {
    @Before
    public void emptyWorld() {
        SpriteEngine.reset();
        SpriteEngine.setViewport(22, 176, 160);
        SpriteEngine.worldWidth = 176;
        SpriteEngine.worldHeight = 400;
        // With this delta one frame moves a sprite by its whole velocity, so a velY of 2048 adds
        // exactly 2 px, and timers drop by 100 a frame, 500 to 400 below.
        Device.frameDelta = 100;
    }

    /**
     * step is private and static, so it is opened by reflection on each call and invoked with a
     * null target; an exception inside it arrives wrapped in InvocationTargetException.
     */
    private static void frame() throws Exception {
        Method step = SpriteEngine.class.getDeclaredMethod("step");
        step.setAccessible(true);
        step.invoke(null);
    }

    @Test
    public void motionFollowsVelocityGravityAndStopsAtAMoveTarget() throws Exception {
        int ball = SpriteEngine.spawn(28, 10, 10, 0, 0x10000000, 0, 0);
        SpriteEngine.setMotion(ball, 64, 2048, 0, -1, -1);
        assertEquals(0, SpriteEngine.velX[ball]);
        assertEquals(2048, SpriteEngine.velY[ball]);
        frame();
        // The frame moves by the old velocity first, 10 << 10 plus 2048 giving 12 << 10, and only
        // then adds 4096 of gravity.
        assertEquals(12 << 10, SpriteEngine.posY[ball]);
        assertEquals(2048 + 4096, SpriteEngine.velY[ball]);

        int glider = SpriteEngine.spawn(13, 100, 50, 0, 0, 0, 0);
        // Target x 40 px at 25 px a frame from x 100: two frames reach 50, and the third, which
        // would land at 25, stops on 40 and clears velX.
        SpriteEngine.moveSprite(glider, 40 << 10, 50 << 10, 25 << 10, -1, -1);
        assertTrue(SpriteEngine.velX[glider] < 0);
        frame();
        frame();
        assertEquals(50 << 10, SpriteEngine.posX[glider]);
        frame();
        assertEquals(40 << 10, SpriteEngine.posX[glider]);
        assertEquals(0, SpriteEngine.velX[glider]);

        SpriteEngine.flags[glider] |= 0x10;
        SpriteEngine.velX[glider] = 1024;
        frame();
        assertEquals(40 << 10, SpriteEngine.posX[glider]);
    }

    @Test
    public void animationsHoldRemoveHideOrGoOnWithAnotherRow() throws Exception {
        int paddle = SpriteEngine.spawn(60, 0, 0, SpriteEngine.swingAnim, 0, 0, 0);
        int brick = SpriteEngine.spawn(64, 0, 0, SpriteEngine.hitAnim, 0, 0, 0);
        int smoke = SpriteEngine.spawn(7, 0, 0, SpriteEngine.smokeAnim, 0, 0, 0);
        int die = SpriteEngine.spawn(37, 0, 0, SpriteEngine.animDie, 0, 0, 0);
        for (int i = 0; i < 8; i++) {
            frame();
        }
        // The swing goes on with row 0, the hit row hides its sprite with flag 8 and stays set,
        // the die row holds its frame and the smoke sprite leaves the list.
        assertEquals(0, SpriteEngine.anim[paddle]);
        assertTrue((SpriteEngine.flags[brick] & 8) != 0);
        assertEquals(SpriteEngine.hitAnim, SpriteEngine.anim[brick]);
        assertEquals(0x10003, SpriteEngine.animations[SpriteEngine.animDie][SpriteEngine.frame[die] + 2]);
        for (int id = SpriteEngine.firstSprite; id > -1; id = SpriteEngine.nextSprite[id]) {
            assertTrue(id != smoke);
        }
    }

    @Test
    public void theListKeepsCreationOrderAndForgetsRemovedAndLostObjects() throws Exception {
        int a = SpriteEngine.spawn(5, 0, 0, 0, 0, 0, 0);
        int b = SpriteEngine.spawn(5, 0, 0, 0, 0, 0, 0);
        int c = SpriteEngine.spawn(5, 0, 900, 0, 0, 0, 0);
        int d = SpriteEngine.spawn(33, -1000, -1000, 0, 2, 0, 0);
        SpriteEngine.setTimer(a, 1, 500);
        // Flag 4 drops b, c lies below the 400-high world, and d lies far outside it but carries
        // flag 2, so after one frame only a and d remain, in spawn order.
        SpriteEngine.flags[b] |= 4;
        frame();
        assertEquals(a, SpriteEngine.firstSprite);
        assertEquals(d, SpriteEngine.nextSprite[a]);
        assertEquals(-1, SpriteEngine.nextSprite[d]);
        assertEquals(400, SpriteEngine.getTimer(a, 1));
        SpriteEngine.remove(a);
        assertEquals(0, SpriteEngine.getTimer(a, 1));
        assertEquals(d, SpriteEngine.firstSprite);

        // The stackNext chain is separate from the main list, with -1 for empty, so it takes a
        // even after its removal; each link appends at the tail, giving a, b, c, and unlinking a
        // makes b the head.
        int head = SpriteEngine.linkSprite(-1, a);
        head = SpriteEngine.linkSprite(head, b);
        head = SpriteEngine.linkSprite(head, c);
        assertEquals(c, SpriteEngine.stackNext[b]);
        head = SpriteEngine.unlinkSprite(head, a);
        assertEquals(b, head);

        SpriteEngine.clearSprites();
        int spawned = 0;
        while (SpriteEngine.spawn(5, 0, 0, 0, 0, 0, 0) >= 0) {
            spawned++;
        }
        assertEquals(128, spawned);
    }

    @Test
    public void boxesSegmentsAndAnglesMeetWhereTheyShould() {
        assertTrue(SpriteEngine.overlaps(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(SpriteEngine.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(SpriteEngine.intersects(0, 0, 10, 10, 0, 10, 10, 0));
        assertEquals(5, SpriteEngine.hitX);
        assertEquals(5, SpriteEngine.hitY);
        assertFalse(SpriteEngine.intersects(0, 0, 4, 4, 0, 10, 10, 0));
        // Angles run 0 to 255 round a circle with y pointing down, so up is 192, left 128, and 64
        // in setMotion above is straight down.
        assertEquals(192, SpriteEngine.angle(0, -100));
        assertEquals(128, SpriteEngine.angle(-100, 0));
        int car = SpriteEngine.spawn(43, 0, 0, 0, 0, 0, 0);
        int shot = SpriteEngine.spawn(57, 47, 10, 0, 0, 0, 0);
        assertTrue(SpriteEngine.collides(car, shot, 0, 0));
        assertFalse(SpriteEngine.collides(car, shot, 10, 0));
    }

    @Test
    public void theCameraStaysInTheWorldAndEasesToItsTarget() throws Exception {
        // x clamps to 0 because world and view are both 176 wide, and y clamps to 400 minus 160.
        SpriteEngine.focus(170 << 10, 390 << 10, false);
        assertEquals(0, SpriteEngine.cameraX);
        assertEquals(240, SpriteEngine.cameraY);
        SpriteEngine.focus(0, 0, true);
        assertTrue(SpriteEngine.scrolling);
        Method move = SpriteEngine.class.getDeclaredMethod("moveCamera");
        move.setAccessible(true);
        for (int i = 0; i < 40; i++) {
            move.invoke(null);
        }
        assertEquals(0, SpriteEngine.cameraY);
        assertFalse(SpriteEngine.scrolling);
        SpriteEngine.centerCamera(88, 400 - 80, 36);
        assertEquals(0, SpriteEngine.cameraX);
        assertEquals(240, SpriteEngine.cameraY);
    }
}
