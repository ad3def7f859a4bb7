import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The six minigames as the menu joins them: listed for the story, single play, help and high
 * scores, and each one started from the list and answering its keys.
 */
public class MinigamesTest {
    private final Phone phone = new Phone();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Unlocks everything with the code for it, so each minigame can be chosen from the list. */
    private void unlocked() throws Exception {
        phone.toMainMenu("src/test/resources/cheats.jad");
        phone.cheat("886200");
    }

    /** CityChase from the single list, driving in its first wave: the car's object. */
    private int cityChaseCar() throws Exception {
        unlocked();
        phone.playSingle(0);
        phone.press(Phone.FIRE);
        phone.waitFor("CityChase.phase", 2);
        return phone.getInt("CityChase.carSprite");
    }

    /**
     * Hides the program, so its game loop stops, and returns the minigame in screens[screen] for
     * frames that the test runs itself with no key held.
     */
    private Object hidden(int screen) throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        phone.set("Device.keys", 0);
        return ((Object[]) phone.get("SpriteEngine.screens"))[screen];
    }

    /** An object of type at pixel x, y with flags, through SpriteEngine.spawn. */
    private int spawn(int type, int x, int y, int flags) throws Exception {
        return (Integer) phone.call("SpriteEngine.spawn", new Class<?>[]{int.class, int.class, int.class, int.class, int.class, int.class, int.class},
                type, x, y, 0, flags, 0, 0);
    }

    /** One frame of a hidden minigame's own rules. */
    private static void update(Object screen) throws Exception {
        screen.getClass().getMethod("update").invoke(screen);
    }

    @Test
    public void theSixAreListedForStorySinglePlayHelpAndHighScores() throws Exception {
        phone.toMainMenu("src/test/resources/cheats.jad");
        phone.toHelp();
        assertArrayEquals(new int[]{42, 43, 44}, phone.rows());
        phone.typeCode("886200");
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{42, 43, 44, 45, 46, 47, 48, 49}, phone.rows());
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{64, 69, 70, 65, 71, 72, 66, 73, 67}, phone.rows());
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{68, 69, 70, 71, 72, 73}, phone.rows());
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(7, phone.getInt("Progress.currentState"));
        assertArrayEquals(new int[]{68, 69, 70, 71, 72, 73}, phone.rows());
        phone.press(Phone.LEFT);
        assertEquals(5, phone.getInt("Progress.selectedIndex"));
        assertEquals("KID", ((String[]) phone.screen(5, "names"))[0]);
    }

    @Test
    public void cityChaseJumpsOnFireInABossWave() throws Exception {
        int car = cityChaseCar();
        // On the road the turret bobs at most 2 px off the car.
        assertTrue(phone.at("SpriteEngine.posX", phone.getInt("CityChase.turretSprite")) - phone.at("SpriteEngine.posX", car) <= 2 << 10);
        phone.press(Phone.FIRE);
        assertTrue((phone.at("SpriteEngine.flags", car) & 0x10000000) != 0);
    }

    @Test
    public void cityChaseABombThatReachedTheRoadHurtsTheCarItTouches() throws Exception {
        int car = cityChaseCar();
        int health = phone.getInt("CityChase.health");
        // Below the road the bomb lands at once, just ahead of the car, and scrolls under it.
        spawn(54, (phone.at("SpriteEngine.posX", car) >> 10) + 40, phone.getInt("CityChase.groundY") + 1, 0);
        Thread.sleep(400);
        assertTrue(phone.getInt("CityChase.health") < health);
    }

    @Test
    public void cannonBallLaunchesTheBallAndAHitSendsItOnAtPartOfItsSpeed() throws Exception {
        unlocked();
        phone.playSingle(1);
        phone.press(Phone.FIRE);
        int ball = phone.getInt("CannonBall.ballId");
        int x = phone.at("SpriteEngine.posX", ball);
        phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertTrue(phone.at("SpriteEngine.posX", ball) > x);

        // Flying 40 px right and 2 px down a frame, the ball crosses the left side of a type 34
        // object; a plain hit keeps 60 percent of its speed, 40 * 1024 * 60 / 100.
        Object cannonBall = hidden(1);
        int y = phone.getInt("CannonBall.groundY") - 60;
        ((int[]) phone.get("SpriteEngine.posY"))[ball] = y << 10;
        ((int[]) phone.get("SpriteEngine.velX"))[ball] = 40 << 10;
        ((int[]) phone.get("SpriteEngine.velY"))[ball] = 2 << 10;
        spawn(34, phone.at("SpriteEngine.posX", ball) >> 10, y + 12, 144);
        update(cannonBall);
        assertEquals(24576, phone.getInt("CannonBall.bounceForce"));

        // In the next frame the ball moves within another object's grown box but crosses none of
        // its sides, so that object is not struck.
        ((int[]) phone.get("SpriteEngine.velX"))[ball] = 2 << 10;
        ((int[]) phone.get("SpriteEngine.velY"))[ball] = 2 << 10;
        int near = spawn(34, phone.at("SpriteEngine.posX", ball) >> 10, (phone.at("SpriteEngine.posY", ball) >> 10) + 12, 144);
        update(cannonBall);
        assertEquals(0, phone.at("SpriteEngine.flags", near) & 64);
    }

    @Test
    public void cannonBallKeepsItsMessageUpWhileBoostIsStillHeld() throws Exception {
        unlocked();
        phone.playSingle(1);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
        phone.waitFor("CannonBall.phase", 4);
        Thread.sleep(500);
        assertEquals(true, phone.get("SpriteEngine.messageShown"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.FIRE);
    }

    @Test
    public void stackEmUpDropsThePieceTheGliderCarries() throws Exception {
        unlocked();
        phone.playSingle(2);
        phone.press(Phone.FIRE);
        // The glider comes in from a side with a piece; a release counts once it is on screen.
        int x;
        while (!Integer.valueOf(55).equals(phone.screen(2, "softKeyIcon"))
                || (x = phone.at("SpriteEngine.posX", phone.getInt("StackEmUp.gliderNode")) >> 10) < 20 || x > 150) {
            Thread.sleep(50);
        }
        phone.press(Phone.FIRE);
        assertEquals(0, phone.screen(2, "softKeyIcon"));
    }

    @Test
    public void pdaWalksRightAndTakesEachDotItTouches() throws Exception {
        unlocked();
        phone.playSingle(3);
        phone.press(Phone.FIRE);
        phone.waitFor("SpriteEngine.messageShown", false);
        int player = phone.getInt("PDA.playerIndex");
        int x = phone.at("SpriteEngine.posX", player);
        phone.hold(Phone.RIGHT, 600);
        assertTrue(phone.at("SpriteEngine.posX", player) > x);

        // Two dots where the player stands are both taken in one frame.
        Object pda = hidden(3);
        int remaining = phone.getInt("PDA.remaining");
        for (int i = 0; i < 2; i++) {
            spawn(41, phone.at("SpriteEngine.posX", player) >> 10, phone.at("SpriteEngine.posY", player) >> 10, 0);
        }
        update(pda);
        assertEquals(remaining - 2, phone.getInt("PDA.remaining"));
    }

    @Test
    public void missileMastarSteersUp() throws Exception {
        unlocked();
        phone.playSingle(4);
        phone.waitFor("SpriteEngine.messageShown", true);
        phone.press(Phone.FIRE);
        phone.waitFor("MissileMastar.phase", 2);
        int player = phone.getInt("MissileMastar.playerIndex");
        int y = phone.at("SpriteEngine.posY", player);
        phone.hold(Phone.UP, 600);
        assertTrue(phone.at("SpriteEngine.posY", player) < y);
    }

    @Test
    public void chickenLickinMovesThePaddleLeftAndItsLeftEndSendsTheChickenLeft() throws Exception {
        unlocked();
        phone.playSingle(5);
        phone.press(Phone.FIRE);
        int paddle = phone.getInt("ChickenLickin.paddleIndex");
        int x = phone.at("SpriteEngine.posX", paddle);
        phone.hold(Phone.LEFT, 600);
        assertTrue(phone.at("SpriteEngine.posX", paddle) < x);

        // The chicken falls onto the swing's fifth box, once at its left end and once at its
        // middle, with the same random draw: the end pushes 4 px a tick further left.
        Object chickenLickin = hidden(5);
        int chicken = phone.getInt("ChickenLickin.chickenIndex");
        phone.set("ChickenLickin.state", 1);
        ((int[]) phone.get("SpriteEngine.posX"))[paddle] = 80 << 10;
        ((int[]) phone.get("SpriteEngine.anim"))[paddle] = phone.getInt("SpriteEngine.swingAnim");
        ((int[]) phone.get("SpriteEngine.frame"))[paddle] = 8;
        int[] kicks = new int[2];
        for (int i = 0; i < 2; i++) {
            ((int[]) phone.get("SpriteEngine.posX"))[chicken] = (i == 0 ? 80 - 23 : 80 + 8) << 10;
            ((int[]) phone.get("SpriteEngine.posY"))[chicken] = phone.at("SpriteEngine.posY", paddle) + (11 << 10);
            ((int[]) phone.get("SpriteEngine.velX"))[chicken] = 0;
            ((int[]) phone.get("SpriteEngine.velY"))[chicken] = 1024;
            ((java.util.Random) phone.get("Device.random")).setSeed(1);
            update(chickenLickin);
            kicks[i] = phone.at("SpriteEngine.velX", chicken) >> 10;
        }
        assertEquals(-4, kicks[0] - kicks[1]);
    }
}
