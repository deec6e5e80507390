/*
 * Keeps one prefetched MIDI player per resource name, built in the constructor at volume 50, and
 * plays them by index. play stores the index and loop count in shared fields, then playCurrent
 * stops the player if it is running and restarts it. The static muted flag makes play return
 * without doing anything. release closes each player and nulls its slot.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	public Player players[];
	public int currentIndex;
	public int loopCount;
	public static boolean muted = false;

	/**
	 * An exception on any resource ends the loop, leaving that slot and later ones null.
	 */
	public MusicPlayer(String[] names) {
		try {
			players = new Player[names.length];
			for (int i = 0; i < names.length; i++) {
				InputStream is = getClass().getResourceAsStream(names[i]);
				players[i] = Manager.createPlayer(is, "audio/midi");
				players[i].prefetch();
				setVolume(50,players[i]);
				is.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void setVolume(int level,Player player)
    {
		VolumeControl volume;
        // Players without a volume control keep their default level.
        if((volume = (VolumeControl)player.getControl("VolumeControl")) != null)
            volume.setLevel(level);
    }
	
	public final void play(int index, int loop) {
		if(muted) {
			return ;
		}
		currentIndex = index;
		loopCount = loop;
		playCurrent();
	}

	public final void stop(int index) {
		if (players[index] == null)
			return;
		try {
			players[index].stop();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void release() {
		for(int i = 0; i < players.length; i++)
            if(players[i] != null)
            {
                try
                {
                    // 400 is Player.STARTED, so a running player is stopped before it is closed.
                    if(players[i].getState() == 400)
                    	players[i].stop();
                    try
                    {
                    	players[i].close();
                    }
                    catch(Exception e)
                    {
                    }
                    players[i] = null;
                }
                catch(Exception e) { }
            }

	}

	private void playCurrent() {
		try {
			// setLoopCount cannot be called on a started player, hence the stop first; a loop
			// count of -1 loops forever.
			if (players[currentIndex].getState() == 400)
				players[currentIndex].stop();
			players[currentIndex].setLoopCount(loopCount);
			players[currentIndex].start();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
