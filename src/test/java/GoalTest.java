/*
 * Drives GameScreen's own loop through the Phone helpers, pressing key codes and waiting for the
 * static state to change. It checks the flow between play, the hack, the results, levels, the name
 * entry and the ending. Key codes follow MIDP: 48 to 57 are the digits, 42 is star and 35 hash,
 * and -6 and -7 serve as the two soft keys. Static fields are set by hand to enter a state partway
 * through. Each test clears running in finally, so that its loop does not outlive it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The goals through GameScreen's loop: hack, results, levels, names and the ending. */
public class GoalTest {

    /** Level n in play with the game's loop running. */
    static GameScreen playing(int n) throws Exception {
        GameScreen game = Phone.level(n);
        // No actors, so nothing in the rooms can raise the alarm or open a message while a test
        // runs.
        game.board.actorCount = 0;
        Phone.run(game);
        return game;
    }

    static boolean in(int state) throws Exception {
        // Polls until the state is reached, within Phone.until's limit of 5.
        return Phone.until(5, () -> GameScreen.state == state);
    }

    @Test
    public void caughtLeadsToFailedResultsThenTheMenuOrTheNameEntry() throws Exception {
        // Runs twice, with scores 0 and 100000, to cover both ways out of the results.
        for (int score = 0; score <= 100000; score += 100000) {
            GameScreen game = playing(1);
            try {
                game.score = score;
                // The alarm is full before caught(), as a real catch leaves it.
                GameScreen.alarm = 10;
                game.board.caught();
                Thread.sleep(2000);
                Phone.press(game, 53);
                assertTrue(in(GameScreen.STATE_RESULTS));
                assertTrue(game.failed);
                assertEquals(GameScreen.strings[20], game.menu.lines[0]);
                Thread.sleep(2500);
                Phone.press(game, -6);
                // Only a score above zero leads to the name entry.
                assertTrue(in(score > 0 ? GameScreen.STATE_HISCORE : GameScreen.STATE_MENU));
                assertEquals(score, game.score);
                // The left soft key that leaves the results does not also save a blank name.
                Thread.sleep(300);
                assertEquals(score > 0 ? GameScreen.STATE_HISCORE : GameScreen.STATE_MENU, GameScreen.state);
            } finally {
                game.running = false;
            }
        }
    }

    @Test
    public void theHackLightsACodeForAStopInTheZoneAndAMissRaisesTheAlarm() throws Exception {
        GameScreen game = playing(1);
        try {
            GameScreen.alarm = 0;
            // A marker held at 50 and a zone that does not move make the outcome of each press
            // fixed. timer 0 selects the first code.
            GameScreen.markerSpeed = 0;
            GameScreen.marker = 50;
            GameScreen.zoneSpeed = 0;
            GameScreen.timer = 0;
            GameScreen.state = GameScreen.STATE_HACK;
            Thread.sleep(300);
            game.confirmDelay = 0;
            Phone.press(game, 53);
            assertTrue(GameScreen.codeSolved[0]);
            // A hit moves timer from 0 to 1, the next code.
            assertEquals(1, GameScreen.timer);

            // A marker at 2 lies outside the zone.
            GameScreen.marker = 2;
            Thread.sleep(1500);
            game.confirmDelay = 0;
            Phone.press(game, 53);
            assertTrue(GameScreen.missed);
            // missed clears by itself, and the miss leaves the alarm at 2, up from 0.
            assertTrue(Phone.until(3, () -> !GameScreen.missed));
            assertEquals(2, GameScreen.alarm);
            assertFalse(GameScreen.codeSolved[1]);

            Thread.sleep(1500);
            // Key 0 leaves the hack for play, and code 0 stays solved.
            Phone.press(game, 48);
            assertEquals(GameScreen.STATE_GAME, GameScreen.state);
            assertTrue(GameScreen.codeSolved[0]);
        } finally {
            game.running = false;
        }
    }

    @Test
    public void allTenCodesLeadToTheDownloadTheScoredResultsAndTheNextLevel() throws Exception {
        GameScreen game = playing(1);
        try {
            game.score = 0;
            // These counters feed the score checked below.
            GameScreen.alarm = 3;
            GameScreen.collected = 4;
            GameScreen.hacked = 2;
            GameScreen.bonus = 1;
            for (int i = 0; i < 10; i++) {
                GameScreen.codeSolved[i] = true;
            }
            // timer 9 with all ten codes solved makes the hack hand over to the download.
            GameScreen.timer = 9;
            GameScreen.state = GameScreen.STATE_HACK;
            assertTrue(in(GameScreen.STATE_DOWNLOAD));
            assertTrue(Phone.until(12, () -> GameScreen.state == GameScreen.STATE_RESULTS));
            Thread.sleep(500);
            // The expected score is the sum of the parts the results add for this level, 2850
            // starting from 0.
            assertEquals(350 + 400 + 1000 + 100 + 1000, game.score);
            Thread.sleep(2000);
            Phone.press(game, 53);
            // Key 5 on the results leads to the next level's intro, then to play in level 2 with
            // the codes cleared.
            assertTrue(in(GameScreen.STATE_LEVEL_INTRO));
            assertTrue(in(GameScreen.STATE_GAME));
            assertEquals(2, GameScreen.level);
            assertFalse(GameScreen.codeSolved[9]);
        } finally {
            game.running = false;
        }
    }

    @Test
    public void continueAfterARestartStartsAtTheSavedLevelWithItsScore() throws Exception {
        // The first instance stores level 3 and score 4321 through loadLevel. A second, new
        // instance must continue from those values.
        GameScreen game = Phone.game();
        game.score = 4321;
        GameScreen.level = 3;
        game.loadLevel();

        game = Phone.game();
        game.savedLevel = 1;
        game.menu.setScreen(0);
        // Key -2 on menu screen 0 before the loop runs, then -6, brings play at level 3 with score
        // 4321.
        MenuTest.key(game, -2);
        GameScreen.state = GameScreen.STATE_MENU;
        game.confirmDelay = 0;
        Phone.run(game);
        try {
            Phone.press(game, -6);
            assertTrue(in(GameScreen.STATE_GAME));
            assertEquals(3, GameScreen.level);
            assertEquals(4321, game.score);
        } finally {
            game.running = false;
        }
    }

    @Test
    public void aNameTypedWithMultiTapIsInTheTableAfterARestart() throws Exception {
        GameScreen game = playing(1);
        try {
            game.score = 27000;
            // Six dots mark the empty places of the name.
            for (int i = 0; i < 6; i++) {
                game.nameChars[i] = '.';
            }
            game.cursor = 0;
            game.keyDelay = 0;
            GameScreen.timer = 0;
            GameScreen.counter = 0;
            GameScreen.state = GameScreen.STATE_HISCORE;
            // Two taps on key 2 give b, the second of its letters.
            Phone.press(game, 50);
            Phone.press(game, 50);
            assertEquals('b', game.nameChars[0]);
            // After a pause with no key, the cursor moves to the next place by itself.
            Thread.sleep(2500);
            assertEquals(1, game.cursor);
            // One tap on key 9 gives w.
            Phone.press(game, 57);
            assertEquals('w', game.nameChars[1]);
            // -6 stores the name and shows the menu's score screen.
            Phone.press(game, -6);
            assertTrue(in(GameScreen.STATE_MENU));
            assertEquals(game.menu.scoreScreen, game.menu.screenId);
        } finally {
            game.running = false;
        }
        // Placeholder values go into row 1 so that what is read afterwards must come from the
        // table a new GameScreen loads. The first letter comes back as B.
        MenuScreen.labels[1] = "xxxxxx";
        MenuScreen.values[1] = 0;
        new GameScreen();
        assertEquals("Bw....", MenuScreen.labels[1]);
        assertEquals(27000, MenuScreen.values[1]);
    }

    @Test
    public void withTheCheatHashEndsTheLevelAndStarLowersTheAlarm() throws Exception {
        GameScreen game = playing(1);
        try {
            // cheatMode is static, so finally switches it off again for later tests.
            GameScreen.cheatMode = true;
            GameScreen.alarm = 5;
            Phone.press(game, 42);
            assertTrue(GameScreen.alarm < 5);
            Phone.press(game, 35);
            assertEquals(GameScreen.STATE_RESULTS, GameScreen.state);
        } finally {
            GameScreen.cheatMode = false;
            game.running = false;
        }
    }

    @Test
    public void afterLevelTenTheEndingPlaysThenTheResults() throws Exception {
        GameScreen game = playing(10);
        try {
            // counter 100 and timer 198 put the download near its end, so level 10 passes into the
            // ending.
            GameScreen.counter = 100;
            GameScreen.timer = 198;
            GameScreen.state = GameScreen.STATE_DOWNLOAD;
            assertTrue(in(GameScreen.STATE_ENDING));
            assertTrue(Phone.until(10, () -> game.endingStep == 80));
            // At step 80 the hero sprite stands at 42, 40.
            assertEquals(42, game.board.sprites[0].x);
            assertEquals(40, game.board.sprites[0].y);
            // Jumping to step 86 lets key 5 close the ending.
            game.endingStep = 86;
            Thread.sleep(1000);
            Phone.press(game, 53);
            assertTrue(in(GameScreen.STATE_RESULTS));
        } finally {
            game.running = false;
        }
    }

    @Test
    public void theSoftKeysInPlayOpenThePauseMenuAndBackResumes() throws Exception {
        GameScreen game = playing(1);
        try {
            Thread.sleep(200);
            // -7 in play opens menu screen 4, and pressing it again resumes play.
            Phone.press(game, -7);
            assertEquals(GameScreen.STATE_MENU, GameScreen.state);
            assertEquals(4, game.menu.screenId);
            game.confirmDelay = 0;
            Phone.press(game, -7);
            assertEquals(GameScreen.STATE_GAME, GameScreen.state);
        } finally {
            game.running = false;
        }
    }
}
