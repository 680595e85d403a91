/*
 * Checks GameBoard's actor rules by calling update() directly, without the game loop. The room()
 * helper puts the hero on the floor of room r in level 1 and picks which actors are live through
 * the roomItems mask: bit i-1 keeps actor i, so 1 keeps actor 1, 2 actor 2, 4 actor 3 and 8 actor
 * 4. Each check then reads the shared static GameScreen fields (state, alarm, counters, roomItems)
 * after a few ticks. room() resets alarm and state first so that one test does not leak into the
 * next. The last test reads the level data itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameBoard's rules: guards, cameras, pick-ups, the terminal and the data. */
public class ActorTest {

    /** Level 1 with only the actors of room r whose bits are given, and the hero at x on the floor. */
    static GameScreen room(int r, int bits, int x) throws Exception {
        GameScreen game = Phone.level(1);
        GameScreen.room = r;
        GameScreen.roomItems[r] = (byte) bits;
        game.setupSlot();
        // dark is cleared after setupSlot, which sets it from the room, so every test starts lit
        // unless it darkens the room again.
        game.board.dark = false;
        GameScreen.alarm = 0;
        GameScreen.state = GameScreen.STATE_GAME;
        game.board.posX[0] = x;
        // Feet at 232, the floor: 209 plus the hero's 23 px height.
        game.board.posY[0] = 232 - 23;
        return game;
    }

    @Test
    public void aGuardWalksToAndFroTurningAtWallsAndDrops() throws Exception {
        GameBoard board = room(0, 2, 9).board;
        // Dark stops the guard from seeing the hero, so the alarm cannot end play while it walks.
        // 600 ticks at 1 px every other tick give 300 px, enough to cross its 80 px beat both
        // ways.
        board.dark = true;
        int min = 999;
        int max = -999;
        for (int i = 0; i < 600; i++) {
            board.update();
            min = Math.min(min, board.posX[2]);
            max = Math.max(max, board.posX[2]);
        }
        assertEquals(64, min);
        assertEquals(144, max);

        // On room 1's platform, from x 96 to 135, the guard turns where the floor ends.
        board = room(1, 1, 9).board;
        board.dark = true;
        board.kind[1] = GameBoard.KIND_GUARD;
        board.posX[1] = 100;
        // Feet at 216, the top of the platform.
        board.posY[1] = 216 - 23;
        min = 999;
        max = -999;
        for (int i = 0; i < 300; i++) {
            board.update();
            min = Math.min(min, board.posX[1]);
            max = Math.max(max, board.posX[1]);
        }
        assertEquals(96, min);
        // At 128 the box spans 128 to 135, and one more step would put its front at 136, past the
        // platform, so the guard turns. The hero at 9 is out of near()'s reach, so play goes on.
        assertEquals(128, max);
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);
    }

    @Test
    public void aCameraSeesTheHeroInFrontOnItsLevelWhileLitThenWaitsASecond() throws Exception {
        // Actor 3 stays at 200, so it faces left (x not under 120). The hero at 170 is 30 px in
        // front of it, under the 48 px limit.
        GameScreen game = room(0, 4, 170);
        GameBoard board = game.board;
        board.update();
        assertEquals(1, GameScreen.alarm);
        // A sighting sets seenDelay to 28. The next 27 ticks count it down to 1, the following
        // tick to 0, and the tick after that sees the hero again: the second alarm comes 29 ticks
        // after the first.
        LevelTest.ticks(board, 27, false, false, false);
        assertEquals(1, GameScreen.alarm);
        LevelTest.ticks(board, 2, false, false, false);
        assertEquals(2, GameScreen.alarm);
        assertEquals(200, board.posX[3]);

        // At 220 the hero is behind the left-facing camera.
        game = room(0, 4, 220);
        LevelTest.ticks(game.board, 30, false, false, false);
        assertEquals(0, GameScreen.alarm);
        game = room(0, 4, 170);
        game.board.posY[0] = 232 - 23 - 40;
        // Raised 40 px and still rising, the hero's feet end above the band that reaches 8 px over
        // the camera's bottom.
        game.board.speedY = -6;
        game.board.update();
        assertEquals(0, GameScreen.alarm);
        game = room(0, 4, 170);
        game.board.dark = true;
        LevelTest.ticks(game.board, 30, false, false, false);
        assertEquals(0, GameScreen.alarm);
    }

    @Test
    public void fullAlarmOrTouchingAGuardIsCaught() throws Exception {
        GameScreen game = room(0, 4, 170);
        // One more sighting brings the alarm to 10, which calls caught(). caught() sets alarm 10,
        // timer 0 and counter 255.
        GameScreen.alarm = 9;
        game.board.update();
        assertEquals(GameScreen.STATE_CAUGHT, GameScreen.state);
        assertEquals(10, GameScreen.alarm);
        assertEquals(0, GameScreen.timer);
        assertEquals(255, GameScreen.counter);

        game = room(0, 2, 9);
        game.board.dark = true;
        // The hero is 6 px from the guard, inside near()'s reach of 8. Dark rules out a sighting,
        // so the touch alone must catch him.
        game.board.posX[0] = game.board.posX[2] + 6;
        game.board.update();
        assertEquals(GameScreen.STATE_CAUGHT, GameScreen.state);
        assertEquals(10, GameScreen.alarm);
    }

    @Test
    public void theActionKeyBesideACameraSwitchesItOffForTheWholeLevel() throws Exception {
        // The hero at 192 is 8 px from the camera at 200, within the reach of 12. Dark keeps the
        // camera from seeing him on the same tick that switches it off.
        GameScreen game = room(0, 4, 192);
        GameScreen.hacked = 0;
        game.board.dark = true;
        game.board.actionKey = true;
        game.board.update();
        assertEquals(1, GameScreen.hacked);
        assertEquals(0, GameScreen.roomItems[0]);
        // Leaving the room and coming back must not bring back the cleared bit.
        GameScreen.room = 1;
        game.setupSlot();
        GameScreen.room = 0;
        game.setupSlot();
        assertEquals(0, GameScreen.roomItems[0]);
        game.board.dark = false;
        // At 170 the camera saw the hero before, but with its bit clear the camera is skipped.
        game.board.posX[0] = 170;
        game.board.update();
        assertEquals(0, GameScreen.alarm);
    }

    @Test
    public void disksAndTheBonusAreTakenWithAMessageAndAreNotDrawnAgain() throws Exception {
        // Bit 1 keeps actor 1, the disk, which the hero at 38 touches.
        GameScreen game = room(0, 1, 38);
        GameScreen.collected = 0;
        game.board.update();
        assertEquals(1, GameScreen.collected);
        assertEquals("Disk found", GameScreen.messages[0]);
        assertEquals("Collected +1", GameScreen.messages[1]);
        assertEquals(GameScreen.STATE_MESSAGE, GameScreen.state);
        assertEquals(0, GameScreen.roomItems[0]);
        GameScreen.state = GameScreen.STATE_GAME;
        // The cleared bit prevents a second pick-up.
        game.board.update();
        assertEquals(1, GameScreen.collected);

        game = room(1, 2, 9);
        GameScreen.bonus = 0;
        // The bonus stands on room 1's platform, so the hero is put there with his feet at 216.
        game.board.posX[0] = 112;
        game.board.posY[0] = 216 - 23;
        game.board.update();
        assertEquals(1, GameScreen.bonus);
        assertEquals("Bonus found", GameScreen.messages[0]);

        // A taken actor is not drawn: the disk's spot shows no disk colour.
        game = room(0, 0, 9);
        // The value -100 shows whether any actor sprite was positioned. Bits 0 leave every actor
        // inactive, so draw() never moves sprites[1].
        game.board.sprites[1].x = -100;
        LevelTest.frame(game);
        assertEquals(-100, game.board.sprites[1].x);
    }

    @Test
    public void theTerminalStartsTheHackWhenTheActionKeyIsLetGoBesideIt() throws Exception {
        GameScreen game = room(1, 8, 212);
        // These values must be overwritten when the hack starts.
        GameScreen.zoneSpeed = 0;
        GameScreen.zoneOffset = 7;
        GameScreen.missed = true;
        game.board.actionKey = true;
        // Holding the key beside the terminal only arms it.
        game.board.update();
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);
        game.board.actionKey = false;
        game.board.update();
        assertEquals(GameScreen.STATE_HACK, GameScreen.state);
        assertNotEquals(0, GameScreen.zoneSpeed);
        assertEquals(0, GameScreen.zoneOffset);
        assertFalse(GameScreen.missed);
        assertFalse(GameScreen.stopped);
        assertEquals(0, GameScreen.timer);
        assertEquals(0, GameScreen.counter);

        // At 150 the hero is out of the terminal's reach of 12, so letting go of the key starts
        // nothing.
        game = room(1, 8, 150);
        game.board.actionKey = true;
        game.board.update();
        game.board.actionKey = false;
        game.board.update();
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);
    }

    @Test
    public void everyLevelHasGuardsOrCamerasDisksABonusAndATerminal() throws Exception {
        for (int level = 1; level <= 10; level++) {
            Phone.level(level);
            boolean[] kinds = new boolean[6];
            // Walks the lists of rooms 0 and 1. Each list is a count followed by that many
            // numbers, three per actor (kind, cell x, cell y), so the next list starts count + 1
            // further on.
            for (int j = 0, r = 0; r < 2; r++, j += GameScreen.roomObjects[j] + 1) {
                for (int a = 0; a < GameScreen.roomObjects[j] / 3; a++) {
                    // Every actor starts live.
                    assertTrue((GameScreen.roomItems[r] & (1 << a)) != 0);
                    kinds[GameScreen.roomObjects[j + 1 + a * 3]] = true;
                }
            }
            // Each level needs a guard or a camera, a disk, a bonus and a terminal.
            assertTrue(level + "", (kinds[1] || kinds[2]) && kinds[3] && kinds[4] && kinds[5]);
        }
    }
}
