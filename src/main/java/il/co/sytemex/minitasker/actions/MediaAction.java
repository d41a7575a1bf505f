/*
 * Maps each PlaybackCommand to one of two outputs: Play, Pause and Toggle become a command
 * broadcast to the music service, while Playlist and Song open a viewer for an audio URI. A saved
 * row is read by loadLocalValues, and edits go through the setters, which also write values. A
 * missing song file is saved as an error instead of being played. Song also needs the media store
 * id, kept in song_id, with the title in song_name for the label.
 */
package il.co.sytemex.minitasker.actions;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.PlaybackCommand;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.ui.NewTaskAppsMusicActivity;

import java.io.File;
import java.util.HashMap;

/**
 * Sends a playback command to the music player, or plays a picked song or playlist. The command is
 * stored as its PlaybackCommand ordinal in "type", the song's file or the playlist in "playlist".
 */
public class MediaAction extends ActionBase {

    private PlaybackCommand command;
    /**
     * A URI string for Playlist and a file path for Song; the other commands leave it unused.
     */
    private String path;
    private String title;
    /**
     * The song's media store row id, appended to the external audio URI when it is played.
     */
    private long mediaId;

    static {
        fieldTypes = new HashMap<String, ColumnType>();
        fieldTypes.put("type", ColumnType.ENUM);
        fieldTypes.put("playlist", ColumnType.TEXT);
        fieldTypes.put("song_name", ColumnType.TEXT);
        fieldTypes.put("song_id", ColumnType.INTEGER);
    }

    @Override
    protected void loadLocalValues(ContentValues localValues) {
        // type holds an ordinal, so PlaybackCommand's order must not change; a stored 1 always
        // reads back as the second constant.
        command = PlaybackCommand.values()[localValues.getAsInteger("type")];
        path = localValues.getAsString("playlist");
        title = localValues.getAsString("song_name");
        // getAsLong is unboxed here, so the row must hold a song_id.
        mediaId = localValues.getAsLong("song_id");
    }

    /**
     * A restore pauses what the action started, or resumes after a pause.
     */
    @Override
    public void execute(TriggerPhase phase) {
        // The phase is not read; a restore only ever sends play or pause.
        if (isRestore()) {
            sendCommand(command == PlaybackCommand.Pause ? "play" : "pause");
            return;
        }
        switch (command) {
            case Play:
                sendCommand("play");
                break;
            case Pause:
                sendCommand("pause");
                break;
            case Toggle:
                sendCommand("togglepause");
                break;
            case Playlist:
                play(Uri.parse(path));
                break;
            case Song:
                // The song is played through the media store entry of a file that still exists.
                if (!new File(path).exists()) {
                    saveResult(ErrorCode.MEDIA_MUSIC_FILE_DOES_NOT_EXISTS);
                    return;
                }
                // The id becomes the last path segment, e.g. mediaId 42 appends /42 to
                // EXTERNAL_CONTENT_URI.
                play(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId));
                break;
        }
    }

    private void sendCommand(String name) {
        // Players listening for this action read the command name from the "command" extra.
        context.sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", name));
    }

    private void play(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        // Required to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Each setter updates both the field and the matching column in values.
     */
    public void setCommand(PlaybackCommand value) {
        command = value;
        values.put("type", value.ordinal());
    }

    public void setPath(String value) {
        path = value;
        values.put("playlist", value);
    }

    public void setTitle(String value) {
        title = value;
        values.put("song_name", value);
    }

    public void setMediaId(long value) {
        mediaId = value;
        values.put("song_id", value);
    }

    @Override
    public String getTypeName() {
        return "media";
    }

    @Override
    public String getSummary() {
        return this.toString();
    }

    @Override
    public Class getTargetClass() {
        return NewTaskAppsMusicActivity.class;
    }

    /**
     * New actions default to Play.
     */
    @Override
    public void defineFields() {
        // Empty strings and 0, so the labels have text before any edit.
        command = PlaybackCommand.Play;
        path = "";
        title = "";
        mediaId = 0;
    }

    @Override
    public String toString() {
        if (isRestore())
            return context.getString(R.string.action_media_individual_restore);
        switch (command) {
            case Play:
                return context.getString(R.string.action_media_individual_play);
            case Pause:
                return context.getString(R.string.action_media_individual_pause);
            case Toggle:
                return context.getString(R.string.action_media_individual_toggle);
            case Playlist:
                return context.getString(R.string.action_media_individual_playlist, path);
            case Song:
                return context.getString(R.string.action_media_individual_song, title);
            default:
                return "";
        }
    }
}
