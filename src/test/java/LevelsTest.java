/*
 * Plays the first levels in one run. The tests run in name order, and each starts where the last
 * one left Neetu: the briefing, movement, weapons and enemies, death and retry, completion with
 * its save, and turret targeting. Before the first level opens, the emulator's Device is wrapped
 * so that vibrate calls are counted, and vibration is switched on through the main menu's Options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Jobs 9 and 14: a level's briefing, keys, weapons, enemies, death and retry, completion and the next level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest extends GameHarness {

    /**
     * The setup expects exactly one vibration, from switching vibration on. Later checks compare
     * the count before and after an event.
     */
    static int vibrations = 0;

    @BeforeClass
    public static void vibrationOnThenTheFirstLevel() throws Exception {
        Device device = DeviceFactory.getDevice();
        // The proxy passes every Device call unchanged to the original device and counts only
        // those named vibrate.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations++;
                    }
                    return method.invoke(device, args);
                }));
        toMainMenu(false);
        press(DOWN);
        waitFor("Options", 2000, () -> SpaceMenuScreen.stage == 2);
        scrolled();
        press(RIGHT_SOFT);
        press(DOWN);
        waitFor("Vibration", 2000, () -> intField(Transition.screens[1], "subIndex") == 1);
        scrolled();
        // LEFT on the Vibration item, then RIGHT_SOFT to apply, turns it on, and that must vibrate
        // once.
        press(LEFT);
        press(RIGHT_SOFT);
        assertEquals("turning it on vibrates", 1, vibrations);
        press(LEFT_SOFT);
        press(UP);
        waitFor("New Game", 2000, () -> SpaceMenuScreen.stage == 1);
        scrolled();
        toLevel(0);
    }

    /** Puts Neetu 7 units before an enemy, facing it. */
    static void standBefore(NodeTransform enemy) throws Exception {
        float[] m = player();
        // Under the canvas lock, the change lands between frames. The rotation terms are reset to
        // no yaw. The translation, held in elements 3 and 11 of the row-major matrix, becomes the
        // enemy's x and its z plus 7: an enemy at x 2, z -30 puts her at x 2, z -23.
        synchronized (Transition.current) {
            m[0] = 1; m[2] = 0; m[8] = 0; m[10] = 1;
            m[3] = enemy.getX();
            m[11] = enemy.getZ() + 7;
        }
    }

    static float[] position() throws Exception {
        float[] m = player();
        // Returns x, z and m[0]; m[0] is a rotation term, so it changes when she turns.
        return new float[] {m[3], m[11], m[0]};
    }

    @Test
    public void a_theLevelStartsWithItsBriefing() throws Exception {
        assertTrue(level() instanceof GameStage);
        pause(300);
        assertTrue("the briefing", textIn(84, 160) > 0);
        assertEquals(80, PlayScene.playerHealth);
    }

    @Test
    public void b_theKeyBitsMoveTurnAndStrafe() throws Exception {
        // Forward must lower z by more than a unit and leave x alone. Key 3 (key bit 128) must
        // raise x and leave z alone. LEFT (key bit 4) must change the rotation term.
        float[] start = position();
        hold(UP, 300);
        float[] moved = position();
        assertTrue("forward", moved[1] < start[1] - 1);
        assertEquals(start[0], moved[0], 0.01f);
        hold(KEY3, 300);
        float[] strafed = position();
        assertTrue("strafe right", strafed[0] > moved[0]);
        assertEquals(moved[1], strafed[1], 0.01f);
        hold(LEFT, 300);
        assertNotEquals("turn", strafed[2], position()[2], 0.01f);
    }

    @Test
    public void c_enemiesHurtThePlayerAndTheGunHurtsThem() throws Exception {
        press(POUND);
        assertTrue("the sword", (Boolean) field(Actor.swordMesh, "rendering"));
        press(STAR);
        assertFalse((Boolean) field(Actor.swordMesh, "rendering"));
        assertTrue("the gun", (Boolean) field(Actor.gunMesh, "rendering"));

        // aim at the other enemy, then stand before the first one, facing it
        Turret other = (Turret) field(level(), "rightShip");
        // Aiming at rightShip first sets rightHitting. The later shot must still leave it at 100,
        // so the gun hurts only what is aimed at when it fires.
        standBefore(other);
        waitFor("the other enemy aimed at", 5000, () -> (Boolean) field(level(), "rightHitting"));
        Object enemy = field(level(), "leftShip");
        standBefore((NodeTransform) enemy);
        int vibrated = vibrations;
        waitFor("the enemy hurts", 10000, () -> PlayScene.playerHealth < 80);
        assertTrue("damage vibrates", vibrations > vibrated);
        // After 600 ms, health must still be at least 64, so the attack costs at most 16 of the
        // 80.
        pause(600);
        assertTrue("an attack costs a few points", PlayScene.playerHealth >= 64);
        waitFor("the enemy in sight", 5000, () -> level().visible);
        int before = ((Number) field(enemy, "health")).intValue();
        press(FIRE);
        assertTrue("the shot hurts", ((Number) field(enemy, "health")).intValue() < before);
        assertEquals("the enemy no longer aimed at", 100, other.health);
        pause(100);
        int bar = 0;
        for (int pixel : pixels()) {
            bar += (pixel & 0xffffff) == 0xe03030 ? 1 : 0;
        }
        assertTrue("its health bar", bar > 0);
    }

    @Test
    public void d_deathShowsRetryAndRightSoftRestartsWithTheHealthTheLevelWasEnteredWith() throws Exception {
        // Two LEFT_SOFT presses reach the pause menu. Two UPs from its first item must land on
        // index 2, Main menu.
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor("the pause menu", 2000, () -> Transition.screen == 4);
        press(UP);
        scrolled();
        press(UP);
        waitFor("Main menu", 3000, () -> MenuScreen.menuIndex == 2);
        scrolled();
        press(RIGHT_SOFT);
        waitFor("the main menu", 2000, () -> Transition.screen == 1);
        press(DOWN);
        waitFor("New Game", 2000, () -> SpaceMenuScreen.stage == 1);
        scrolled();
        // Set before toLevel saves the record that the level's start loads. The retry must bring
        // back this 70, not the 0 set below.
        PlayScene.playerHealth = 70;
        toLevel(1);
        assertTrue(level() instanceof LevelScene);
        float[] start = position();

        // Zero health alone must bring up the retry text; no enemy is involved.
        PlayScene.playerHealth = 0;
        waitFor("the retry text", 10000, () -> PlayScene.retryPending);
        pause(200);
        assertTrue(textIn(100, 130) > 0);
        press(RIGHT_SOFT);
        assertFalse(PlayScene.retryPending);
        assertEquals(70, PlayScene.playerHealth);
        assertEquals(start[0], position()[0], 0.01f);
        hold(UP, 300);
        // In this level, forward lowers x.
        assertTrue("she moves again", position()[0] < start[0] - 1);
    }

    @Test
    public void e_completingALevelSavesShowsTheMessageAndStartsTheNext() throws Exception {
        // the exit lies straight ahead of the start
        Transition.current.keyPressed(UP);
        // The key is held down by hand until x drops below 44, so she walks for as long as the
        // exit takes.
        waitFor("the exit", 5000, () -> player()[3] < 44);
        Transition.current.keyReleased(UP);
        // One-element arrays let the lambda hand values out, since it can capture only effectively
        // final locals. The lambda runs under the canvas lock, so the record is read on the first
        // frame that shows the message.
        byte[][] saved = new byte[1][];
        int[] health = new int[1];
        waitFor("level complete", 5000, () -> { // the record as the message's first frame left it
            if (PlayScene.messageVisible) {
                RecordStore store = RecordStore.openRecordStore("SaveData", false);
                saved[0] = store.getRecord(1);
                store.closeRecordStore();
                health[0] = PlayScene.playerHealth;
            }
            return PlayScene.messageVisible;
        });
        assertEquals(2, PlayScene.levelIndex);
        // Byte 0 of record 1 holds the next level's index, and byte 1 holds the health.
        assertEquals("the next level", 2, saved[0][0]);
        assertEquals("the health", health[0], saved[0][1]);
        pause(300);
        assertTrue(textIn(100, 130) > 0);
        press(RIGHT_SOFT);
        assertFalse(PlayScene.messageVisible);
        assertTrue(level() instanceof GameScene);
    }

    @Test
    public void f_theGunHurtsOnlyTheTurretAimedAt() throws Exception {
        // Completion has just started the next level, so it must be ready before the gun is chosen
        // and turrets are aimed at.
        waitFor("the level is ready", 5000, () -> level().ready);
        press(STAR);
        Turret first = (Turret) field(level(), "gunner1");
        Turret second = (Turret) field(level(), "gunner2");
        standBefore(second);
        waitFor("the second turret aimed at", 5000, () -> (Boolean) field(level(), "gunner2Hit"));
        standBefore(first);
        waitFor("the first turret aimed at", 5000, () -> (Boolean) field(level(), "gunner1Hit"));
        press(FIRE);
        // One shot must leave the first turret at 80, while the second, aimed at earlier, stays at
        // 100.
        assertEquals(80, first.health);
        assertEquals("the turret no longer aimed at", 100, second.health);
    }
}
