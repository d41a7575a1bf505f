/*
 * Sets or restores the volumes of four audio streams and the ringer mode as a task action. Levels
 * are kept on a 0–255 scale, taken from the device's current volumes in setContext, changed by the
 * setters, persisted through the values map and read back by loadLocalValues; execute scales them
 * to each stream's own range. Stream indexes are 0 media, 1 alarm, 2 notification and 3 ringtone,
 * and the ignore bitmask chooses which of them are touched. A START_WITH_END run pushes the
 * current raw volumes and ringer mode onto per-kind stacks, and a restore run pops them back
 * instead of using the configured levels.
 */
package il.co.sytemex.minitasker.actions;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.DbException;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.ui.VolumeControlDialog;

import java.util.HashMap;

public class VolumeControlAction extends ActionBase {

    /**
     * Only changes how toString groups ringtone and notification; execute applies the two streams
     * separately.
     */
    private boolean linkRingtoneNotification;
    /**
     * A 0–255 level from readStreamLevel or the setters; the next three fields use the same scale.
     */
    private int mediaVolume;
    private int ringtoneVolume;
    private int notificationVolume;
    private int alarmVolume;
    /**
     * When true, execute uses vibrate ringer mode whatever ringtoneVolume is.
     */
    private boolean vibrate;

    /**
     * A stream is recorded, restored, set and described only when its entry is true (isStreamEnabled
     * returns true). Only indexes 0–3 are used.
     */
    private boolean[] enabledStreams;
    private AudioManager audioManager;

    static {
        fieldTypes = new HashMap<String, ColumnType>();
        fieldTypes.put("link_ringtone_notification", ColumnType.BOOLEAN);
        fieldTypes.put("volume_media", ColumnType.INTEGER);
        fieldTypes.put("volume_ringtone", ColumnType.INTEGER);
        fieldTypes.put("volume_notification", ColumnType.INTEGER);
        fieldTypes.put("volume_alarm", ColumnType.INTEGER);
        fieldTypes.put("vibrate", ColumnType.BOOLEAN);
        // ignore holds a bitmask of disabled streams: bit i set means stream i is skipped.
        fieldTypes.put("ignore", ColumnType.SET);
    }

    /**
     * Converts a 0–255 level to the stream's own range, truncating; negatives give 0. Example:
     * level 128 on a stream with maximum 7 gives 128 * 7 / 255 = 3.51, so 3.
     */
    int scaleVolume(int level, int stream) {
        return level < 0 ? 0 :
                (int) ((double) level * audioManager.getStreamMaxVolume(stream) / 255.0D);
    }

    @Override
    protected void loadLocalValues(ContentValues localValues) {
        // Booleans are stored as integers, 1 meaning true.
        linkRingtoneNotification = localValues.getAsInteger("link_ringtone_notification") == 1;
        mediaVolume = localValues.getAsInteger("volume_media");
        ringtoneVolume = localValues.getAsInteger("volume_ringtone");
        notificationVolume = localValues.getAsInteger("volume_notification");
        alarmVolume = localValues.getAsInteger("volume_alarm");
        vibrate = localValues.getAsInteger("vibrate") == 1;
        // Bit i set means stream i is disabled. Example: ignore 10 (binary 1010) enables media and
        // notification and disables alarm and ringtone.
        int ignored = localValues.getAsInteger("ignore");
        for (int i = 0; i < 4; ++i) {
            enabledStreams[i] = (ignored & (1 << i)) == 0;
        }
    }

    @Override
    public void setContext(Context c) {
        super.setContext(c);

        // Must be set before readStreamLevel and scaleVolume, which both call it, so setContext
        // has to run before execute.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Defaults mirror the current device volumes, so a new action starts at what is playing
        // now.
        mediaVolume = readStreamLevel(AudioManager.STREAM_MUSIC);
        ringtoneVolume = readStreamLevel(AudioManager.STREAM_RING);
        notificationVolume = readStreamLevel(AudioManager.STREAM_NOTIFICATION);
        alarmVolume = readStreamLevel(AudioManager.STREAM_ALARM);

        linkRingtoneNotification = true;
        vibrate = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

        // Starts all false, so no stream is applied until setStreamEnabled(true, i) or loadLocalValues
        // sets it.
        enabledStreams = new boolean[5];
    }

    @Override
    public void execute(TriggerPhase phase) {
        // Configured levels are scaled up front; a restore run overwrites them with popped raw
        // volumes, which are already in stream units and need no scaling.
        int restoreAlarmVolume = scaleVolume(alarmVolume, AudioManager.STREAM_ALARM);
        int restoreMediaVolume = scaleVolume(mediaVolume, AudioManager.STREAM_MUSIC);
        int restoreRingtoneVolume = scaleVolume(ringtoneVolume, AudioManager.STREAM_RING);
        int restoreNotificationVolume = scaleVolume(notificationVolume, AudioManager.STREAM_NOTIFICATION);

        // Ringer mode to apply: vibrate wins, then normal when the scaled ring volume is above 0,
        // else silent. Example: ringtoneVolume 20 on a maximum of 7 scales to 0, so silent.
        int restoreStatus = vibrate ?
                AudioManager.RINGER_MODE_VIBRATE :
                (restoreRingtoneVolume > 0 ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_SILENT);

        // Records before anything changes, so the pushed values are the volumes in force before
        // this task started. Only enabled streams are pushed, and the ringtone stream pushes both
        // its volume and the ringer mode.
        if (phase == TriggerPhase.START_WITH_END) {
            if (isStreamEnabled(1))
                database.recordLastUse(ActionKind.VOLUME_ALARM_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_ALARM), taskId);
            if (isStreamEnabled(0))
                database.recordLastUse(ActionKind.VOLUME_MEDIA_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), taskId);
            if (isStreamEnabled(3)) {
                database.recordLastUse(ActionKind.VOLUME_RING_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_RING), taskId);
                database.recordLastUse(ActionKind.VOLUME_RING_MODE, audioManager.getRingerMode(), taskId);
            }
            if (isStreamEnabled(2))
                database.recordLastUse(ActionKind.VOLUME_NOTIFICATION, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), taskId);
        }
        else if (isRestore()) {
            // Pops mirror the pushes stream by stream, and each ActionKind has its own stack, so
            // the order between kinds does not matter. A DbException returns before any volume or
            // mode is applied.
            try {
                if (isStreamEnabled(1))
                    restoreAlarmVolume = (int) database.popLastStack(ActionKind.VOLUME_ALARM_VOLUME, taskId);
                if (isStreamEnabled(0))
                    restoreMediaVolume = (int) database.popLastStack(ActionKind.VOLUME_MEDIA_VOLUME, taskId);
                if (isStreamEnabled(2))
                    restoreNotificationVolume = (int) database.popLastStack(ActionKind.VOLUME_NOTIFICATION, taskId);
                if (isStreamEnabled(3)) {
                    restoreRingtoneVolume = (int) database.popLastStack(ActionKind.VOLUME_RING_VOLUME, taskId);
                    restoreStatus = (int) database.popLastStack(ActionKind.VOLUME_RING_MODE, taskId);
                }
            } catch (DbException ignored) {
                return;
            }
        }

        // Only enabled streams are written; the 0 flags show no volume panel and play no sound.
        if (isStreamEnabled(1))
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, restoreAlarmVolume, 0);
        if (isStreamEnabled(0))
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreMediaVolume, 0);
        if (isStreamEnabled(2))
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, restoreNotificationVolume, 0);
        // In vibrate mode the ring volume is left as it is and only the mode is set.
        if (isStreamEnabled(3)) {
            if (restoreStatus == AudioManager.RINGER_MODE_NORMAL)
                // we shouldn't set the volume to 0 if we just want it to vibrate
                audioManager.setStreamVolume(AudioManager.STREAM_RING, restoreRingtoneVolume, 0);
            else if (restoreStatus == AudioManager.RINGER_MODE_SILENT)
                // silent mode sets the ring volume to 0
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);

            audioManager.setRingerMode(restoreStatus);
        }
    }

    /**
     * Rebuilds the whole ignore bitmask from indexes 0–3 after each change, so values holds the
     * full set. Example: enabling only stream 0 from all-disabled gives 2 + 4 + 8 = 14.
     */
    public void setStreamEnabled(boolean enabled, int stream) {
        int ignoredInt = 0;
        enabledStreams[stream] = enabled;
        for (int i = 0; i < 4; ++i) {
            if (!this.enabledStreams[i]) {
                ignoredInt += (1 << i);
            }
        }
        values.put("ignore", ignoredInt);
    }

    /**
     * Converts the current stream volume to 0–255, truncating. Example: volume 3 of maximum 7
     * gives 3 / 7 * 255 = 109.28, so 109.
     */
    int readStreamLevel(int streamType) {
        return (int) (((double) audioManager.getStreamVolume(streamType) / audioManager.getStreamMaxVolume(streamType)) * 255.0D);
    }

    public void setMediaVolume(int mediaVolume) {
        this.mediaVolume = mediaVolume;
        values.put("volume_media", mediaVolume);
    }

    @Override
    public String getTypeName() {
        return "volumecontrol";
    }

    public void setRingtoneVolume(int ringtoneVolume) {
        this.ringtoneVolume = ringtoneVolume;
        values.put("volume_ringtone", ringtoneVolume);
    }

    @Override
    public String getSummary() {
        return this.toString();
    }

    public void setNotificationVolume(int notificationVolume) {
        this.notificationVolume = notificationVolume;
        values.put("volume_notification", notificationVolume);
    }

    public void setLinkRingtoneNotification(boolean linkRingtoneNotification) {
        this.linkRingtoneNotification = linkRingtoneNotification;
        values.put("link_ringtone_notification", linkRingtoneNotification);
    }

    public void setAlarmVolume(int alarmVolume) {
        this.alarmVolume = alarmVolume;
        values.put("volume_alarm", alarmVolume);
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        values.put("vibrate", vibrate ? 1 : 0);
    }

    /**
     * An index outside the array throws; callers here pass 0–3.
     */
    public boolean isStreamEnabled(int stream) {
        return enabledStreams[stream];
    }

    @Override
    public Class getTargetClass() {
        return VolumeControlDialog.class;
    }

    /**
     * Nothing to set here: setContext fills the defaults from the device.
     */
    @Override
    public void defineFields() {}

    public int getMediaVolume() {
        return mediaVolume;
    }

    public int getRingtoneVolume() {
        return ringtoneVolume;
    }

    public int getNotificationVolume() {
        return notificationVolume;
    }

    @Override
    public String toString() {

        // Percentages of the 0–255 scale, truncated. Example: 109 gives 109 / 255 * 100 = 42.7, so
        // 42.
        int mediaPercent        = Math.abs((int) (mediaVolume        / 255.0F * 100.0F));
        int alarmPercent        = Math.abs((int) (alarmVolume        / 255.0F * 100.0F));
        int notificationPercent = Math.abs((int) (notificationVolume / 255.0F * 100.0F));
        int ringtonePercent     = Math.abs((int) (ringtoneVolume     / 255.0F * 100.0F));

        String description;
        int count = 0;
        // Holds up to four texts in the order media, alarm, then either the joined
        // ringtone-notification text or ringtone and notification; count is how many were filled.
        final String[] descriptions = new String[4];
        if (isStreamEnabled(0)) { // Media
            // Restore runs describe a restore instead of a level, since the level comes from the
            // stack at run time.
            if (isRestore())
                description = context.getString(R.string.action_volume_control_description_media_restore);
            else if (mediaVolume > 0)
                description = context.getString(R.string.action_volume_control_description_media_level, mediaPercent);
            else
                description = context.getString(R.string.action_volume_control_description_media_mute);
            descriptions[count] = description;
            count++;
        }
        if (isStreamEnabled(1)) { // Alarm
            if (isRestore())
                description = context.getString(R.string.action_volume_control_description_alarm_restore);
            else if (alarmVolume > 0)
                description = context.getString(R.string.action_volume_control_description_alarm_level, alarmPercent);
            else
                description = context.getString(R.string.action_volume_control_description_alarm_mute);
            descriptions[count] = description;
            count++;
        }
        // When linked, one combined text stands for both streams and follows stream 3 only; stream
        // 2's flag is not consulted. In both branches vibrate is checked before the level, as in
        // execute's ringer-mode choice.
        if (linkRingtoneNotification) {
            if (isStreamEnabled(3)) { // Ringtone
                if (isRestore())
                    description = context.getString(R.string.action_volume_control_description_ringtone_notification_restore);
                else if (vibrate)
                    description = context.getString(R.string.action_volume_control_description_ringtone_notification_vibrate);
                else if (ringtoneVolume > 0)
                    description = context.getString(R.string.action_volume_control_description_ringtone_notification_level, ringtonePercent);
                else
                    description = context.getString(R.string.action_volume_control_description_ringtone_notification_mute);
                descriptions[count] = description;
                count++;
            }
        }
        else {
            if (isStreamEnabled(3)) { // Ringtone
                if (isRestore())
                    description = context.getString(R.string.action_volume_control_description_ringtone_restore);
                else if (vibrate)
                    description = context.getString(R.string.action_volume_control_description_ringtone_vibrate);
                else if (ringtoneVolume > 0)
                    description = context.getString(R.string.action_volume_control_description_ringtone_level, ringtonePercent);
                else
                    description = context.getString(R.string.action_volume_control_description_ringtone_mute);
                descriptions[count] = description;
                count++;
            }
            if (isStreamEnabled(2)) { // Notification
                if (isRestore())
                    description = context.getString(R.string.action_volume_control_description_notification_restore);
                else if (notificationVolume > 0)
                    description = context.getString(R.string.action_volume_control_description_notification_level, notificationPercent);
                else
                    description = context.getString(R.string.action_volume_control_description_notification_mute);
                descriptions[count] = description;
                count++;
            }
        }

        // The container string is chosen by how many parts there are; with no stream enabled the
        // text is empty.
        switch (count) {
            case 0:
                return "";
            case 1:
                return context.getString(R.string.action_volume_control_description_container_1, descriptions[0]);
            case 2:
                return context.getString(R.string.action_volume_control_description_container_2, descriptions[0], descriptions[1]);
            case 3:
                return context.getString(R.string.action_volume_control_description_container_3, descriptions[0], descriptions[1], descriptions[2]);
            case 4:
                return context.getString(R.string.action_volume_control_description_container_4, descriptions[0], descriptions[1], descriptions[2], descriptions[3]);
        }
        return "";
    }

    public int getAlarmVolume() {
        return alarmVolume;
    }

    public boolean isLinkRingtoneNotification() {
        return linkRingtoneNotification;
    }

    public boolean isVibrate() {
        return vibrate;
    }
}
