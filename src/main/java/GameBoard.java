import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * The hero (index 0) and the actors of the current room (1 and on). Positions are map pixels: a
 * box is drawn at its position less map.pixelX and map.pixelY, and every box is 8 px wide.
 */
public class GameBoard
{
	static final int       KIND_GUARD     = 1;
	static final int       KIND_CAMERA    = 2;
	static final int       KIND_DISK      = 3;
	static final int       KIND_BONUS     = 4;
	static final int       KIND_TERMINAL  = 5;
	// Box height of the hero (0) and of each actor kind.
	final int              heights[]      = { 23, 23, 6, 6, 6, 16 };
	boolean                dark;
	int                    startX;
	int                    startY;
	int                    posX[]         = new int[9];
	int                    posY[]         = new int[9];
	int                    direction[]    = new int[9];
	int                    kind[]         = new int[9];
	int                    seenDelay[]    = new int[9];
	int                    actorCount;
	AnimatedSprite         sprites[]      = { new AnimatedSprite("/hero"), new AnimatedSprite("/actor") };
	// The pose is the hero's frame, except walkPose, which shows animFrame.
	final int              standPose      = 0;
	final int              walkPose       = 1;
	final int              crouchPose     = 11;
	final int              jumpPose       = 12;
	int                    pose;
	int                    animTick;
	int                    animFrame;
	int                    speedY;
	int                    ticks;
	boolean                atTerminal;
	boolean                walkKey;
	boolean                jumpKey;
	boolean                downKey;
	boolean                actionKey;

	public void initLevel(int level, int rooms)
	{
		for (int i = 0; i < rooms; i++)
			GameScreen.darkRooms[i] = (GameScreen.roomFlags[i] & 1) != 0;
	}

	/** Places the room's actors from its list in roomObjects, and the hero at the start
	 */
	public void reset()
	{
		int j = 0;
		for (int r = 0; r < GameScreen.room; r++)
			j += GameScreen.roomObjects[j] + 1;

		this.actorCount = GameScreen.roomObjects[j] / 3;
		for (int i = 1; i <= this.actorCount; i++, j += 3)
		{
			// Each actor is kind, cell x, cell y; the box stands on the bottom of its cell.
			this.kind[i]      = GameScreen.roomObjects[j + 1];
			this.posX[i]      = GameScreen.roomObjects[j + 2] * 8 - 8;
			this.posY[i]      = GameScreen.roomObjects[j + 3] * 8 + 8 - this.heights[this.kind[i]];
			this.direction[i] = this.posX[i] < 120 ? 1 : 2;
			this.seenDelay[i] = 0;
		}

		this.posX[0]      = this.startX;
		this.posY[0]      = this.startY;
		this.direction[0] = 1;
		respawn();
	}

	public void respawn()
	{
		this.speedY     = 0;
		this.pose       = this.standPose;
		this.animTick   = 0;
		this.atTerminal = false;
	}

	/** True where the cell that RoomMap draws at map pixel x, y holds a tile other than 0, and
	 *  above and below the map
	 */
	boolean solid(int x, int y)
	{
		if (y < 0 || y > 255)
			return true;
		int i = (((y + 8) >> 3) * 32 + ((x + 8) >> 3)) * 2;
		return ((GameScreen.map.mapData[i] & 0xff) | ((GameScreen.map.mapData[i + 1] & 1) << 8)) != 0;
	}

	/** True when a box of the given height at x, y covers no solid cell
	 */
	boolean free(int x, int y, int height)
	{
		for (int dy = 0; dy < height + 7; dy += 8)
		{
			int py = y + Math.min(dy, height - 1);
			if (solid(x, py) || solid(x + 7, py))
				return false;
		}
		return true;
	}

	/** True when actor i is within reach px of the hero across and overlaps it up and down
	 */
	boolean near(int i, int reach)
	{
		return Math.abs(this.posX[0] - this.posX[i]) < reach
			&& this.posY[0] < this.posY[i] + this.heights[this.kind[i]]
			&& this.posY[i] < this.posY[0] + this.heights[0];
	}

	public void update()
	{
		if (GameScreen.state != GameScreen.STATE_GAME)
			return;
		this.ticks++;

		boolean onGround = !free(this.posX[0], this.posY[0] + 1, this.heights[0]);
		boolean walking  = this.walkKey && !(this.downKey && onGround);
		if (walking)
		{
			int dx = this.direction[0] == 1 ? 1 : -1;
			int x  = this.posX[0] + dx;

			// Past the map's edge the hero enters the linked room at its opposite edge; an edge
			// without a link (15) holds the hero.
			if (x < -4 || x > 240)
			{
				int link = dx < 0 ? (GameScreen.roomLinks[GameScreen.room] >> 4) & 15 : GameScreen.roomLinks[GameScreen.room] & 15;
				if (link != 15)
				{
					GameScreen.room  = link;
					this.startX      = dx < 0 ? 240 : -4;
					this.startY      = this.posY[0];
					GameScreen.state = GameScreen.STATE_RESTART;
					return;
				}
			}
			else if (free(x, this.posY[0], this.heights[0]))
				this.posX[0] = x;
		}

		// A jump starts 6 px a tick upward, and gravity adds 1 a tick up to 6 px a tick down.
		if (this.jumpKey && onGround)
			this.speedY = -6;
		else if (!onGround && this.speedY < 6)
			this.speedY++;
		for (int n = Math.abs(this.speedY); n > 0; n--)
		{
			int y = this.posY[0] + (this.speedY < 0 ? -1 : 1);
			if (!free(this.posX[0], y, this.heights[0]))
			{
				this.speedY = 0;
				break;
			}
			this.posY[0] = y;
		}

		onGround = !free(this.posX[0], this.posY[0] + 1, this.heights[0]);
		if (!onGround)
			this.pose = this.jumpPose;
		else if (this.downKey)
			this.pose = this.crouchPose;
		else if (walking)
			this.pose = this.walkPose;
		else
			this.pose = this.standPose;

		if (this.pose == this.walkPose && ++this.animTick > 2)
		{
			this.animTick = 0;
			this.animFrame++;
			if (this.animFrame > 10)
				this.animFrame = 1;
		}

		for (int i = 1; i <= this.actorCount; i++)
		{
			// Bit i-1 of roomItems is set while actor i is active.
			int bit = 1 << (i - 1);
			if ((GameScreen.roomItems[GameScreen.room] & bit) == 0)
				continue;
			int k = this.kind[i];

			// A guard walks 1 px every other tick and turns at walls and drops.
			if (k == KIND_GUARD && (this.ticks & 1) == 0)
			{
				int x     = this.posX[i] + (this.direction[i] == 1 ? 1 : -1);
				int front = this.direction[i] == 1 ? x + 7 : x;
				if (free(x, this.posY[i], this.heights[k]) && solid(front, this.posY[i] + this.heights[k]))
					this.posX[i] = x;
				else
					this.direction[i] = 3 - this.direction[i];
			}

			if (k == KIND_GUARD && near(i, 8))
			{
				caught();
				return;
			}

			if (k == KIND_GUARD || k == KIND_CAMERA)
			{
				// Sees the hero in front, within 48 px, with the hero's feet from 8 px above to
				// 24 px below its own bottom, while the room is lit; then waits about a second.
				int dx = this.posX[0] - this.posX[i];
				int dy = this.posY[0] + this.heights[0] - this.posY[i] - this.heights[k];
				if (this.seenDelay[i] > 0)
					this.seenDelay[i]--;
				else if (!this.dark && (this.direction[i] == 1 ? dx > 0 : dx < 0) && Math.abs(dx) < 48 && dy >= -8 && dy <= 24)
				{
					this.seenDelay[i] = 28;
					GameScreen.alarm++;
					GameScreen.sound.play(1);
					if (GameScreen.settings[1])
						DeviceControl.startVibra(50, 200);
					if (GameScreen.alarm >= 10)
					{
						caught();
						return;
					}
				}

				if (k == KIND_CAMERA && this.actionKey && near(i, 12))
				{
					GameScreen.roomItems[GameScreen.room] &= ~bit;
					GameScreen.hacked++;
				}
			}

			if ((k == KIND_DISK || k == KIND_BONUS) && near(i, 8))
			{
				GameScreen.roomItems[GameScreen.room] &= ~bit;
				if (k == KIND_DISK)
					GameScreen.collected++;
				else
					GameScreen.bonus++;
				GameScreen.messages[0] = GameScreen.strings[k == KIND_DISK ? 41 : 43];
				GameScreen.messages[1] = GameScreen.strings[k == KIND_DISK ? 42 : 44];
				GameScreen.state   = GameScreen.STATE_MESSAGE;
				GameScreen.timer   = 0;
				GameScreen.counter = 0;
				return;
			}

			// The hack starts when the action key is let go beside the terminal, so that the
			// held key does not stop the hack's first symbol at once.
			if (k == KIND_TERMINAL)
			{
				if (!near(i, 12))
					this.atTerminal = false;
				else if (this.actionKey)
					this.atTerminal = true;
				else if (this.atTerminal)
				{
					this.atTerminal       = false;
					GameScreen.stopped    = false;
					GameScreen.missed     = false;
					GameScreen.zoneOffset = 0;
					GameScreen.zoneSpeed  = 1;
					GameScreen.state      = GameScreen.STATE_HACK;
					GameScreen.timer      = 0;
					GameScreen.counter    = 0;
					return;
				}
			}
		}
	}

	void caught()
	{
		GameScreen.alarm   = 10;
		GameScreen.state   = GameScreen.STATE_CAUGHT;
		GameScreen.timer   = 0;
		GameScreen.counter = 255;
	}

	public void draw(Graphics g)
	{
		for (int i = 1; i <= this.actorCount; i++)
		{
			if ((GameScreen.roomItems[GameScreen.room] & (1 << (i - 1))) != 0)
			{
				this.sprites[1].frame = this.kind[i] - 1;
				this.sprites[1].setPosition(this.posX[i] - GameScreen.map.pixelX, this.posY[i] - GameScreen.map.pixelY);
				this.sprites[1].draw();
			}
		}

		this.sprites[0].frame     = this.pose == this.walkPose ? this.animFrame : this.pose;
		this.sprites[0].transform = this.direction[0] == 2 ? DirectGraphics.FLIP_HORIZONTAL : 0;
		this.sprites[0].setPosition(this.posX[0] - GameScreen.map.pixelX, this.posY[0] - GameScreen.map.pixelY);
		this.sprites[0].draw();
	}
}
