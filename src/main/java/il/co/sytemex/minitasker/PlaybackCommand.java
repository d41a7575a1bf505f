/*
 * Names the playback commands: play, pause, toggle, playlist and song.
 */
package il.co.sytemex.minitasker;

public enum PlaybackCommand {
	Play, Pause, Toggle, Playlist, Song;
}
