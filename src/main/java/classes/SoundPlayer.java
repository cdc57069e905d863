/*
 * The music: a list of players, one per track, and the one playing with its priority.
 */
package classes;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer {
	int volume;
	Player[] players = new Player[0];
	byte[] priorities = new byte[0];
	Player currentPlayer;
	byte currentPriority;

	/** Adds a player for the resource at path, at the current volume and priority 0. */
	final void addTrack(String path, String mime) {
		Player[] morePlayers = new Player[players.length + 1];
		System.arraycopy(players, 0, morePlayers, 0, players.length);
		byte[] morePriorities = new byte[players.length + 1];
		System.arraycopy(priorities, 0, morePriorities, 0, players.length);
		try {
			InputStream in = getClass().getResourceAsStream(path);
			Player player = Manager.createPlayer(in, mime);
			player.realize();
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			morePlayers[players.length] = player;
		} catch (Exception e) {
		}
		players = morePlayers;
		priorities = morePriorities;
	}
}
