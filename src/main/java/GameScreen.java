/*
 * Runs a small Nokia full-screen game on one thread that startLoop starts; the thread loops no
 * faster than once per 70 ms and advances a state machine held in the static field state, and
 * paint draws whatever that state shows. Outside STATE_GAME the states (splash, menu, level intro,
 * hacking mini-game, download animation, results, name entry, ending, caught) step timers and
 * counters shared through static fields. In STATE_GAME keys become GameBoard flags, RoomMap
 * scrolls to follow the player and the board updates twice a frame. Level data comes from
 * Specs.bin, text from sr.ini, and settings, saved progress and the five-entry score table live in
 * one 62-byte record. Before a state switch, the loop can wait on the painting flag that paint
 * sets.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable
{
	/**
	 * Ten particles at most; the particle arrays hold 11 slots, so the compacting loops that copy
	 * slot j+1 into slot j stay in bounds even with ten live particles.
	 */
	final int              maxParticles   = 10;
	static String          strings[]      = new String[0];
	static Random          random         = new Random();
	/**
	 * Two flags kept as bytes 0 and 1 of the save record; here only storeData reads and writes
	 * them.
	 */
	static boolean         settings[]     = { true, true };
	/**
	 * Set by the splash-screen key sequence in cheatCode; during play it makes KEY_POUND jump to
	 * the results and KEY_STAR lower the alarm.
	 */
	static boolean         cheatMode      = false;
	boolean                keyDown;
	int                    lastKey;
	int                    inputKey;
	int                    inputCount;
	/**
	 * Letter counts for keys 2 to 9, index 0 being key 2; they add up to 26 (3*5+4+3+4), so key 9
	 * ends on 'z'.
	 */
	int                    keyLetters[]   = { 3, 3, 3, 3, 3, 4, 3, 4 };
	/**
	 * Start x,y pairs, one pair per level, read at (level-1)*2; loadLevel masks each with 0xff and
	 * moves y up by 23.
	 */
	short                  startPositions[] = { 9, 231, 16, 248, 24, 248, 14, 127, 24, 160, 24, 248, 24, 248, 16, 128, 31, 248, 9, 231 };
	/**
	 * Cheat sequence checked on the splash screen, one key per step through cheatIndex.
	 */
	int                    cheatCode[]    = { KEY_NUM0, KEY_NUM0, KEY_NUM7 };
	int                    cheatIndex     = 0;
	MenuScreen             menu           = null;
	boolean                canPause;
	boolean                running;
	public static DirectGraphics directGraphics;
	long                   frameTime;
	/**
	 * level counts from 1 and equals maxLevels on the last level; room indexes the per-room arrays
	 * below, and roomType is copied from roomTypes[room] by setupSlot.
	 */
	static int             level;
	static int             room;
	static int             roomType;
	/**
	 * Per-room data filled by loadLevel from Specs.bin; roomTypes and roomMaps get 1 added to the
	 * stored byte.
	 */
	static byte            roomMaps[]     = new byte[11];
	static byte            roomFlags[]    = new byte[11];
	static byte            roomItems[]    = new byte[11];
	static byte            roomLinks[]    = new byte[11];
	static byte            roomTypes[]    = new byte[11];
	/**
	 * Packed object lists: for each room in order, one count byte followed by that many object
	 * bytes.
	 */
	static byte            roomObjects[]  = new byte[40];
	// Red, green and blue factors over 20 for the colours of each room slot; 20 keeps a colour.
	static int             redFactors[]   = { 20, 24, 16, 20, 28, 20, 14, 20, 24, 18, 20 };
	static int             greenFactors[] = { 20, 18, 22, 16, 20, 24, 20, 14, 20, 22, 20 };
	static int             blueFactors[]  = { 20, 16, 24, 26, 14, 20, 26, 22, 12, 20, 20 };
	/**
	 * Current screen; run and paint each branch on it, and several switches first wait until
	 * painting is false so a frame is not drawn half in the old state.
	 */
	static int             state;
	static final int       STATE_GAME        = 0;
	static final int       STATE_SPLASH      = 1;
	static final int       STATE_MENU        = 2;
	static final int       STATE_MESSAGE     = 3;
	static final int       STATE_RESTART     = 4;
	static final int       STATE_HACK        = 5;
	static final int       STATE_CAUGHT      = 6;
	static final int       STATE_RESULTS     = 7;
	static final int       STATE_HISCORE     = 8;
	static final int       STATE_ENDING      = 9;
	static final int       STATE_LEVEL_INTRO = 10;
	static final int       STATE_DOWNLOAD    = 11;
	/**
	 * Set when the player is caught; the results then show a failure line, skip the 1000-point
	 * bonus and end the run instead of going on to the next level.
	 */
	boolean                failed;
	/**
	 * Name typed on the high-score screen; '.' marks a position with no letter yet.
	 */
	char                   nameChars[]    = new char[6];
	int                    cursor;
	/**
	 * Counts used by the results formula: hacked adds 500 each, collected and bonus 100 each.
	 */
	static int             hacked;
	static int             collected;
	static int             bonus;
	int                    score;
	/**
	 * timer and counter are reused by every non-game state with a different meaning in each, for
	 * example the current code symbol and a step counter in STATE_HACK, or a blink phase and idle
	 * frames in STATE_HISCORE; each state entry resets them.
	 */
	static int             timer;
	/**
	 * Two lines drawn by the STATE_MESSAGE screen.
	 */
	static String          messages[]     = new String[2];
	static int             counter;
	final int              nameLength     = 6;
	final int              maxLevels      = 10;
	/**
	 * Frames left before name entry accepts a key; it and confirmDelay count down only while state
	 * is not STATE_GAME.
	 */
	int                    keyDelay       = 6;
	int                    confirmDelay   = 10;
	static RoomMap         map            = null;
	GameBoard              board          = null;
	static Font            boldFont       = null;
	static Font            proportionalFont = null;
	/**
	 * y of two scan lines drawn by drawStripes; a value above 128 means the line is idle until a
	 * random restart at 0.
	 */
	static int             stripes[]      = { 129, 129 };
	/**
	 * Runs from 0 to 10: each hacking miss adds 1, a miss outside the whole scale adds 2, and 10
	 * ends the level as caught; the panel shows it as a bar 2+4*alarm pixels wide.
	 */
	static int             alarm;
	/**
	 * Per-room darkness flags; loadLevel clears the first ten, and the game loop flickers the
	 * lights in rooms marked true.
	 */
	static boolean         darkRooms[]    = new boolean[15];
	static boolean         darkness;
	static boolean         lightsOff;
	static boolean         flickering;
	static int             lightTimer;
	AnimatedSprite         panel          = null;
	/**
	 * One flag per symbol of the ten-symbol hacking code; once the last is solved the download
	 * screen starts, and the panel draws one mark per true entry.
	 */
	static boolean         codeSolved[]   = new boolean[10];
	/**
	 * With the default 4, loadLevel sets markerSpeed 3, zoneMargin 28 and zoneWidth 16.
	 */
	static int             difficulty     = 4;
	/**
	 * Hacking scale values, all in units of a 0..99 scale that paint maps to 80 pixels: marker is
	 * the moving cursor, markerStop where it was stopped, zoneOffset the shift of the target
	 * window.
	 */
	static int             marker;
	static int             markerSpeed;
	static int             markerStop;
	static int             zoneMargin;
	static int             zoneWidth;
	static boolean         missed;
	static boolean         badMiss;
	static boolean         stopped;
	static int             zoneOffset;
	static int             zoneSpeed;
	static int             hackTicks;
	/**
	 * Shared particle slots whose meaning depends on state: rising dots on the menu, falling digit
	 * columns on download, explosions and then skyline houses (x, height, width) in the ending.
	 */
	short                  particleX[]    = new short[11];
	short                  particleY[]    = new short[11];
	byte                   particleLife[] = new byte[11];
	AnimatedSprite         explosion      = null;
	int                    particleCount;
	/**
	 * Ending phase counter: below 48 the scroll with explosions, 48 to 79 the fade, from 80 text
	 * pages.
	 */
	int                    endingStep     = 0;
	/**
	 * Frames to wait before the ending spawns the next group of houses, so groups do not overlap.
	 */
	int                    gapDelay;
	/**
	 * Level and score written to the save record; loadLevel updates them from level 2 on, and
	 * "continue" restarts from them.
	 */
	int                    savedLevel     = 1;
	int                    savedScore     = 0;
	static SoundManager    sound          = new SoundManager();
	/**
	 * Player position relative to the map view, set by the game loop and read by paint for the
	 * dark-room beam.
	 */
	int                    offsetX;
	int                    offsetY;
	int                    scrollSteps;
	boolean                initialized    = false;
	boolean                showSplash     = false;
	Image                  image          = null;
	Image                  logo;
	/**
	 * Edges of the lit beam drawn in dark rooms, derived from offsetX and offsetY in paint.
	 */
	int                    beamTop;
	int                    beamLeft;
	int                    beamRight;
	int                    markerX;
	/**
	 * True while paint runs; the game thread spins on it before some state switches, and volatile
	 * makes each spin read the current value.
	 */
	static volatile boolean painting;

	public GameScreen()
	{
		// Loads settings, saved progress and the score table at construction, so the menu has them
		// before the loop starts.
		DeviceControl.setLights(0,100);
		storeData(true);
	}

	public void startLoop()
	{
		Thread thread  = new Thread(this);
		// running and state are set before start, so the first loop pass already sees the splash
		// state.
		this.running = true;
		state = STATE_SPLASH;
		thread.start();
	}


	/** Инициализация всего необходимого для нормального показа игры
	 */
	public void initGame()
	{
		// Strings load first; the map, board, menu, fonts and sprites created here are used by
		// every later state, so initGame runs once on the first splash pass before any of them is
		// entered.
		loadStrings();
		map        = new RoomMap();
		this.board = new GameBoard();

		boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);

		this.menu = new MenuScreen(this);

		// The panel sprite draws the code marks and the alarm bar; the explosion sprite draws
		// ending particles.
		this.panel      = new AnimatedSprite("/panel");
		this.panel.setPosition(64,100);

		this.explosion  = new AnimatedSprite("/expl");

		System.gc();
	}



	/** Функция, с помощью которой другие функции понимают, что
	 *  нажата клавиша подтверждения
	 *  @return boolean
	 */
	public boolean confirmPressed()
	{
		// keyDown persists while the key is held, so without the 10-frame confirmDelay one press
		// would confirm on every frame. confirmDelay only counts down outside STATE_GAME. -7 is
		// a FullCanvas soft key.
		if (this.keyDown && (this.lastKey == KEY_NUM5 || this.lastKey == -7) && this.confirmDelay == 0)
		{
			// Starts the wait again, so holding the key does not confirm again for 10 frames.
			this.confirmDelay = 10;
			return true;
		}

		return false;
	}

	/** Настраивает карту, игрока и освещение для текущей комнаты
	 */
	public void setupSlot()
	{
		// Sets up the current room: stops sounds, loads the room type and map page, resets the
		// board and view, and copies the room's dark flag to both the static darkness and
		// board.dark so drawing and board logic agree; loadLevel and STATE_RESTART call it.
		sound.stopAll();
		flickering = false;
		roomType   = roomTypes[room];
		map.loadRoomData(roomType);
		map.loadMapPage(roomMaps[room]);
		this.board.reset();
		map.initView(8,8,false);
		if (darkRooms[room] == false)
		{
			darkness = false;
			this.board.dark = false;
		}
		else
		{
			darkness = true;
			this.board.dark = true;
		}
	}

	/* Загрузка уровня */
	public void loadLevel()
	{
		// Если больше первого уровня начата то сохраним игру
		if (level > 1)
		{
			// Saving here at the start of each level after the first means "continue" resumes at
			// the start of the last level reached.
			this.savedLevel = level;
			this.savedScore = this.score;
			storeData(false);
		}

		// Читаем описание комнат уровня из Specs.bin
		InputStream dis;
		int i = 0;

		try
		{
			// The file starts with one two-byte little-endian offset per level; after reading
			// entry level the stream sits at byte level*2, and the offset is skipped from there.
			// Example: level 3 skips 4 bytes, reads bytes 4 and 5, then skips the offset from byte
			// 6.
			dis = this.getClass().getResourceAsStream("/Specs.bin");
			int offset = 0;

			dis.skip((level - 1) * 2);
			offset = dis.read();
			offset += dis.read() << 8;
			dis.skip(offset);

			// Room count, then per room five bytes (type, map, flags, link, item), an object count
			// and that many object bytes.
			i = dis.read();
			int j = 0;

			for (int index = 0; index < i; index++)
			{
				roomTypes[index] = (byte)(dis.read() + 1);
				roomMaps[index]  = (byte)(dis.read() + 1);
				roomFlags[index] = (byte)dis.read();
				roomLinks[index] = (byte)dis.read();
				roomItems[index] = (byte)dis.read();

				int count = dis.read();

				roomObjects[j] = (byte)count;
				j++;

				for (int k = 0; k < count; k++)
				{
					roomObjects[j] = (byte)dis.read();
					j++;
				}
			}
			dis.close();
			System.gc();
		}
		catch (Exception e)
		{
		}

		// If the resource fails to read, the exception is ignored and i keeps whatever count was
		// read, 0 if nothing was.
		room      = 0;
		hacked    = 0;
		collected = 0;
		bonus     = 0;
		// Clears ten code symbols and the first ten dark-room flags before the board sets the
		// level up with the room count.
		for (int index = 0; index < 10; index++)
		{
			codeSolved[index] = false;
			darkRooms[index]  = false;
		}
		this.failed = false;
		this.board.initLevel(level, i);
		alarm = 0;
		System.gc();
		marker      = 1;
		// Difficulty shapes the hacking scale; with 4 the marker moves 3*2=6 units a frame, the
		// window edges sit 28 units in and each side band is 16 wide.
		markerSpeed = 2 + (difficulty >> 2);
		zoneMargin  = 20 + difficulty * 2;
		zoneWidth   = 20 - difficulty;
		missed      = false;
		darkness    = false;
		// Level 1 gives start x 9 and y 231-23=208.
		this.board.startX  = this.startPositions[(level - 1) * 2] & 0xff;
		this.board.startY  = this.startPositions[1 + (level - 1) * 2] & 0xff;
		this.board.startY -= 23;
		this.setupSlot();
		System.gc();
	}

	/* Посредством этой функции идет работа приложения */
	public void run()
	{
		// Each pass updates the current state, repaints and then sleeps out the rest of 70 ms; a
		// continue skips the repaint and the sleep for that pass.
		while (this.running)
		{
			this.frameTime = System.currentTimeMillis();
			// Если игра находится не в игровом состоянии
			if (state != STATE_GAME)
			{
				// These delays count only outside play, so keyDelay and confirmDelay freeze during
				// STATE_GAME.
				if (this.keyDelay > 0) this.keyDelay--;
				if (this.confirmDelay > 0) this.confirmDelay--;

				if (state == STATE_SPLASH) // Заставки и ввод чит-кода
				{
					// Если это первый запуск игры
					if (this.initialized == false)
					{
						// First splash image for 3 s, then the title; each image is dropped before
						// the next to free memory.
						try // Заставка разработчика
						{
							this.image = Image.createImage("/Vendor.png");
							this.showSplash = true;
							Thread.sleep(200);
							this.repaint();
							Thread.sleep(3000);
							this.showSplash = false;
							this.image = null;
							System.gc();
							Thread.sleep(200);
						}
						catch (Exception e){}

						try // Заставка с заголовком
						{
							this.image = Image.createImage("/Title.png");
							this.logo  = Image.createImage(33, 44);
							// Drawing the title at -58,-10 into a 33x44 image copies the title
							// region x 58..90, y 10..53; that copy is the logo the menu and level
							// intro draw.
							this.logo.getGraphics().drawImage(this.image, -58, -10, 0);
							this.showSplash = true;

							Thread.sleep(200);
							this.repaint();

							sound.play(2);

							Thread.sleep(1000);
							this.showSplash = false;
							this.image = null;
							System.gc();
							Thread.sleep(1000);
						}
						catch (Exception e) { }

						initGame();
						this.initialized = true;
					}

					// A held key counts as a repeat, so a press leaves for the menu unless it is
					// the next cheat key or the one just matched. Holding 0 for two frames goes 0
					// to 2 because cheatCode[1] is also 0; then 7 gives 3 and turns cheat mode on,
					// and the next frame with 7 still held leaves for the menu.
					if (this.keyDown)
					{
						if (this.cheatIndex >= 3 || (this.lastKey != this.cheatCode[this.cheatIndex] && (this.cheatIndex <= 0 || this.lastKey != this.cheatCode[this.cheatIndex-1])))
						{
							state              = STATE_MENU;
							this.particleCount = 0;
							this.menu.setScreen(this.menu.mainScreen);
							continue;
						}

						if (this.lastKey == this.cheatCode[this.cheatIndex])
						{
							this.cheatIndex++;
							System.out.println (this.cheatIndex);
							if (this.cheatIndex > 2) // Чит-код активирован
								cheatMode = true;
						}
					}
				}

				if (state == STATE_MENU)
				{
					// About one frame in 20 a dot spawns at the bottom edge y 66 with speed 1 or
					// 2.
					if (this.particleCount < this.maxParticles && rand(100) < 5)
					{
						this.particleY[this.particleCount]    = 66;
						this.particleX[this.particleCount]    = (short)rand(96);
						this.particleLife[this.particleCount] = (byte)(1 + rand(2));
						this.particleCount++;
					}

					for (int i = 0; i < this.particleCount; i++)
					{
						// Dots rise by their speed; one above the top is removed by shifting later
						// slots down, and i-- rechecks the slot that moved in.
						this.particleY[i] -= this.particleLife[i];

						if (this.particleY[i] < 0) {
							for (int j = i; j < this.particleCount; j++) {
								this.particleLife[j] = this.particleLife[j + 1];
								this.particleX[j]    = this.particleX[j + 1];
								this.particleY[j]    = this.particleY[j + 1];
							}

							this.particleCount--;
							i--;
						}
					}

					// Обработка выбранного пункта меню
					int action = this.menu.handleInput();

					// Action codes from the menu: 10 new game, 11 continue, 1 writes the record,
					// 100 returns to play, 999 stops the loop and returns.
					if (action == 10 || action == 11)
					{
						if (action == 10) // новая игра
						{
							level      = 1;
							this.score = 0;
						}
						else // продолжение сохраненной игры
						{
							// Rereads the record so savedLevel and savedScore are what was last
							// written.
							storeData(true);
							level      = this.savedLevel;
							this.score = this.savedScore;
						}

						this.particleCount = 0;
						this.endingStep    = 0;
						this.gapDelay      = 0;
						this.inputCount    = 0;
						this.inputKey      = KEY_NUM1;
						// Every new run or continue enters through the level intro, which then
						// calls loadLevel.
						state              = STATE_LEVEL_INTRO;
						counter            = 0;
						continue;
					}

					if (action == 1)
					{
						storeData(false);
					}
					else if (action == 100)
					{
						state = STATE_GAME;
						continue;
					}
					else if (action == 999) // выход из игры
					{
						this.running = false;
						Olga.quitApp();
						return;
					}
				}



				// Взлом пройден, идет загрузка данных
				if (state == STATE_DOWNLOAD)
				{
					// Если это первый запуск
					if (timer == 0)
					{
						// timer is 0 only on entry; setting it to 2 keeps this reset from running
						// again.
						this.particleCount = 0;
						counter            = 0;
						timer              = 2;

						for (int i = 0; i < 11; i++)
						{
							this.particleX[i]    = 0;
							this.particleY[i]    = 0;
							this.particleLife[i] = 0;
						}
					}

					// First counter rises 10 a frame to 100 while the frame grows; then timer
					// climbs 2 a frame from 2 to 200, drawn as a progress bar, before the results
					// or, on the last level, the ending.
					if (counter >= 100)
					{
						// Добавляем падающие цифры
						if (this.particleCount < 3 && rand(100) < 15)
						{
							// Up to three digit columns spawn on a 10-pixel grid; each falls 1
							// pixel a frame and goes after 50 frames or below y 95.
							this.particleY[this.particleCount]    = (short)(rand(6) * 10);
							this.particleX[this.particleCount]    = (short)(rand(9) * 10);
							this.particleLife[this.particleCount] = 0;
							this.particleCount++;
						}

						for (int i = 0; i < this.particleCount; i++)
						{
							this.particleLife[i]++;
							this.particleY[i]++;

							if (this.particleLife[i] > 50 || this.particleY[i] > 95)
							{
								for (int j = i; j < this.particleCount; j++)
								{
									this.particleLife[j] = this.particleLife[j+1];
									this.particleX[j]    = this.particleX[j+1];
									this.particleY[j]    = this.particleY[j+1];
								}

								this.particleCount--;
								i--;
							}
						}

						// Загрузка закончена, переходим к результатам
						if (timer >= 200)
						{
							state = STATE_RESULTS;
							if (level == this.maxLevels)
							{
								state              = STATE_ENDING;
								this.particleCount = 0;
								this.board.animFrame = 0;
							}
							timer   = 0;
							counter = 0;
							continue;
						}
						timer += 2;
					}
					else counter += 10;
				}

				// Заставка перед уровнем
				if (state == STATE_LEVEL_INTRO)
				{
					// Ten frames 100 ms apart step counter 0 to 10 for the intro animation, then a
					// 1 s pause, the level load and play.
					if (counter < 10)
					{
						counter++;
						this.repaint();
						try
						{
							Thread.sleep(100);
							continue;
						}
						catch (Exception e)
						{
							continue;
						}
					}

					try
					{
						Thread.sleep(1000);
					} catch (Exception e) {}
					this.loadLevel();
					counter       = 0;
					state         = STATE_GAME;
					// Pause opens only after a frame with no key down, so a key still held from
					// the intro cannot open the pause menu.
					this.canPause = false;
					continue;
				}

				if (state == STATE_RESULTS)
				{
					// timer is 0 only on the first results frame, so the lines are built and the
					// score added once. Example: alarm 3, collected 2, hacked 1, bonus 0, not
					// failed: 7*50+200+500+0+1000 = 2050.
					if (timer == 0)
					{
						sound.play(3);
						if (this.failed != true)
						{
							this.menu.lines[0] = strings[21] + level + strings[70];
						}
						else
							this.menu.lines[0] = strings[20];

						this.menu.lines[1] = strings[22] + alarm;
						this.menu.lines[2] = strings[23] + collected;
						this.menu.lines[3] = strings[24] + hacked;
						this.menu.lines[4] = strings[25] + bonus;
						this.score += ((10 - alarm)*50) + (collected*100) + (hacked*500) + (bonus*100);

						if (this.failed != true)
							this.score += 1000;

						this.menu.lines[5] = strings[26] + this.score;
						// Starting at 24, timer rises 8 a frame to 416; paint shades line i from
						// timer-32*i, so the last line reaches full green at 416.
						timer = 24;
					}

					if (timer < 416)
						timer += 8;

					// Keys are accepted once timer passes 256; a success on a level below
					// maxLevels goes straight to the next level's intro.
					if ((timer > 256) && (this.keyDown))
					{
						if (!this.failed && level != this.maxLevels)
						{
							level++;
							state   = STATE_LEVEL_INTRO;
							counter = 0;
							continue;
						}

						// Результат попадает в таблицу рекордов
						if (this.score > MenuScreen.values[4])
						{
							// values[4] is the lowest of the five scores, so beating it earns a
							// place.
							for (int i = 0; i < this.nameLength; i++)
								this.nameChars[i] = '.';

							// The key that left the results is still down, so the name entry waits
							// for it to be let go before a key types or saves.
							this.keyDelay = 10;
							this.cursor = 0;
							state       = STATE_HISCORE;
							timer       = 0;
							counter     = 0;
							continue;
						}

						this.menu.previousScreenId = 10;
						this.menu.setScreen(this.menu.mainScreen);
						state              = STATE_MENU;
						this.particleCount = 0;
						continue;
					}
				}

				if (state == STATE_HISCORE)
				{
					timer++;
					if (timer > 15) timer = 0;

					counter++;

					// Если клавиша долго не нажималась, переходим к следующей позиции
					if (counter > 30)
					{
						// After 30 frames without a key the cursor moves on, but only from a
						// filled position, and wraps from 5 back to 0.
						counter = 0;
						if (this.nameChars[this.cursor] != '.')
						{
							this.cursor++;
							if (this.cursor > 5)
							{
								this.cursor = 0;
							}
						}

						this.inputCount = 0;
						this.inputKey   = KEY_NUM1;
					}

					// Ввод букв для имени
					if (this.keyDown && this.keyDelay == 0)
					{
						// Keys 2 to 9 type letters phone style; repeating a key at the same
						// position cycles its letters.
						if (this.lastKey >= KEY_NUM2 && this.lastKey <= KEY_NUM9)
						{
							int key       = this.lastKey - KEY_NUM2;
							counter       = 0;
							char letter   = 'a';
							this.keyDelay = 4;

							// Finds the first letter on the pressed key by adding up the letter
							// counts of the keys before it. Example: KEY_NUM7 gives key 5,
							// 'a'+3+3+3+3+3 = 'p'. Pressing it again cycles p, q, r, s and then
							// back to p.
							for (int i = 0; i < key; i++)
								letter += this.keyLetters[i];

							boolean found = false;

							for (int i = 0; i < this.keyLetters[key]; i++)
							{
								if (this.nameChars[this.cursor] == letter+i)
								{
									found = true;

									if (i == this.keyLetters[key]-1)
										this.nameChars[this.cursor] = letter;
									else
										this.nameChars[this.cursor] = (char)(letter+i+1);
									break;
								}
							}

							if (found == false)
								this.nameChars[this.cursor] = letter;

						}

						// -3 moves the cursor back one position, never below 0.
						if (this.lastKey == -3 && this.cursor > 0)
						{
							this.cursor--;
							counter       = 0;
							this.keyDelay = 4;
						}

						// -6 saves the name and the score, then shows the score screen.
						if (this.lastKey == -6)
						{
							// Subtracting 32 turns the first letter from lower to upper case.
							if (this.nameChars[0] != '.')
								this.nameChars[0] -= 32;

							String s = new String(this.nameChars);
							int place = 4;

							// Scores are kept highest first, so every entry below the new score
							// moves down a slot and place ends on the highest of them. Example:
							// values 500,400,300,200,100 and score 350: slots 4,3,2 shift, place
							// is 2, giving 500,400,350,300,200.
							for (int i = 4; i >= 0; i--)
							{
								if (this.score > MenuScreen.values[i])
								{
									place = i;

									MenuScreen.values[i+1] = MenuScreen.values[i];
									MenuScreen.labels[i+1] = MenuScreen.labels[i];
								}
							}

							MenuScreen.values[place] = this.score;
							MenuScreen.labels[place] = s;

							storeData(false);
							System.gc();
							this.menu.screenId = this.menu.mainScreen;
							this.menu.setScreen(this.menu.scoreScreen);
							state              = STATE_MENU;
							this.particleCount = 0;
							continue;
						}
					}
				}

				if (state == STATE_ENDING)
				{
					// Анимация героя
					for (int i = 0; i < 2; i++)
					{
						// The hero advances one frame every three ticks, two ticks per loop pass,
						// cycling frames 1 to 10.
						this.board.animTick++;

						if (this.board.animTick > 2)
						{
							this.board.animTick = 0;
							this.board.animFrame++;
							if (this.board.animFrame > 10)
							{
								this.board.animFrame = 1;
							}
						}
					}

					// Steps 0 to 47 scroll the map right twice a frame and spawn explosions that
					// live 8 frames and drift left 2 pixels a frame; counter is held at 255 for
					// the fade.
					if (this.endingStep < 48)
					{
						sound.play(3);
						this.endingStep++;
						map.scrollRight();
						map.scrollRight();

						for (int i = 0; i < this.particleCount; i++)
						{
							this.particleLife[i]++;
							this.particleX[i] -= 2;
							if (this.particleLife[i] > 7 || this.particleX[i] < -15)
							{
								for (int j = i; j < this.particleCount; j++)
								{
									this.particleLife[j] = this.particleLife[j+1];
									this.particleX[j]    = this.particleX[j+1];
									this.particleY[j]    = this.particleY[j+1];
								}

								this.particleCount--;
								i--;
							}
						}

						if (this.particleCount < this.maxParticles && rand(2) == 0)
						{
							this.particleX[this.particleCount]    = (short)rand(96);
							this.particleY[this.particleCount]    = (short)rand(65);
							this.particleLife[this.particleCount] = 0;
							this.particleCount++;
						}
						counter = 255;
					}
					else if (this.endingStep < 80)
					{
						// Steps 49 to 80 fade the background from 255 by 8 a frame while the hero
						// eases toward 42,40; the divisor 81-endingStep drops from 32 to 1, so the
						// last step lands exactly on the target.
						this.endingStep++;
						counter -= 8;

						if (counter < 0)
							counter = 0;

						this.board.sprites[0].x -= ((this.board.sprites[0].x - 42) / (81-this.endingStep));
						this.board.sprites[0].y -= ((this.board.sprites[0].y - 40) / (81-this.endingStep));
						this.particleCount = 0;
					}
					else
					{
						// Text pages show strings from index endingStep-48: each page runs timer
						// to 280, then endingStep rises by 3, giving starts 32, 35 and 38; the
						// last page stops at timer 40 and waits for a key to go to the results.
						sound.play(2);

						if (timer < 280 && this.endingStep < 86)
							timer += 4;
						else if (this.endingStep < 86)
						{
							this.endingStep += 3;
							timer = 0;
						}
						else if (timer < 40)
							timer += 4;
						else if (this.keyDown)
						{
							timer   = 0;
							counter = 0;
							state   = STATE_RESULTS;
							continue;
						}

						// Houses scroll left 1 pixel a frame and go once they are past the left
						// edge by their own width.
						for (int i = 0; i < this.particleCount; i++)
						{
							this.particleX[i]--;

							if (this.particleX[i] < -this.particleLife[i])
							{
								for (int j = i; j < this.particleCount; j++)
								{
									this.particleLife[j] = this.particleLife[j+1];
									this.particleX[j]    = this.particleX[j+1];
									this.particleY[j]    = this.particleY[j+1];
								}

								this.particleCount--;
								i--;
							}
						}

						if (this.gapDelay > 0)
							this.gapDelay--;

						// Новая группа домов на горизонте
						if (this.particleCount < this.maxParticles && rand(10) == 7 && this.gapDelay == 0)
						{
							// A group of 1 to 3 houses starts at x 128, each next to the previous
							// one; gapDelay grows by width+4 per house so the next group comes
							// after this one has passed.
							int count = rand(3)+1;
							for (int i = 0; i < count; i++)
							{
								if (i == 0)
									this.particleX[this.particleCount] = 128;
								else
									this.particleX[this.particleCount] = (short)(this.particleX[this.particleCount-1]+this.particleLife[this.particleCount-1]);

								this.particleY[this.particleCount]    = (short)(rand(16) + 8);
								this.particleLife[this.particleCount] = (byte)(rand(12)+8);
								this.gapDelay += this.particleLife[this.particleCount]+4;
								this.particleCount++;

								// Stops at ten houses even inside a group.
								if (this.particleCount > 9)
									break;
							}
						}
					}
				}

				if (state == STATE_CAUGHT)
				{
					// timer rises 2 a frame: paint closes the curtains until 47, keys count after
					// 47, and past 128 counter fades from 255 by 3 until below 32 the results come
					// on their own.
					timer += 2;

					if (timer > 47 && this.keyDown)
					{
						while (painting);
						this.failed = true;
						timer       = 0;
						counter     = 0;
						state       = STATE_RESULTS;
						continue;
					}

					if (timer > 128)
					{
						counter -= 3;

						if (counter < 32)
						{
							while (painting);
							this.failed = true;
							timer       = 0;
							counter     = 0;
							state       = STATE_RESULTS;
							continue;
						}
					}
				}

				if (state == STATE_MESSAGE) {
					// counter cycles 0 to 50 to pulse the text colour; timer slides the lines in
					// to 40, after which a key returns to play.
					counter++;

					if (counter > 50)
						counter = 0;

					if (timer < 40)
						timer += 4;
					else if (this.keyDown)
					{
						state = STATE_GAME;
						continue;
					}
				}

				// Hacking: while neither missed nor stopped the marker sweeps the scale; confirm
				// stops it, and a stop inside the inner window solves the current symbol given by
				// timer.
				if (state == STATE_HACK) {
					if (missed == false && stopped == false)
					{
						counter += 10;

						// Every 11 frames an already solved current symbol is skipped; past symbol
						// 9 the download starts.
						if (counter > 100) {
							counter = 0;

							// текущий символ уже разгадан, переходим к следующему
							if (codeSolved[timer]) {
								timer++;

								if (timer > 9) {
									while (painting);
									timer = 0;
									state = STATE_DOWNLOAD;
									continue;
								}
							}
						}

						if (codeSolved[timer] == false) {
							// On confirm, markerStop is the marker position before this frame's
							// step, the one last drawn. With difficulty 4 and offset 0 a hit needs
							// 44 to 56 and a stop outside 28 to 72 is a bad miss.
							if (this.confirmPressed()) {
								stopped = true;
								counter = 0;

								// Курсор остановлен внутри зоны
								if (markerStop >= zoneMargin+zoneWidth+zoneOffset
									&& markerStop <= 100-zoneMargin-zoneWidth+zoneOffset)
								{
									missed = false;
									codeSolved[timer] = true;
									timer++;

									if (timer > 9) {
										while (painting);
										timer = 0;
										state = STATE_DOWNLOAD;
										continue;
									}
								}
								else
								{
									// Any miss outside the inner window is marked; the check below
									// upgrades it to a bad miss when it is also outside the outer
									// bands.
									missed  = true;
									badMiss = false;
								}

								// Промах мимо всей шкалы
								if (markerStop < zoneMargin+zoneOffset
									|| markerStop > 100-zoneMargin+zoneOffset)
									badMiss = true;
							}
							else {
								// сохраняем позицию курсора
								markerStop = marker;

								// Двигаем курсор
								marker += markerSpeed*2;
								hackTicks = 0;

								// Двигаем окно
								zoneOffset += zoneSpeed;
								// The window drifts by zoneSpeed and turns back on reaching plus
								// or minus zoneMargin, stepping back once so it stays inside.
								if (zoneOffset <= -zoneMargin || zoneOffset >= zoneMargin)
								{
									zoneSpeed *= -1;
									zoneOffset += zoneSpeed;
								}

								// Курсор дошел до края шкалы
								if (marker > 99 || marker < 0)
								{
									// Past either end the marker turns and steps back once.
									// Example: 96+6 = 102, speed becomes -3, marker 99.
									markerSpeed *= -1;
									marker += markerSpeed;
								}
							}
						}

						// Key 0 leaves the mini-game back to play with solved symbols kept.
						if (this.keyDown && this.lastKey == KEY_NUM0) {
							state = STATE_GAME;
							continue;
						}
					}
					else if (missed) {
						// A miss holds for 21 frames, then adds 1 to alarm, 2 for a bad miss;
						// reaching 10 caps it and starts the caught sequence with counter 255 for
						// its fade.
						counter += 5;

						if (counter > 100) {
							counter = 0;
							missed  = false;

							alarm++;
							if (badMiss)
								alarm++;

							if (alarm >= 10) {
								alarm = 10;

								while (painting);
								state   = STATE_CAUGHT;
								timer   = 0;
								counter = 255;
								continue;
							}
						}
					}
					else {
						// After a hit the stopped marker blinks for 17 frames before the sweep
						// resumes.
						counter++;
						if (counter > 16) {
							counter = 0;
							stopped = false;
						}
					}
				}

				if (state == STATE_RESTART) {
					// Puts the player back and reloads the current room.
					this.board.respawn();
					this.setupSlot();
					state = STATE_GAME;
					continue;
				}
			}
			else
			{
				// Мигание света в темных комнатах
				if (darkRooms[room])
				{
					// While lit, a frame turns the lights out when rand(600) < lightTimer, so the
					// chance grows with time; at lightTimer 300 it is one in two.
					lightTimer++;
					if (flickering) {
						if (lightTimer < 50) {
							if ((lightTimer & 1) == 0)
								darkness = false;
							else
								darkness = true;
						}
						else {
							darkness        = false;
							lightsOff       = false;
							this.board.dark = false;
							lightTimer      = 0;
							flickering      = false;
						}
					}

					if (lightsOff == false) {
						if ((rand(600) - lightTimer) < 0) {
							lightTimer      = 0;
							darkness        = true;
							lightsOff       = true;
							this.board.dark = true;
						}
					}
					else if ((100 + rand(1000)) - lightTimer < 0) {
						// When dark, flicker starts once lightTimer exceeds 100 plus rand(1000);
						// the flicker toggles darkness every frame for 50 frames and then turns
						// the lights back on.
						flickering = true;
						lightTimer = 0;
					}
				}

				// The movement flags are cleared each frame, so they are true only while the key
				// stays down.
				this.board.walkKey   = false;
				this.board.jumpKey   = false;
				this.board.downKey   = false;
				this.board.actionKey = false;


				if (this.keyDown)
				{
					if (cheatMode)
					{
						if (this.lastKey == KEY_POUND)
						{
							// Waits for paint to finish before switching to the results.
							while (painting)
								counter = 0;

							timer = 0;
							state = STATE_RESULTS;
							continue;
						}

						if (this.lastKey == KEY_STAR && alarm > 0)
							alarm--;
					}

					// Soft keys -6 and -7 open pause screen 4.
					if ((this.lastKey == -6 || this.lastKey == -7) && this.canPause)
					{
						this.canPause      = false;
						this.menu.screenId = 10;
						this.menu.setScreen(4);
						state              = STATE_MENU;
						this.particleCount = 0;
						continue;
					}


					// Keys 3 and 1 set both a walk direction and the jump flag below; -4, -3, -1
					// and -2 act as right, left, up and down.
					if (this.lastKey == KEY_NUM6 || this.lastKey == KEY_NUM3 || this.lastKey == -4)
					{
						this.board.direction[0] = 1;
						this.board.walkKey = true;
					}

					if (this.lastKey == KEY_NUM4 || this.lastKey == KEY_NUM1 || this.lastKey == -3)
					{
						this.board.direction[0] = 2;
						this.board.walkKey = true;
					}

					if (this.lastKey == KEY_NUM1 || this.lastKey == KEY_NUM2 || this.lastKey == KEY_NUM3 || this.lastKey == -1)
						this.board.jumpKey = true;

					if (this.lastKey == KEY_NUM8 || this.lastKey == -2)
						this.board.downKey = true;

					if (this.lastKey == KEY_NUM5)
						this.board.actionKey = true;
				}
				else
					this.canPause = true;

				// Положение игрока относительно окна карты
				this.offsetX = this.board.posX[0] - map.pixelX;
				// Camera target: player position in the view, shifted 16 pixels ahead of the
				// facing direction, and 30 pixels lower when crouching with 8 held.
				this.offsetY = this.board.posY[0] - map.pixelY;

				if (this.board.direction[0] == 1)
					this.offsetX += 16;
				else
					this.offsetX -= 16;
				if (this.board.pose == this.board.crouchPose && this.lastKey == KEY_NUM8)
					this.offsetY += 30;

				// The view scrolls toward keeping the target at 43,25 by (distance>>2)+1 steps, at
				// most 8 a frame. Example: offsetY 41 gives (16>>2)+1 = 5 scrollDown calls.
				if (this.offsetY > 25)
				{
					this.scrollSteps = this.offsetY - 25;
					this.scrollSteps = (this.scrollSteps>>2)+1;
					if (this.scrollSteps > 8)
						this.scrollSteps = 8;
					for (int i = 0; i < this.scrollSteps; i++)
						map.scrollDown();
				}
				else if (this.offsetY < 25)
				{
					this.scrollSteps = 25 - this.offsetY;
					this.scrollSteps = (this.scrollSteps>>2)+1;
					if (this.scrollSteps > 8)
						this.scrollSteps = 8;
					for (int i = 0; i < this.scrollSteps; i++)
						map.scrollUp();
				}

				if (this.offsetX > 43)
				{
					this.scrollSteps = this.offsetX-43;
					this.scrollSteps = (this.scrollSteps>>2)+1;
					if (this.scrollSteps > 8)
						this.scrollSteps = 8;
					for (int i = 0; i < this.scrollSteps; i++)
						map.scrollRight();
				}
				else if (this.offsetX < 43)
				{
					this.scrollSteps = 43-this.offsetX;
					this.scrollSteps = (this.scrollSteps>>2)+1;
					if (this.scrollSteps > 8)
						this.scrollSteps = 8;
					for (int i = 0; i < this.scrollSteps; i++)
						map.scrollLeft();
				}

				// The board advances two steps per displayed frame.
				this.board.update();
				this.board.update();
			}

			this.repaint();

			// Контроль FPS: не чаще одного кадра в 70 мс
			this.frameTime = System.currentTimeMillis()-this.frameTime;
			// Sleeps out the rest of 70 ms; a 30 ms frame sleeps 40, and a frame of 70 ms or more
			// does not sleep.
			if (this.frameTime < 70)
			{
				try
				{
					Thread.sleep(70-this.frameTime);
				}
				catch (Exception e){}
			}
		}
	}

	protected void paint(Graphics g)
	{
		// Kept in a static field so other classes can draw with the DirectGraphics of this paint
		// call.
		directGraphics = DirectUtils.getDirectGraphics(g);

		painting = true;
		if (state != STATE_GAME)
		{
			if (state == STATE_MENU)
			{
				g.setColor(0,0,0);
				g.fillRect(0,0,128,128);

				for (int i = 0; i < this.particleCount; i++)
				{
					// Faster dots are dimmer: speed 1 gives green 240, speed 2 gives 190.
					g.setColor(0, (290-(50*this.particleLife[i])),0);
					g.fillRect(this.particleX[i], this.particleY[i], 2,2);
				}

				this.drawStripes(g);

				if (this.menu.screenId == this.menu.mainScreen)
					g.drawImage(this.logo, 63, 0, 0);

				this.menu.paint(g);
				painting = false;
				return;
			}

			if (state == STATE_HACK)
			{
				if (missed)
					g.setColor(255, 0, 0);
				else
					g.setColor(0,0,0);
				g.fillRect(0,0,96,65);
				g.setColor(0, 180, 90);
				g.drawRect(3,3,89,58);
				g.setClip(4, 4, 88, 57);



				g.setFont(proportionalFont);
				g.setColor(0, 200, 100);
				g.drawString(strings[18], 48, 12, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString(strings[19], 48, 60, Graphics.BOTTOM | Graphics.HCENTER);
				// Scale units become pixels at 80/100 from x 8. Example difficulty 4, offset 0:
				// margin 22 and width 12 put dim bands at x 30 and 54 and the bright hit zone at
				// 42 to 53.
				int margin = (zoneMargin * 80) / 100;
				int width  = (zoneWidth * 80) / 100;
				int shift  = (zoneOffset * 80) / 100;
				// timer reaches 10 when the code is done, and this check keeps it from indexing
				// past codeSolved.
				if (timer < 10 && codeSolved[timer] == false)
				{
					g.drawRect(8, 38,80,8);
					g.setColor(0, 140, 70);
					g.fillRect((8+margin+shift), 38,width,8);
					g.fillRect((8+(80-margin-width+shift)),38,width,8);
					g.setColor(0, 250, 125);
					g.fillRect((8+(margin+width)+shift), 38,(40-margin-width)*2,8);

					// A moving marker turns black over the hit window; a stopped one blinks every
					// two frames.
					if (stopped == false) {
						// Вычисляем смещение каретки
						this.markerX = (marker * 80)/100;

						// Проверка на правильность каретки (попадает или нет)
						if (marker >= zoneMargin+zoneWidth+zoneOffset && marker <= 100-zoneMargin-zoneWidth+zoneOffset)
							g.setColor(0,0,0);
						else
							g.setColor(0,200,100);
					}
					else
					{
						// Вычисляем смещение остановленной каретки
						this.markerX = (markerStop * 80)/100;

						// Мигаем остановленной кареткой
						if (((counter>>1)&1) == 0)
							g.setColor(0,200,100);
						else
							g.setColor(0,0,0);
					}

					g.fillRect(this.markerX + 7, 38, 3, 8);
					g.setColor(0, 200, 100);
					g.drawLine(this.markerX + 8, 38, this.markerX + 6, 35);
					g.drawLine(this.markerX + 8, 38, this.markerX + 10, 35);
					g.drawLine(this.markerX + 8, 46, this.markerX + 6, 49);
					g.drawLine(this.markerX + 8, 46, this.markerX + 10, 49);
				}
				// Отображаем сообщение о провале
				if (missed)
				{
					g.setColor(255,255,255);
					g.drawString(strings[17], 48, 38, Graphics.BOTTOM | Graphics.HCENTER);
				}


				g.setColor(0,200,100);
				// One star per symbol passed, with the current one pulsing as counter rises.
				for (int i = 0; i < timer; i++)
					g.drawString("*", 12+i*8, 24, Graphics.BOTTOM | Graphics.HCENTER);
				if (!missed)
				{
					g.setColor(0,(250-(counter>>1)),(200-counter));
					g.drawString("*", 12+timer*8, 24, Graphics.BOTTOM | Graphics.HCENTER);
				}
				g.setClip(0, 0, 128, 128);

				// Frame 2 at 48,60 is drawn, then frame 3 once per solved symbol 4 pixels apart,
				// then frame 0 at x 0, then frame 1 clipped to 2+4*alarm pixels; alarm 5 shows 22
				// pixels of it.
				this.panel.setPosition(48,60);
				this.panel.frame = 2;
				this.panel.draw();
				this.panel.frame = 3;

				for (int i = 0; i < 10; i++)
				{
					if (codeSolved[i])
						this.panel.draw();
					this.panel.x += 4;
				}

				this.panel.frame = 0;
				this.panel.x     = 0;
				this.panel.draw();

				this.panel.frame = 1;
				g.setClip(0,0,2+4*alarm, 128);

				this.panel.draw();
			}

			if (state == STATE_ENDING) {
				// Each ending phase draws to match the run loop: scroll with explosions, grey
				// fade, then text pages over the skyline.
				if (this.endingStep < 48)
				{
					map.drawView();

					for (int i = 0; i < this.particleCount; i++)
					{
						// Life 0 to 7 maps to explosion frames 0 to 3.
						this.explosion.frame = this.particleLife[i]>>1;
						this.explosion.setPosition(this.particleX[i], this.particleY[i]);
						this.explosion.draw();
					}
					this.board.sprites[0].frame     = this.board.animFrame;
					this.board.sprites[0].transform = 0;
					this.board.sprites[0].draw();
				}
				else if (this.endingStep < 80)
				{
					g.setColor(counter, counter, counter);
					g.fillRect(0, 0, 96, 65);
					this.board.sprites[0].frame = this.board.animFrame;
					this.board.sprites[0].draw();
				}
				else
				{
					g.setColor(0);
					g.fillRect(0, 0, 96, 65);
					g.setFont(proportionalFont);

					if (timer < 40)
					{
						// Over timer 0 to 40 the text brightens and two copies slide from x 8 and
						// 88 to meet at 48.
						g.setColor(0, 20+(5*timer), 20+(2*timer));

						for (int i = 0; i < 3; i++)
						{
							int y = 10+i*10;
							g.drawString(strings[(this.endingStep-48)+i], 8 + timer, y, Graphics.BOTTOM | Graphics.HCENTER);
							g.drawString(strings[(this.endingStep-48)+i], 88 - timer, y, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
					else if (timer < 200)
					{
						g.setColor(0, 220, 100);
						for (int i = 0; i < 3; i++)
							g.drawString(strings[(this.endingStep-48)+i], 48, 10+(i*10), Graphics.BOTTOM | Graphics.HCENTER);

					}
					else
					{
						// From timer 200 to 280 green falls from 180 to 20, fading the page out.
						g.setColor(0, 20 + (2*(280-timer)), 20+(280-timer));
						for (int i = 0; i < 3; i++)
							g.drawString(strings[(this.endingStep-48)+i], 48, 10+(i*10), Graphics.BOTTOM | Graphics.HCENTER);
					}

					g.setColor(0,180,90);
					g.drawLine(0,50,96,50);
					// Each house is a rectangle standing on the horizon at y 50.
					for (int i = 0; i < this.particleCount; i++)
						g.drawRect(this.particleX[i], 50 - this.particleY[i], this.particleLife[i], this.particleY[i]);

					this.board.sprites[0].frame = this.board.animFrame;
					this.board.sprites[0].draw();
				}
			}

			if (state == STATE_HISCORE)
			{
				g.setColor(0,0,0);
				g.fillRect(0,0,96,65);
				g.setFont(boldFont);

				g.setColor(0xffff00);

				g.drawString(strings[27], 48, 10, Graphics.BOTTOM | Graphics.HCENTER);
				g.setColor(0,255,0);
				g.drawString(strings[28],48,25, Graphics.BOTTOM | Graphics.HCENTER);

				for (int i = 0; i < this.nameLength; i++) {
					// timer cycles 0 to 15, so the cursor cell shows inverted for half of each
					// cycle.
					if ((i == this.cursor) && (timer <= 7)) {
						g.fillRect(13 + i * 10, 26, 10, 20);
						g.setColor(0, 0, 0);
						g.drawChar(this.nameChars[i], 18 + i * 10, 40, Graphics.BOTTOM | Graphics.HCENTER);
						g.setColor(0, 255, 0);
					} else
						g.drawChar(this.nameChars[i], 18 + i * 10, 40, Graphics.BOTTOM | Graphics.HCENTER);
				}
				g.setFont(proportionalFont);
				g.drawString(strings[29], 2,57,0);
			}

			if (state == STATE_MESSAGE)
			{
				g.setColor(0,0,0);
				g.fillRect(0,0,96,65);
				g.setColor(0, 180, 90);
				g.drawRect(3,3,89,58);
				g.setClip(4, 4, 88, 57);

				g.setFont(proportionalFont);
				if (timer < 40)
				{
					g.setColor(0, 20+(5*timer), 20+(2*timer));

					for (int i = 0; i < 2; i++) {
						g.drawString(messages[i], 8 + timer, 20+i * 16, Graphics.BOTTOM | Graphics.HCENTER);
						g.drawString(messages[i], 88 - timer, 20+i * 16, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				else
				{
					g.setColor(0, 200 + counter, 75+(counter<<1));
					for (int i = 0; i < 2; i++)
						g.drawString(messages[i], 48, 20+i * 16, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

			if (state == STATE_RESULTS)
			{
				g.setColor(0);
				g.setFont(boldFont);
				g.fillRect(0,0,96,65);
				// Line i uses green timer-32*i, so lines light one after another as timer climbs.
				int shade = timer;
				for (int i = 0; i < 6; i++)
				{
					if (shade < 255)
					{
						if (shade > 0)
							g.setColor(0, shade, 0);
						else
							g.setColor(0,0,0);
					}
					else
						g.setColor(0,255,0);
					shade -= 32;

					if (i != 5)
						g.drawString(this.menu.lines[i], 48, 8 + i * 10, Graphics.BOTTOM | Graphics.HCENTER);
					else
						g.drawString(this.menu.lines[i], 48, 60, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

			if (state == STATE_DOWNLOAD)
			{
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 96, 65);
				g.setColor(0, 180, 90);
				g.drawRect(3, 3, 89, 58);
				g.setClip(4, 4, 88, 57);
				g.setFont(proportionalFont);
				if (counter >= 100)
				{
					for (int i = 0; i < this.particleCount; i++)
					{
						for (int j = 0; j < 5; j++)
						{
							// For very young or old digits, j up to 4 takes green below 0;
							// Graphics.setColor then throws IllegalArgumentException and the catch
							// keeps the previous colour.
							try {
								if (this.particleLife[i] < 25)
									g.setColor(0, (30+this.particleLife[i]*6)-j*20,
										(10+this.particleLife[i]*4)-j*5);
								else {
									g.setColor(0, (30+(50-this.particleLife[i])*6)-j*20,
										(10+(50-this.particleLife[i])*4)-j*5);
								}
							} catch (Exception e) {}
							// Each column draws five random characters stacked 8 pixels apart
							// above its head.
							g.drawChar((char) ('0' + rand(50)), this.particleX[i], this.particleY[i] - j * 8, Graphics.BOTTOM | Graphics.LEFT);
						}
					}
					g.setColor(0, 180, 90);
					g.drawString(strings[71], 8, 28, Graphics.BOTTOM | Graphics.LEFT);
					g.drawRect(8, 30, 80, 8);
					// Bar width (timer>>1)*80/100 reaches the full 80 pixels at timer 200.
					g.fillRect(8, 30, ((timer >> 1)* 80) / 100, 8);
					g.drawRect(50, 40, 33, 11);
					int shade;
					for (int i = 0; i < 5; i++)
					{
						// Random shades make the five digits shimmer; one value in 40 draws white.
						shade = rand(40);
						if (shade != 39)
							g.setColor(0, 110 + shade*2, 55+shade);
						else
							g.setColor(255, 255, 255);
						g.drawChar((char) ('0' + rand(10)), 52+i*6, 50, Graphics.BOTTOM | Graphics.LEFT);
					}
				}
				else
				{
					g.setColor(0, 180, 90);
					// Before the download runs the frame grows with counter: 50 draws a 40-pixel
					// bar outline.
					g.drawRect(8, 30, (counter * 80) / 100, 8);
					g.drawRect(50, 40, (counter * 33) / 100, (counter * 11) / 100);
					g.setColor(0, (counter * 180) / 100, (counter * 90) / 100);
					g.drawString(strings[71], 8, 28, Graphics.BOTTOM | Graphics.LEFT);
				}
			}

			if (state == STATE_CAUGHT)
			{
				try
				{
					// Below 47 the scene stays under two black curtains closing by timer pixels
					// from each side, with the text clipped inside each curtain.
					if (timer < 47)
					{
						map.drawView();

						this.board.draw(g);
						g.setColor(0);
						g.fillRect(0, 0, timer, 65);
						g.fillRect(96-timer, 0, timer, 65);
						g.setColor(0, timer << 2,0);
						g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));

						g.setClip(0,0,timer, 65);
						g.drawString(strings[20], timer,timer-15,Graphics.BOTTOM | Graphics.HCENTER);
						g.drawString(strings[20], timer,79-timer,Graphics.BOTTOM | Graphics.HCENTER);

						g.setClip(95-timer,0,timer, 65);
						g.drawString(strings[20], 95-timer,timer-15,Graphics.BOTTOM | Graphics.HCENTER);
						g.drawString(strings[20], 95-timer,79-timer,Graphics.BOTTOM | Graphics.HCENTER);
					}
					else {
						g.setColor(0);
						g.fillRect(0, 0, 96, 65);

						// After the curtains the text turns green by counter; past timer 100 it
						// shows on about half the frames.
						g.setColor(0, counter, 0);
						if (timer < 100 || rand(2) == 1)
						{
							g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));

							if (counter < 128)
							{
								// Below counter 128 two copies sit at x counter>>1 and
								// 96-(counter>>1), moving apart as counter falls.
								g.drawString(strings[20], 48-(48-(counter>>1)), 32, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawString(strings[20], 48+(48-(counter>>1)), 32, Graphics.BOTTOM | Graphics.HCENTER);
							}
							else {
								g.drawString(strings[20], 48, 32, Graphics.BOTTOM | Graphics.HCENTER);
							}
						}
					}
				}
				catch (Exception e) {}
			}


			if (state == STATE_SPLASH)
			{
				// The splash image shows only during the first pass, while showSplash is set.
				if (this.initialized == false && this.showSplash)
					g.drawImage(this.image, 0, 0, 0);

				if (cheatMode)
				{
					g.setColor(255,255,0);
					g.drawString("Cheat!", 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}


			if (state == STATE_LEVEL_INTRO)
			{
				g.setColor(0);
				g.fillRect(0, 0, 96, 65);

				// At counter 9 a white box flashes where the logo appears at counter 10.
				if (counter > 9)
					g.drawImage(this.logo,58,10,0);
				else if (counter > 8) {
					g.setColor(255, 255, 255);
					g.fillRect(58, 10, 33, 44);
				}

				// Lines close in 6 pixels per counter step and brighten, and drawSubstring types
				// one more character of the title per step.
				g.setColor(0, 96 + (counter * 6), 0);
				if (counter < 10)
				{
					g.drawLine(0,-53 + (counter * 6),127,-53 + (counter * 6));
					g.drawLine(0,117 - (counter * 6),127,117 - (counter * 6));

					g.drawLine( - 5 + (counter * 6), 0, - 5 + (counter * 6), 127);
					g.drawLine(154 - (counter * 6), 0, 154 - (counter * 6), 127);

					g.drawLine(0,-56 + (counter * 6),127,-56 + (counter * 6));
					g.drawLine(0,120 - (counter * 6),127,120 - (counter * 6));

					g.drawLine( -8 + (counter * 6), 0, -8 + (counter * 6), 127);
					g.drawLine(157 - (counter * 6), 0, 157 - (counter * 6), 127);
				}

				g.drawLine(0,-50 + (counter * 6),127,-50 + (counter * 6));
				g.drawLine(0,114 - (counter * 6),127,114 - (counter * 6));

				g.drawLine( - 2 + (counter * 6), 0, - 2 + (counter * 6), 127);
				g.drawLine(151 - (counter * 6), 0, 151 - (counter * 6), 127);

				g.setColor(200, 200, 0);
				g.setFont (Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
				g.drawSubstring(strings[65], 0, counter, 2, 32, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		else
		{
			// В темноте видна только полоса вокруг игрока
			if (darkness)
			{
				// In darkness only a 42-pixel band from 12 pixels above the player is drawn; the
				// rest is painted black.
				this.offsetY = this.board.posY[0] - map.pixelY;
				g.setClip(0, this.offsetY-12, 96, 42);
			}
			else
				g.setClip(0, 0, 96, 65);

			map.drawView();

			this.board.draw(g);
			if (darkness)
			{
				g.setClip(0, 0, 96, 65);

				g.setColor(0);
				// Black fills the area above the band (height offsetY-12) and below it.
				g.fillRect(0, 0, 96, 65-(65-this.offsetY+12));
				g.fillRect(0, (this.offsetY+30), 96, 65-(this.offsetY+30));

				this.beamTop   = this.offsetY-12;
				this.beamLeft  = this.offsetX-20;
				this.beamRight = this.offsetX+30;

				// Every other line of the band is darkened except a beam from offsetX-20 to
				// offsetX+30.
				for (int i = 0; i < 42; i+=2)
				{
					g.drawLine(0, this.beamTop+i, this.beamLeft, this.beamTop+i);
					g.drawLine(this.beamRight, this.beamTop+i, 96, this.beamTop+i);
				}

				this.drawStripes(g);
			}
			// The clip is reset so the panel draws over the whole screen.
			g.setClip(0, 0, 128, 128);

			// Same panel layout as in the hacking screen: code marks and the alarm bar.
			this.panel.setPosition(48,60);
			this.panel.frame = 2;
			this.panel.draw();
			this.panel.frame = 3;

			for (int i = 0; i < 10; i++)
			{
				if (codeSolved[i])
					this.panel.draw();
				this.panel.x += 4;
			}

			this.panel.frame = 0;
			this.panel.x     = 0;
			this.panel.draw();

			this.panel.frame = 1;
			g.setClip(0,0,2+4*alarm, 128);

			this.panel.draw();
		}
		painting = false;
	}

	public void drawStripes(Graphics g)
	{
		// An idle stripe restarts with chance 1/40 for the first and 1/20 for the second; a
		// running one moves down 1 or 3 pixels per call, alternating shade by parity, so stripes
		// move only when drawn.
		for (int it = 0; it < 2; it++)
		{
			if (stripes[it] > 128)
			{
				if (rand(40-it*20) == 0)
					stripes[it] = 0;
			}
			else
			{
				if ((stripes[it]&1) == 0)
					g.setColor(0,255,0);
				else
					g.setColor(0,156,0);
				g.drawLine(0,stripes[it], 128, stripes[it]);
				stripes[it] += (it*2)+1;
			}
		}
	}


	public static int rand(int range)
	{
		// Gives 0 to range-1; range must be positive.
		return Math.abs(random.nextInt()) % range;
	}

	protected void keyPressed(int keyCode)
	{
		// Only the newest key is kept, and any release clears keyDown even if another key is still
		// held.
		this.keyDown = true;
		this.lastKey = keyCode;
	}

	protected void keyReleased(int keyCode)
	{
		this.keyDown = false;
	}

	/** Загрузка (load == true) или сохранение настроек, прогресса и рекордов
	 */
	private void storeData(boolean load) {
		// Record layout: bytes 0 and 1 settings, 2 the saved level, 3 to 6 the saved score, then
		// five 10-byte entries from byte 7, each a 4-byte score and a 6-byte name, all numbers
		// little-endian.
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("GameSave", true);
			System.gc();

			if (load)
			{
				// With no record yet, loading leaves the defaults.
				if (rs.getNumRecords() != 0)
				{
					byte[] data = new byte[62];
					rs.getRecord(1,data,0);

					settings[0] = data[0]==1;
					settings[1] = data[1]==1;

					this.savedLevel = data[2];
					// Little-endian assembly: bytes D2 04 00 00 (hex) give 1234.
					this.savedScore = (data[3] & 0xff) | ((data[4] & 0xff) << 8) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 24);

					for (int it = 0; it < 5; it++)
					{
						MenuScreen.values[it] = (data[7+it*10] & 0xff) |
												((data[7+it*10+1] & 0xff) << 8) |
												((data[7+it*10+2] & 0xff) << 16) |
												((data[7+it*10+3] & 0xff) << 24);

						// Entry it starts at byte 7+it*10, its name 4 bytes later.
						MenuScreen.labels[it] = new String(data, 7+it*10+4, 6);
						System.gc();
					}
				}
			}
			else
			{
				byte[] data = new byte[62];

				data[0] = (byte)(settings[0]?1:0);
				data[1] = (byte)(settings[1]?1:0);
				data[2] = (byte)this.savedLevel;
				data[3] = (byte)(this.savedScore & 0xff);
				data[4] = (byte)((this.savedScore & 0xff00)>> 8);
				data[5] = (byte)((this.savedScore & 0xff0000)>> 16);
				// The cast to byte keeps the low 8 bits, so the top byte is stored correctly even
				// though the shift keeps the sign.
				data[6] = (byte)((this.savedScore & ~0xffffff)>> 24);

				for (int i = 0; i < 5; i++)
				{
					data[7+i*10]   = (byte)(MenuScreen.values[i] & 0xff);
					data[7+i*10+1] = (byte)((MenuScreen.values[i] & 0xff00)>> 8);
					data[7+i*10+2] = (byte)((MenuScreen.values[i] & 0xff0000)>> 16);
					data[7+i*10+3] = (byte)((MenuScreen.values[i] & ~0xffffff)>> 24);

					// Copies the first six bytes of each name.
					byte[] bytes = MenuScreen.labels[i].getBytes();
					for (int j = 0; j < 6; j++)
						data[7+i*10+4+j] = bytes[j];

					System.gc();
				}
				// Record 1 is overwritten once it exists, otherwise added.
				if (rs.getNumRecords() > 0)
					rs.setRecord(1,data,0, 62);
				else
					rs.addRecord(data, 0, 62);
			}
			rs.closeRecordStore();

		}
		catch (Exception e)
		{
			// A failed read or write still closes the store it opened.
			try { rs.closeRecordStore(); } catch (Exception x) {}
		}
		System.gc();
	}

	/** Загрузка строк для текущего языка из sr.ini
	 */
	private void loadStrings()
	{
		// sr.ini starts with a block count and a table of UTF name and int offset pairs; the first
		// name that begins the device locale is used, otherwise the last entry. Example: locale
		// ru-RU matches name ru.
		try
		{
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("sr.ini"));

			String locale;
			// With no locale property, "" matches no non-empty name, so the last entry is used.
			if ((locale = System.getProperty("microedition.locale")) == null)
				locale = "";

			// получить количество вариантов языков (сколько блоков)
			int count = dis.readInt();

			// read tracks bytes used: 4 for the count, then per entry the 2-byte UTF length, the
			// name and the 4-byte offset, so the skip lands on the block.
			int block = 0;
			int read  = 4;

			// ищем блок нужного языка
			String name;
			int offset;

			do
			{
				name   = dis.readUTF();
				offset = dis.readInt();
				read  += 4 + name.length() + 2;
			}
			while (++block < count && !locale.startsWith(name));

			dis.skip(offset - read);


			int total = dis.readInt();
			int max   = dis.readInt();

			// The block gives its string count and highest index; the array grows to max+1 keeping
			// earlier entries.
			if (max > strings.length-1)
			{
				String tempArray[] = strings;
				strings = new String[max+1];
				System.arraycopy(tempArray, 0, strings, 0, tempArray.length);
			}

			// Each string comes with its own index, so a block need not fill every slot.
			for (int n = 0; n < total; n++)
			{
				int index = dis.readInt();
				strings[index] = dis.readUTF();
			}

			dis.close();
			System.gc();
		}
		catch (Exception e) {}
	}
}
