/*
 * Lets the user attach a media playback action to the current task. The choices are play, pause or
 * toggle from a list, or one song picked from the device's audio library. onCreate builds a
 * MediaAction bound to entityId and taskId. List clicks set its command, and a picked song arrives
 * later through onActivityResult. A completed choice sets the start flag, saves the action and
 * schedules a restore when the save succeeds. It then stores the action's id in entityId and
 * finishes through complete(false).
 */
package il.co.sytemex.minitasker.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import il.co.sytemex.minitasker.PlaybackCommand;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.actions.ActionBase;
import il.co.sytemex.minitasker.actions.MediaAction;

import java.util.List;

public class NewTaskAppsMusicActivity extends GroupedListActivity {
    /**
     * Holds a MediaAction once onCreate has run; both the click and the result handlers cast it
     * back.
     */
    protected ActionBase action;

    @Override
    protected int getChildNamesRes(final int groupPosition) {
        // Group 1 uses the _2 arrays; every other position falls back to the _1 arrays.
        switch (groupPosition) {
            case 1:  return R.array.media_action_child_2_titles;
            default: return R.array.media_action_child_1_titles;
        }
    }

    @Override
    protected int getChildDescRes(final int groupPosition) {
        switch (groupPosition) {
            case 1:  return R.array.media_action_child_2_descriptions;
            default: return R.array.media_action_child_1_descriptions;
        }
    }

    @Override
    protected int getGroupNamesRes() {
        return R.array.media_action_groups;
    }

    @Override
    int getTitleResource() {
        return R.string.Music_tasks;
    }

    @Override
    protected boolean onChildItemClick(final int groupPosition, final int childPosition) {
        final MediaAction media = (MediaAction) action;

        switch (groupPosition) {
            case 0:
                switch (childPosition) {
                    case 0: media.setCommand(PlaybackCommand.Play  ); break;
                    case 1: media.setCommand(PlaybackCommand.Pause ); break;
                    case 2: media.setCommand(PlaybackCommand.Toggle); break;
                }
                // Runs for any child of group 0. A position outside 0 to 2 saves the action with
                // whatever command it already held.
                media.setStart(isStart);
                if (media.save())
                    media.scheduleRestore();

                // The id is read after save and stored as entityId before complete runs.
                entityId = media.getId();

                complete(false);
                break;
            case 1:
                switch (childPosition) {
                    case 0: new MusicHelpDialog().show(getFragmentManager(),"MiniTasker"); break;
                    case 1:
                        try {
                            // Request code 2 marks a song pick for onActivityResult. If no app
                            // handles the pick intent, NoPlayerDialog is shown instead.
                            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), 2);
                        } catch (ActivityNotFoundException e) {
                            new NoPlayerDialog().show(getFragmentManager(), "MiniTasker");
                        }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // The result code is only logged. Processing depends only on the result carrying a
        // non-null data URI.
        Log.w("MiniTasker", "request code: " + requestCode + " resultCode: " + resultCode);
        if (result != null) {
            final Uri uri = result.getData();
            if (uri != null) {
                final MediaAction media = (MediaAction) action;
                Log.w("MiniTasker", "result: " + uri.toString());
                final List<String> pathSegments;
                Cursor cursor;
                switch (requestCode) {
                    // Request code 1 stores the returned URI as a playlist path. This branch
                    // neither saves the action nor completes.
                    case 1:
                        //Playlist
                        media.setCommand(PlaybackCommand.Playlist);
                        media.setPath(uri.toString());
                        break;
                    case 2:
                        //Song
                        pathSegments = uri.getPathSegments();
                        if (pathSegments != null && pathSegments.size() > 3 && pathSegments.get(1) != null && pathSegments.get(2) != null && pathSegments.get(3) != null) {
                            if (pathSegments.get(1).equals("audio") && pathSegments.get(2).equals("media")) {
                                final String[] proj = {
                                        MediaStore.Audio.Media._ID,
                                        MediaStore.Audio.Media.DATA,
                                        MediaStore.Audio.Media.TITLE
                                };

                                cursor = getContentResolver().query(uri, proj, null, null, null);
                                // Path, title and media id come from the first row only. The
                                // cursor is closed in both branches, before the action is saved.
                                if (cursor != null && cursor.moveToFirst()) {
                                    media.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                                    media.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                                    media.setMediaId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                                    media.setCommand(PlaybackCommand.Song);

                                    cursor.close();

                                    media.setStart(isStart);
                                    if (media.save())
                                        media.scheduleRestore();

                                    entityId = this.action.getId();
                                    complete(false);
                                } else if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here with ids from the base class, so later clicks and pick results all update
        // this same object.
        action = new MediaAction();
        action.setContext(this);
        action.setId(entityId);
        action.setTaskId(taskId);
    }
}
