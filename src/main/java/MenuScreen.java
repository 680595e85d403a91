/*
 * Builds and draws the text menus for a 96x65 area of a MIDP canvas. setScreen fills lines, with
 * the title in lines[0] and the entries after it. It builds them either in code for the high-score
 * table or by reading a record in the /Menu.bin resource that points into game.strings.
 * handleInput reads the game's key state, moves the selection and scroll target, and returns a
 * code to the caller. paint eases the scroll, then draws the title, the visible entries and the
 * scroll arrows. The painting flag is shared so that a rebuild in setScreen waits for a draw in
 * progress.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

    /**
     * Width of the clip, and the widest a wrapped line may be when a MODE_QUAD item is split.
     */
    private final int menuWidth = 96;
    private final int menuHeight = 65;
    private final int centerX = 48;
    private final int maxTextWidth = 86;
    /**
     * Rows in the high-score table; labels and values hold six entries, but only the first five
     * are shown.
     */
    private final int pageSize = 5;
    /**
     * Slots in lines; the title plus all parsed or wrapped entries must fit.
     */
    private final int listHeight = 76;
    private final int textColor = 0x20FF20;
    private final int highlightColor = 0xFFFF00;
    /**
     * Only used halved, as the 5-pixel half-width of the scroll arrows.
     */
    private final int menuBoxHeight = 11;
    private final int boxRightInset = 16;
    private final int defaultTopMargin = 14;
    private final int lineHeight = 14;
    /**
     * Entries whose top passes this row are not drawn, and handleInput scrolls before the
     * selection crosses it; it equals defaultTopMargin + visibleHeight.
     */
    private final int bottomLimit = 55;
    private final int visibleHeight = 41;

    /**
     * Per-font metrics indexed by fontIndex; paint steps rows by lineHeights, and the scroll
     * checks use both arrays.
     */
    private final int[] ascents = {10, 10};
    private final int[] lineHeights = {10, 10};

    //font
    Font[] fonts = new Font[2];
    /**
     * Paired with values by index: high-score row i reads labels[i], dot padding, then values[i].
     */
    static String[] labels = {"Alpha.", "Bravo.", "Delta.", "Echo..", "Kilo..", "a"};
    static int[] values = {30_000, 25_000, 20_000, 15_000, 10_000, 0};

    GameScreen game = null;

    //tool variables
    int fontIndex; //current font id
    int selectedIndex; //selected item id
    int itemCount; //real number of items


    //parse code
    int menuType; //display mode
    /**
     * lines[0] holds the title and lines[1..itemCount] the entries, because paint draws lines[i +
     * 1] for entry i.
     */
    String[] lines = new String[listHeight];
    int scrollOffset; //how far north offset the menu is
    /**
     * handleInput changes it one line height at a time, and paint moves scrollOffset toward it;
     * negative values shift the entries up.
     */
    int scrollTarget; //where to stop scrolling

    //more variables
    int screenId = 10; //current screen
    final int mainScreen = 0; //main menu
    final int scoreScreen = 6; //high score table

    //macros
    final int MODE_NONE = 0;
    final int MODE_SINGLE = 1;
    /**
     * MODE_DOUBLE is scroll-only text: there is no selection box or left soft-key label, and
     * up/down scroll one line per press.
     */
    final int MODE_DOUBLE = 2;
    final int MODE_TRIPLE = 3;
    /**
     * MODE_QUAD makes setScreen word-wrap the second item into several lines and then switch to
     * MODE_DOUBLE.
     */
    final int MODE_QUAD = 4;
    final int MODE_QUINT = 5;
    final int MODE_SEXTET = 6;

    /**
     * setScreen spins while this is set, so lines is not rebuilt during a draw; volatile lets that
     * spin see the value written by the painting thread.
     */
    volatile boolean painting = false; //mutex flag for painting menu

    /**
     * One-byte buffer for the '\\' separators and optional second digits of Menu.bin records.
     */
    byte[] temp = new byte[1];
    byte[] temp2 = new byte[2]; //2 bytes
    /**
     * Scratch text: holds one item's characters while parsing, or the dots used to pad high-score
     * rows.
     */
    char[] tempC = new char[850];
    int shakeX = 0, shakeY = 0;
    int textAnchor;
    int textX;

    public MenuScreen(GameScreen g) {
        game = g;
        // Both slots use the same font, so fontIndex 0 and 1 draw alike and share the 10-pixel
        // metrics.
        fonts[0] = game.proportionalFont;
        fonts[1] = game.proportionalFont;
    }

    //menu id: 0: main
    public void setScreen(int screenId) {
        //play sound
        GameScreen.sound.play(2);

        //wait until painting is done
        while (painting);
        //reset state for a new screen
        if (screenId != this.screenId) {
            // Only one screen of history is kept. A repeat call with the current id skips this
            // reset, which lets the options screen rebuild its labels while keeping its selection.
            previousScreenId = this.screenId;
            this.screenId = screenId;

            //simulate new screen
            scrollOffset = 0; //start at the top
            scrollTarget = 0;
            selectedIndex = 0; //choose the top item
            for (int i = 0; i < listHeight; i++) { //destroy all old data
                lines[i] = null;
            }
            System.gc(); //immediately ask for gc
        }

        // The high-score table is built in code and returns before the anchor and key-delay setup
        // at the end, so those keep their previous values.
        if (screenId == scoreScreen) { //high score
            //set title
            lines[0] = game.strings[72];

            //compute buffer
            fontIndex = 0;
            for (int i = 0; i < 40; i++) {
                tempC[i] = '.';
            }

            //draw buffer
            for (int i = 0; i < pageSize; i++) {
                //get width
                int numWidth = fonts[fontIndex].stringWidth(labels[i] + values[i]);

                //see if we even need the buffer
                if (numWidth < maxTextWidth) {
                    //loop through buffer until overflow
                    int counter;
                    // Adds dots one at a time until dots plus text reach maxTextWidth, so a padded
                    // row is at least 86 pixels wide and has at least one dot.
                    for (counter = 1; fonts[fontIndex].charsWidth(tempC, 0, counter) + numWidth < maxTextWidth; counter++);

                    //add item, with buffer
                    lines[i + 1] = labels[i] + String.valueOf(tempC, 0, counter) + values[i];
                } else {
                    lines[i + 1] = labels[i] + values[i];
                }
            }

            //set properties
            itemCount = pageSize;
            selectedIndex = 0;
            menuType = MODE_DOUBLE;
            return;
        }

        //run through file
        try {
            // Menu.bin starts with two-byte little-endian offsets, one per screen id, each counted
            // from just after its entry. For screen 3 with bytes 0x10 0x00, the record starts at 6
            // + 2 + 16 = 24. The record holds ASCII fields, each ended by '\\': mode, item count,
            // font, and a game.strings index.
            InputStream file = null;

            //open file
            file = getClass().getResourceAsStream("/Menu.bin");

            //skip to result
            file.skip(screenId * 2);

            //parse result pointer
            file.skip(file.read() + (file.read() << 8));

            //parse menu type
            menuType = file.read() - 48;
            // A missing separator stops parsing here, keeping the fields read so far.
            file.read(temp);
            if (temp[0] != '\\') {
                return;
            }

            //parse item count
            itemCount = (file.read() - 48);
            // A second digit is taken if the next byte is not the separator: "12\\" gives 1 * 10 +
            // 2 = 12.
            file.read(temp);
            if (temp[0] != '\\') {
                itemCount *= 10;
                itemCount += (temp[0] - 48);
                file.read(temp);
            }

            //parse font
            fontIndex = file.read() - 48;
            file.read(temp);
            if (temp[0] != '\\') {
                return;
            }

            //game.strings index
            int stringIndex = file.read() - 48;
            file.read(temp);
            if (temp[0] != '\\') {
                stringIndex *= 10;
                stringIndex += (temp[0] - 48);
                file.read(temp);
            }

            //loop through items
            int position = 0; //position in the string
            // Items are '/'-terminated runs in game.strings[stringIndex]; position carries over,
            // so each item starts after the previous slash.
            int counter = 0; //buffer counter
            char character;
            for (int i = 0; i < itemCount; i++) {
                //reset counter
                counter = 0;
                character = game.strings[stringIndex].charAt(position++);
                while (character != '/') {
                    //save character, increase counter
                    tempC[counter] = character;
                    counter++;
                    character = game.strings[stringIndex].charAt(position++);
                }

                // Only the second item is wrapped: a space marks a possible break, and '&' forces
                // one.
                if (menuType == MODE_QUAD && i == 1) {
                    //variables
                    boolean continueScan = true;
                    int numChecked = 1;
                    int top = 0;
                    int pending = 1;
                    int buffer = 0;

                    // top is where the current line starts in tempC, numChecked is the length
                    // scanned, buffer is the length at the last break that fit, and pending is the
                    // next lines slot after the title.
                    while (continueScan) { //loop until done
                        //keep looping to the next divider
                        while (tempC[top + numChecked] != ' ' && tempC[top + numChecked] != '&') {
                            numChecked++;
                        }

                        //if we are within bounds
                        if (fonts[fontIndex].charsWidth(tempC, top, numChecked) <= menuWidth && tempC[top + numChecked] != '&') {
                            buffer = numChecked;
                            numChecked++;
                        } //if we need to print
                        else {
                            // At '&' the whole scanned run is printed; otherwise it was too wide,
                            // and the text up to the previous break is printed.
                            if (tempC[top + numChecked] == '&') { //regular printout
                                buffer = numChecked;
                            } //else, too long, just split a string 1 back
                            if (tempC[top] == '&') { //skip divider
                                top++;
                                buffer--; //calibrate
                            }

                            //save string
                            lines[pending] = new String(tempC, top, buffer);
                            numChecked = 1;
                            // The next line starts at the delimiter that ended this one, which
                            // buffer = 1 counts.
                            top += buffer;
                            buffer = 1;
                            pending++;
                        }

                        // Once the scan reaches the item's length, the rest becomes the last line.
                        if (top + numChecked >= counter) { //see if we are at the end of the buffer (and can print)
                            if (tempC[top] == '&') {
                                top++;
                            }

                            lines[pending] = new String(tempC, top, numChecked - 1);
                            pending++;
                            continueScan = false;
                            // itemCount becomes the next free slot, and the decrement after the
                            // loop turns it into the number of wrapped lines; the large i ends the
                            // item loop.
                            itemCount = pending;
                            i = itemCount + 2;
                            menuType = MODE_DOUBLE;
                        }
                    }
                } else {
                    //construct item
                    lines[i] = new String(tempC, 0, counter);
                }
                System.gc();
            }

            file.close();
            file = null;
            System.gc();
            // Drops the title from the count: for a record of four items, the entries are
            // lines[1..3].
            itemCount--;

            // On the options screen, entries 1 and 2 get a suffix chosen by game.settings[0] and
            // game.settings[1].
            if (this.screenId == 1) {
                for (int i = 0; i < 2; i++) {
                    lines[i + 1] = lines[i + 1] + (game.settings[i] ? game.strings[13] : game.strings[14]);
                }
            }
            System.gc();
        } catch (Exception e) {
        }

        // Also reached after an exception, which the empty catch swallows and leaves lines as
        // filled so far; a bad separator returns before this.
        if (this.screenId == 5) {
            textAnchor = Graphics.TOP | Graphics.LEFT;
            textX = centerX - 47;
        } else {
            textAnchor = Graphics.TOP | Graphics.HCENTER;
            textX = centerX;
        }
        // handleInput ignores back and select until confirmDelay is zero, and the arrows until
        // keyDelay is zero, so these block keys briefly on the new screen.
        game.confirmDelay = 10;
        game.keyDelay = 6;
    }

    int previousScreenId = 0;

    /**
     * Returns 0 for no action, or a code: 100 on back from screen 4, 1 after leaving screen 1, 10
     * from screen 5, 11 for main entry 1, and 999 for entry 6.
     */
    public int handleInput() {
        if (game.keyDown) {
            //back button
            if (game.lastKey == -7) {
                if (menuType != MODE_NONE && game.confirmDelay == 0) {
                    game.confirmDelay = 10;
                    if (screenId == 4) {
                        return 100;
                    }
                    // setScreen stores the screen being left in previousScreenId, so the test
                    // below returns 1 when backing out of screen 1.
                    setScreen(previousScreenId);
                    if (previousScreenId == 1) {
                        return 1;
                    }
                }
            }

            //select
            if (game.lastKey == -6 || game.lastKey == Canvas.KEY_NUM5) {
                if ((menuType != MODE_DOUBLE || screenId == 5) && game.confirmDelay == 0) { //if the menu has selections
                    game.confirmDelay = 10;
                    // Toggles the chosen option, then re-reads the same screen so the labels get
                    // fresh suffixes.
                    if (screenId == 1) { //options screen

                        //toggle boolean
                        game.settings[selectedIndex] = !game.settings[selectedIndex];

                        if (!game.settings[0]) {
                            GameScreen.sound.stopAll();
                        }

                        //update display
                        setScreen(screenId);
                    }

                    if (screenId == 5) {
                        return 10;
                    }

                    // Entry 0 opens screen 5, entry 2 opens the high scores, and entries 3 to 5
                    // open screens 1 to 3.
                    if (screenId == 4 || screenId == mainScreen) { //main menu
                        if (selectedIndex == 0)
                        {
                            setScreen(5);
                        } else if (selectedIndex == 1) {
                            return 10 + selectedIndex;
                        } else if (selectedIndex == 2) //view high scores
                        {
                            setScreen(scoreScreen);
                        } else if (selectedIndex < 6) {
                            setScreen(selectedIndex - 2);
                        } else if (selectedIndex == 6) {
                            return 999;
                        }
                    }
                }
            }

            //move between items/characters
            if (game.lastKey == -2 || game.lastKey == Canvas.KEY_NUM8) {

                if (game.keyDelay == 0) {
                    game.keyDelay = 6;
                    if (menuType != MODE_DOUBLE) {
                        if (selectedIndex < itemCount - 1) {
                            selectedIndex++;
                            // Scrolls once the middle of the selected row would pass bottomLimit:
                            // from scrollTarget 0, index 2 gives 14 + 10 + 30 + 0 + 5 = 59 > 55,
                            // so scrollTarget becomes -10.
                            if (defaultTopMargin + ascents[fontIndex] + ((selectedIndex + 1) * lineHeights[fontIndex]) + scrollTarget + (lineHeights[fontIndex] >> 1) > bottomLimit) {
                                scrollTarget -= lineHeights[fontIndex];
                            }
                        }
                    } else {
                        // Scroll-only text has no visible cursor, so selectedIndex advances until
                        // a scroll happens; each press scrolls one line, and at the end the down
                        // arrow hides.
                        boolean working = true;
                        while (working) {
                            if (selectedIndex < itemCount - 1) {
                                selectedIndex++;
                                if (defaultTopMargin + ascents[fontIndex] + ((selectedIndex + 1) * lineHeights[fontIndex]) + scrollTarget + (lineHeights[fontIndex] >> 1) > bottomLimit) {
                                    scrollTarget -= lineHeights[fontIndex];
                                    working = false;
                                }
                            } else {
                                working = false;
                            }
                        }
                    }
                }
            }

            //move between items/characters
            if (game.lastKey == -1 || game.lastKey == Canvas.KEY_NUM2) {
                if (game.keyDelay == 0) {
                    game.keyDelay = 6;
                    if (menuType != MODE_DOUBLE) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            if (defaultTopMargin + ascents[fontIndex] + ((selectedIndex - 1) * lineHeights[fontIndex]) + scrollTarget + (lineHeights[fontIndex] >> 1) < defaultTopMargin) {
                                scrollTarget += lineHeights[fontIndex];
                            }
                        }
                    } else {
                        // Mirrors the down case: from index 3 and scrollTarget -20, index 2 gives
                        // 19, then index 1 gives 14 + 10 + 0 - 20 + 5 = 9 < 14, so scrollTarget
                        // becomes -10.
                        boolean working = true;
                        while (working) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                if (defaultTopMargin + ascents[fontIndex] + ((selectedIndex - 1) * lineHeights[fontIndex]) + scrollTarget + (lineHeights[fontIndex] >> 1) < defaultTopMargin) {
                                    scrollTarget += lineHeights[fontIndex];
                                    working = false;
                                }
                            } else {
                                working = false;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    //paint on view
    public void paint(Graphics g) {
        // A concurrent call draws nothing rather than overlapping a draw in progress.
        if (painting) //already painting
        {
            return;
        }

        painting = true; //set mutex

        //smooth scrolling
        if (scrollTarget > scrollOffset) { //bottom
            // Moves 5 pixels per paint and clamps on overshoot: going from 0 to -10 takes two
            // paints.
            scrollOffset += 5;
            if (scrollTarget < scrollOffset) { //too much scroll
                scrollOffset = scrollTarget;
            }
        } else if (scrollTarget < scrollOffset) { //top
            scrollOffset -= 5;
            if (scrollTarget > scrollOffset) { //too much scroll
                scrollOffset = scrollTarget;
            }
        }

        g.setClip(0, 0, menuWidth, menuHeight); //don't draw out of bounds
        //menu options in the corners
        g.setColor(textColor);
        g.setFont(game.proportionalFont);

        // The left soft-key label appears only when entries can be selected; screen 5 also draws
        // strings[69] there.
        if (menuType != MODE_DOUBLE) {
            g.drawString(game.strings[15], 2, 54, 0);
        }

        if (menuType > MODE_NONE) {
            g.drawString(game.strings[16], 94 - 23, 54, 0);
        }
        if (screenId == 5) {
            g.drawString(game.strings[69], 2, 54, 0);
        }

        //menu title
        g.setColor(highlightColor);
        g.setFont(game.boldFont);
        // The title drifts within -6..6; three copies drawn at full, half and zero offset, from
        // dark to bright, leave a trail.
        if (GameScreen.rand(1) == 0) {
            shakeX += GameScreen.rand(3) - 1;
            if (shakeX < -6) {
                shakeX = -6;
            } else if (shakeX > 6) {
                shakeX = 6;
            }
            shakeY += GameScreen.rand(3) - 1;
            if (shakeY < -6) {
                shakeY = -6;
            } else if (shakeY > 6) {
                shakeY = 6;
            }
        }
        g.setColor(128, 128, 0);
        g.drawString(lines[0], centerX + shakeX, defaultTopMargin - ascents[0] + shakeY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(198, 198, 0);
        g.drawString(lines[0], centerX + (shakeX >> 1), defaultTopMargin - ascents[0] + (shakeY >> 1), Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 0);
        g.drawString(lines[0], centerX, defaultTopMargin - ascents[0], Graphics.TOP | Graphics.HCENTER);

        //goto menu
        g.setClip(0, defaultTopMargin, menuWidth, visibleHeight);
        g.setFont(fonts[fontIndex]);

        //display items
        int y = defaultTopMargin + ascents[fontIndex] + scrollOffset;
        // Entries at or above topLimit are skipped but still advance y.
        int topLimit = defaultTopMargin - ascents[fontIndex];
        for (int i = 0; i < itemCount; i++) {
            if (y > bottomLimit) {
                break;
            }

            if (y > topLimit) { //don't draw out of bounds
                // The selected entry gets a translucent rounded box 20 pixels wider than its text
                // and drawn in white.
                if (i == selectedIndex && menuType != MODE_DOUBLE) { //if the item is selected

                    //draw item box
                    GameScreen.directGraphics.setARGBColor(0x60F0F0F0);
                    int width = fonts[fontIndex].stringWidth(lines[i + 1]);
                    g.fillRoundRect(centerX - (width >> 1) - 10, y, width + 20, ascents[fontIndex], 8, 8);

                    //set color
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(textColor);
                }

                //draw item
                g.drawString(lines[i + 1], textX, y, textAnchor);

            }
            y += lineHeights[fontIndex];
        }

        //up & down arrows for DOUBLE mode
        if (menuType == MODE_DOUBLE) {
            // Widens the clip beyond the entry band so the arrows can be drawn in the margins.
            g.setClip(0, 0, 128, 128);
            g.setColor(textColor);
            if (selectedIndex < itemCount - 1) //bottom arrow
            {
                g.drawLine((centerX - (menuBoxHeight >> 1)), 60, (centerX + (menuBoxHeight >> 1)), 60);
                g.drawLine(centerX - (menuBoxHeight >> 1), 60, centerX, 64);
                g.drawLine(centerX + (menuBoxHeight >> 1), 60, centerX, 64);
            }
            // Up arrows in both top corners once the cursor has left the first line.
            if (selectedIndex > 0) //top arrow
            {
                g.drawLine(2, 8, 12, 8);
                g.drawLine(2, 8, 2 + (menuBoxHeight >> 1), 4);
                g.drawLine(12, 8, 2 + (menuBoxHeight >> 1), 4);

                g.drawLine(84, 8, 94, 8);
                g.drawLine(84, 8, 94 - (menuBoxHeight >> 1), 4);
                g.drawLine(94, 8, 94 - (menuBoxHeight >> 1), 4);

            }
        }

        painting = false; //clear mutex
    }
}
