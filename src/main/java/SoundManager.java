import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
	Player                 player         = null;
	int                    playing        = -1;

	/** Plays sound id (the resource /snd<id>.wav) while Sound (settings[0]) is on. A sound that
	 *  is already playing is not started again.
	 */
	public void play(int id)
	{
		if (GameScreen.settings[0] == false)
			return;
		if (this.player != null && this.playing == id && this.player.getState() == Player.STARTED)
			return;

		stopAll();
		try
		{
			this.player  = Manager.createPlayer(this.getClass().getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
			this.playing = id;
			this.player.start();
		}
		catch (Exception e) {}
	}

	/** Stops what plays
	 */
	public void stopAll()
	{
		if (this.player != null)
		{
			this.player.close();
			this.player = null;
		}
		this.playing = -1;
	}
}
