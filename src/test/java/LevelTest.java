/*
 * Checks the level data, how the map matches GameBoard's collision, and the hero's walking,
 * jumping, falling and crouching. It also covers room changes and the dark view. ticks() calls
 * GameBoard.update() directly with keys held. Tests that need the view or key handling run the
 * game loop and wait for it through Phone.until. frame() paints one 96x65 frame into an image and
 * reads its pixels, so the drawing can be compared with the board's state. In room 0 of level 1
 * the floor is at map y 232, where the 23 px hero stands at 209.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Levels: level data, the map joined to GameScreen, the hero's moves and rooms. */
public class LevelTest {

    /** Runs n ticks of the board with the given keys held. */
    static void ticks(GameBoard board, int n, boolean walk, boolean jump, boolean down) {
        board.walkKey = walk;
        board.jumpKey = jump;
        board.downKey = down;
        for (int i = 0; i < n; i++) {
            board.update();
        }
        // Keys are released at the end so that a later update starts with none held.
        board.walkKey = board.jumpKey = board.downKey = false;
    }

    /** What the game draws for one frame, as 0xRRGGBB values, row by row. */
    static int[] frame(GameScreen game) {
        Image image = Image.createImage(96, 65);
        game.paint(image.getGraphics());
        int[] rgb = new int[96 * 65];
        // getRGB with a scan length of 96 fills the array row after row, so pixel x, y is rgb[y *
        // 96 + x].
        image.getRGB(rgb, 0, 96, 0, 0, 96, 65);
        return rgb;
    }

    @Test
    public void newGameAndTheBriefingLeadToRoomZeroWithTheHeroOnTheFloorAndTheViewOnHim() throws Exception {
        GameScreen game = Phone.game();
        game.menu.setScreen(0);
        GameScreen.state = GameScreen.STATE_MENU;
        Phone.run(game);
        try {
            game.confirmDelay = 0;
            // -6 on menu screen 0 opens screen 5, and -6 there starts the level intro.
            Phone.press(game, -6);
            assertEquals(5, game.menu.screenId);
            game.confirmDelay = 0;
            Phone.press(game, -6);
            assertEquals(GameScreen.STATE_LEVEL_INTRO, GameScreen.state);
            assertTrue(Phone.until(4, () -> GameScreen.state == GameScreen.STATE_GAME));
            assertEquals(1, GameScreen.level);
            assertEquals(0, GameScreen.room);
            // With the hero's top at 209, a screen y of 25 means the view has settled at pixelY
            // 184.
            assertTrue(Phone.until(3, () -> game.board.posY[0] - GameScreen.map.pixelY == 25));
            assertEquals(9, game.board.posX[0]);
            assertEquals(232 - 23, game.board.posY[0]);
            assertEquals(game.board.standPose, game.board.pose);
        } finally {
            game.running = false;
        }
    }

    @Test
    public void everyLevelHasTwoRoomsAndStartsOnAFloor() throws Exception {
        boolean dark = false;
        for (int level = 1; level <= 10; level++) {
            GameScreen game = Phone.level(level);
            // The hero has dropped at most 1 px below his start, and the row under his feet is
            // solid.
            assertTrue(game.board.startY + 1 >= game.board.posY[0]);
            assertFalse(game.board.free(game.board.posX[0], game.board.posY[0] + 1, 23));
            // Room 0's right edge links to another room.
            assertTrue((GameScreen.roomLinks[0] & 15) != 15);
            // At least one of levels 1 and 2 must have a dark room 1.
            dark |= level <= 2 && GameScreen.darkRooms[1];
        }
        assertTrue(dark);
    }

    @Test
    public void theMapIsSolidExactlyWhereRoomMapDrawsATile() throws Exception {
        GameScreen game = Phone.level(1);
        // Scrolls the view down to the floor and out to the map's left edge, then 20 steps right.
        while (GameScreen.map.pixelY < 184) {
            GameScreen.map.scrollDown();
        }
        while (GameScreen.map.pixelX > -4) {
            GameScreen.map.scrollLeft();
        }
        for (int i = 0; i < 20; i++) {
            GameScreen.map.scrollRight();
        }
        game.board.posX[0] = 200;
        // No actors are drawn over the tiles.
        game.board.actorCount = 0;
        int[] rgb = frame(game);
        // The base tiles' colours: wall, floor and platform hues of Rooms.tbg.
        int[] tile = { 0x742, 0x963, 0x531, 0x210, 0x555, 0x888, 0x333, 0x111, 0x468, 0x6ac, 0x246, 0x134 };
        int solid = 0;
        for (int y = 0; y < 58; y++) {
            for (int x = 0; x < 96; x++) {
                boolean drawn = false;
                for (int c : tile) {
                    // Each 12-bit colour is widened by repeating every nibble, so 0x742 becomes
                    // 0x774422.
                    drawn |= (rgb[y * 96 + x] & 0xffffff) == ((c >> 8) * 0x110000 | ((c >> 4) & 15) * 0x1100 | (c & 15) * 0x11);
                }
                // The pixel at screen x, y lies at map x + pixelX, y + pixelY. solid() there must
                // agree with whether a tile colour was drawn.
                assertEquals(x + "," + y, drawn, game.board.solid(x + GameScreen.map.pixelX, y + GameScreen.map.pixelY));
                solid += drawn ? 1 : 0;
            }
        }
        // More than 500 solid pixels keep the check from passing on an empty view.
        assertTrue(solid > 500);
        // drawFrame shows the whole 120x88 ring at once.
        GameScreen.map.drawFrame(0);
    }

    @Test
    public void theHeroWalksAndWallsAndTheMapsEdgeStopHim() throws Exception {
        GameScreen game = Phone.level(1);
        GameBoard board = game.board;
        board.actorCount = 0;
        board.direction[0] = 1;
        // Three ticks move the hero from 9 to 12. animTick passes 2 on the third tick, so
        // animFrame goes from 0 to 1.
        ticks(board, 3, true, false, false);
        assertEquals(12, board.posX[0]);
        assertEquals(board.walkPose, board.pose);
        assertEquals(1, board.animFrame);
        // Every third tick adds a frame: 30 ticks reach 10, and 3 more wrap past 10 back to 1.
        ticks(board, 27, true, false, false);
        assertEquals(10, board.animFrame);
        ticks(board, 3, true, false, false);
        assertEquals(1, board.animFrame);
        ticks(board, 100, true, false, false);
        // A solid cell at x 56 stops the box at 48, with its right side at 55.
        assertEquals(48, board.posX[0]);
        board.direction[0] = 2;
        ticks(board, 100, true, false, false);
        // Room 0's left edge holds 15, no link, so the hero stops at -4 and stays in room 0.
        assertEquals(-4, board.posX[0]);
        assertEquals(0, GameScreen.room);
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);
    }

    @Test
    public void theHeroJumpsOntoAPlatformFallsToTheFloorAndHitsTheCeiling() throws Exception {
        GameScreen game = Phone.level(1);
        GameBoard board = game.board;
        board.posX[0] = 48;
        board.direction[0] = 1;
        // One tick with jump held sets speedY to -6.
        ticks(board, 1, true, true, false);
        assertEquals(board.jumpPose, board.pose);
        ticks(board, 30, true, false, false);
        // He lands with his feet on the platform at 216.
        assertEquals(232 - 16 - 23, board.posY[0]);
        assertTrue(board.posX[0] > 48);

        board.posX[0] = 30;
        board.posY[0] = 100;
        // Dropped from y 100, gravity builds to 6 px a tick and he lands on the floor at 209.
        ticks(board, 60, false, false, false);
        assertEquals(232 - 23, board.posY[0]);
        assertEquals(board.standPose, board.pose);

        // Under the high walk, whose cells end at y 207, a jump stops at its underside.
        board.posX[0] = 100;
        int top = board.posY[0];
        // Jump is held only on the first update, so he cannot jump again on landing. A free jump
        // rises 6+5+4+3+2+1 = 21 px, but from 209 he reaches only 208.
        board.jumpKey = true;
        for (int i = 0; i < 20; i++) {
            board.update();
            board.jumpKey = false;
            top = Math.min(top, board.posY[0]);
        }
        assertEquals(208, top);
    }

    @Test
    public void downCrouchesOnTheGroundAndTheViewLooksDown() throws Exception {
        GameScreen game = Phone.level(1);
        GameBoard board = game.board;
        // Down on the ground cancels walking, so x stays at 9 and the pose is the crouch.
        ticks(board, 5, true, false, true);
        assertEquals(board.crouchPose, board.pose);
        assertEquals(9, board.posX[0]);

        Phone.run(game);
        try {
            assertTrue(Phone.until(3, () -> GameScreen.map.pixelY == 184));
            // Key 8 lowers the view 8 px while the crouch holds, and letting go brings the view
            // back.
            game.keyPressed(56);
            assertTrue(Phone.until(3, () -> GameScreen.map.pixelY == 192));
            assertEquals(board.crouchPose, board.pose);
            game.keyReleased(56);
            assertTrue(Phone.until(3, () -> GameScreen.map.pixelY == 184));
        } finally {
            game.running = false;
        }
    }

    @Test
    public void walkingOffALinkedEdgeShowsTheNextRoomAndBackAgain() throws Exception {
        GameScreen game = Phone.level(1);
        GameBoard board = game.board;
        // Four px from the right edge. Key 6 takes x past 240, and the hero enters room 1 at -4
        // with his y kept.
        board.posX[0] = 236;
        Phone.run(game);
        try {
            game.keyPressed(54);
            assertTrue(Phone.until(3, () -> GameScreen.room == 1 && GameScreen.state == GameScreen.STATE_GAME));
            game.keyReleased(54);
            assertEquals(2, GameScreen.roomType);
            assertEquals(4, board.actorCount);
            assertTrue(board.posX[0] < 8);
            assertEquals(232 - 23, board.posY[0]);
            // Key 4 walks left past -4 back into room 0, where he enters at 240.
            game.keyPressed(52);
            assertTrue(Phone.until(3, () -> GameScreen.room == 0 && GameScreen.state == GameScreen.STATE_GAME));
            game.keyReleased(52);
            assertTrue(board.posX[0] > 232);
            assertEquals(3, board.actorCount);
        } finally {
            game.running = false;
        }
    }

    @Test
    public void aDarkRoomNarrowsTheViewToABandAroundTheHero() throws Exception {
        GameScreen game = Phone.level(1);
        assertFalse(GameScreen.darkRooms[0]);
        assertTrue(GameScreen.darkRooms[1]);
        GameScreen.room = 1;
        // setupSlot turns on the darkness for a dark room.
        game.setupSlot();
        assertTrue(GameScreen.darkness);
        assertTrue(game.board.dark);
        while (GameScreen.map.pixelY < 184) {
            GameScreen.map.scrollDown();
        }
        // The hero's top is 30 px below the view's top.
        game.board.posY[0] = 184 + 30;
        int[] rgb = frame(game);
        // The hero is drawn at his map position less the view's.
        assertEquals(game.board.posX[0] - GameScreen.map.pixelX, game.board.sprites[0].x);
        assertEquals(30, game.board.sprites[0].y);
        // Rows 10 and 17 are black across the whole width, while row 20 has at least one lit
        // pixel.
        for (int x = 0; x < 96; x++) {
            assertEquals(0, rgb[10 * 96 + x] & 0xffffff);
            assertEquals(0, rgb[17 * 96 + x] & 0xffffff);
        }
        boolean lit = false;
        for (int x = 0; x < 96; x++) {
            lit |= (rgb[20 * 96 + x] & 0xffffff) != 0;
        }
        assertTrue(lit);
    }
}
