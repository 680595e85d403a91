/*
 * Tests for the title and menus, driven in two ways: key() feeds one press straight into the
 * menu's handleInput, and Phone.run with Phone.press and Phone.until drives the game's own loop in
 * a thread. GameScreen's state, settings and cheatMode are static and shared by every test, so
 * each test sets what it reads first. Tests that start a loop clear running in a finally block so
 * that the thread ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start and the menus: splash, menus, options, high scores, help, exit and the cheat. */
public class MenuTest {

    /** One press of a key straight into the menu's own input handling. */
    static int key(GameScreen game, int code) {
        // Both delays are zeroed so the menu reacts to this call at once, and keyDown is cleared
        // afterwards so the next call counts as a new press.
        game.keyDown = true;
        game.lastKey = code;
        game.keyDelay = 0;
        game.confirmDelay = 0;
        int action = game.menu.handleInput();
        game.keyDown = false;
        return action;
    }

    @Test
    public void splashScreensThenAKeyOpensTheMainMenuWithTheLogo() throws Exception {
        // Phone.start sets the emulator up only once, and here the real loop runs, so initialized
        // is set by the loop rather than by Phone.game.
        Phone.start();
        GameScreen game = new GameScreen();
        game.startLoop();
        try {
            assertTrue(Phone.until(10, () -> game.initialized));
            assertEquals(33, game.logo.getWidth());
            assertEquals(44, game.logo.getHeight());
            assertEquals(GameScreen.STATE_SPLASH, GameScreen.state);
            // 49 is MIDP's key code for the 1 key, which leaves the splash.
            Phone.press(game, 49);
            assertTrue(Phone.until(2, () -> GameScreen.state == GameScreen.STATE_MENU));
            assertEquals(game.menu.mainScreen, game.menu.screenId);
            // lines[0] holds the title and entries start at 1, so seven entries give selectedIndex
            // values 0 to 6.
            assertEquals("New game", game.menu.lines[1]);
            assertEquals("Exit", game.menu.lines[7]);
        } finally {
            game.running = false;
        }
    }

    @Test
    public void zeroZeroSevenOnTheTitleTurnsTheCheatOnAndAnotherKeyDoesNot() throws Exception {
        GameScreen game = Phone.game();
        // Static state may be left over from another test, so the cheat and the splash are reset
        // here.
        GameScreen.cheatMode = false;
        GameScreen.state = GameScreen.STATE_SPLASH;
        Phone.run(game);
        try {
            // The digits 0, 0 and 7 arrive as 48, 48 and 55, and after the two zeros the splash is
            // still showing.
            Phone.press(game, 48);
            Phone.press(game, 48);
            assertEquals(GameScreen.STATE_SPLASH, GameScreen.state);
            Phone.press(game, 55);
            assertTrue(GameScreen.cheatMode);

            GameScreen.cheatMode = false;
            // The matched prefix is cleared, so the sequence starts again, and 0 followed by 5
            // breaks it, so the screen leaves for the menu.
            game.cheatIndex = 0;
            GameScreen.state = GameScreen.STATE_SPLASH;
            Phone.press(game, 48);
            Phone.press(game, 53);
            assertTrue(Phone.until(1, () -> GameScreen.state == GameScreen.STATE_MENU));
            assertFalse(GameScreen.cheatMode);
        } finally {
            game.running = false;
        }
    }

    @Test
    public void upAndDownMoveTheHighlightAndTheListScrolls() throws Exception {
        GameScreen game = Phone.game();
        game.menu.setScreen(0);
        key(game, -2);
        assertEquals(1, game.menu.selectedIndex);
        assertEquals(0, game.menu.scrollTarget);
        key(game, -2);
        assertEquals(2, game.menu.selectedIndex);
        // The highlight moves to the second entry without scrolling, and reaching the third sets
        // the scroll target to -10.
        assertEquals(-10, game.menu.scrollTarget);
        // After ten more downs the selection stops on entry 6, the last one, and does not wrap.
        for (int i = 0; i < 10; i++) {
            key(game, -2);
        }
        assertEquals(6, game.menu.selectedIndex);
        for (int i = 0; i < 6; i++) {
            key(game, -1);
        }
        assertEquals(0, game.menu.selectedIndex);
        assertEquals(0, game.menu.scrollTarget);
    }

    @Test
    public void optionsToggleSoundAndVibraAndBackSavesThemForTheNextStart() throws Exception {
        GameScreen game = Phone.game();
        GameScreen.settings[0] = true;
        GameScreen.settings[1] = true;
        game.menu.setScreen(0);
        // Entry 3 opens screen 1, the options, and -6 is the key that confirms.
        for (int i = 0; i < 3; i++) {
            key(game, -2);
        }
        key(game, -6);
        assertEquals(1, game.menu.screenId);
        assertEquals("Sound on", game.menu.lines[1]);
        // Key 5 toggles an option just as -6 does.
        key(game, 53);
        assertFalse(GameScreen.settings[0]);
        assertEquals("Sound off", game.menu.lines[1]);
        key(game, -2);
        key(game, -6);
        assertFalse(GameScreen.settings[1]);
        assertEquals("Vibra off", game.menu.lines[2]);

        // Back is pressed through the running loop, and that path saves the settings into the
        // in-memory store.
        GameScreen.state = GameScreen.STATE_MENU;
        game.confirmDelay = 0;
        Phone.run(game);
        try {
            Phone.press(game, -7);
            assertTrue(Phone.until(1, () -> game.menu.screenId == 0));
        } finally {
            game.running = false;
        }
        // This wait gives the loop thread time to end before a new screen is built.
        Thread.sleep(200);

        GameScreen.settings[0] = true;
        GameScreen.settings[1] = true;
        // The constructor reads the saved settings back, so both come back false.
        new GameScreen();
        assertFalse(GameScreen.settings[0]);
        assertFalse(GameScreen.settings[1]);
        // Both settings are restored to true for the tests that follow.
        GameScreen.settings[0] = true;
        GameScreen.settings[1] = true;
    }

    @Test
    public void highScoresShowFiveDottedRows() throws Exception {
        GameScreen game = Phone.game();
        game.menu.setScreen(0);
        key(game, -2);
        key(game, -2);
        key(game, -6);
        assertEquals(game.menu.scoreScreen, game.menu.screenId);
        assertEquals("High scores", game.menu.lines[0]);
        assertEquals(5, game.menu.itemCount);
        for (int i = 0; i < 5; i++) {
            String line = game.menu.lines[i + 1];
            // Each row holds a label at the start and its value at the end, with dots between
            // them.
            assertTrue(line, line.startsWith(MenuScreen.labels[i]) && line.endsWith(String.valueOf(MenuScreen.values[i])));
            assertTrue(line, line.contains(".."));
        }
        key(game, -7);
        assertEquals(0, game.menu.screenId);
    }

    @Test
    public void helpAndAboutWrapScrollAndBackReturns() throws Exception {
        GameScreen game = Phone.game();
        for (int screen = 2; screen <= 3; screen++) {
            game.menu.setScreen(0);
            // Help is entry 4 and About is entry 5, which is the screen number plus 2.
            for (int i = 0; i < screen + 2; i++) {
                key(game, -2);
            }
            key(game, -6);
            assertEquals(screen, game.menu.screenId);
            assertEquals(game.menu.MODE_DOUBLE, game.menu.menuType);
            assertTrue(game.menu.itemCount > 2);
            for (int i = 1; i <= game.menu.itemCount; i++) {
                assertNotNull(game.menu.lines[i]);
                // The limit of 96 is the emulated screen's width in pixels.
                assertTrue(game.menu.lines[i], GameScreen.proportionalFont.stringWidth(game.menu.lines[i]) <= 96);
            }
            key(game, -2);
            // On these text screens a down press scrolls the text rather than moving a selection.
            assertTrue(game.menu.scrollTarget < 0);
            key(game, -7);
            assertEquals(0, game.menu.screenId);
        }
    }

    @Test
    public void exitClosesTheGame() throws Exception {
        GameScreen game = Phone.game();
        game.menu.setScreen(0);
        for (int i = 0; i < 6; i++) {
            key(game, -2);
        }
        GameScreen.state = GameScreen.STATE_MENU;
        Phone.run(game);
        Phone.press(game, -6);
        assertTrue(Phone.until(1, () -> !game.running));
        // Exiting also removes the MIDlet's context from the emulator.
        assertNull(MIDletBridge.getMIDletContext(Olga.instance));
    }
}
