import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
	Image                  frames[]       = new Image[16];
	int                    x;
	int                    y;
	int                    frame;
	/** 0, or DirectGraphics.FLIP_HORIZONTAL to mirror the frame */
	int                    transform;

	/** The frames are the resources name0.png, name1.png and on, as far as they exist
	 */
	public AnimatedSprite(String name)
	{
		try
		{
			for (int i = 0; i < this.frames.length; i++)
				this.frames[i] = Image.createImage(name + i + ".png");
		}
		catch (Exception e) {}
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void draw()
	{
		GameScreen.directGraphics.drawImage(this.frames[this.frame], this.x, this.y, Graphics.TOP | Graphics.LEFT, this.transform);
	}
}
