/*
 * Builds the volume-control dialog for a VolumeControlAction and saves the user's choices.
 * onCreateDialog loads the action from the host's entityId, copies its per-stream volumes and
 * vibrate flag into volumeLevels and vibrateMode, and wires each of its five rows through
 * setupVolumeControl. After that, the button and seek-bar listeners edit these shared arrays and
 * the row checkboxes directly. onClick reads them back into the action, using either the linked
 * ringtone/notification row or the two separate rows according to linkCheck, and saves only if at
 * least one stream is enabled.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.actions.VolumeControlAction;

public class VolumeControlDialog extends DialogFragment implements DialogInterface.OnClickListener {

	VolumeControlAction volumeControl;
	AudioManager audioManager;
	private CheckBox mediaCheck;
	CheckBox linkCheck;
	private CheckBox ringtoneNotificationCheck;
	RelativeLayout onLayout;
	RelativeLayout offLayout;
	private CheckBox ringtoneCheck;
	private CheckBox notificationsCheck;
	private CheckBox alarmsCheck;
	// Slots: 0 media, 1 alarms, 2 notifications, 3 ringtone, 4 linked ringtone/notifications (state only)
	final int[] volumeLevels = new int[5];
	/**
	 * Holds one state per slot, with 0 for on, 1 for muted and 2 for vibrate; setupVolumeControl
	 * sets it and the button and seek-bar listeners change it.
	 */
	final int[] volumeStates = new int[5];
	/**
	 * A single flag for the whole dialog: any mute or unmute on any row clears it, and onClick
	 * recomputes it from one state slot before saving.
	 */
	boolean vibrateMode;
	
	/**
	 * The linked ringtone/notification control passes volumeIndex 3, so it shares volumeLevels[3]
	 * with the separate ringtone bar but keeps its own state in slot 4.
	 */
	public void setupVolumeControl(CheckBox check, SeekBar seekBar, ImageButton button, int volumeIndex) {

		// The row is recognised by checkbox identity, so ringtoneNotificationCheck must be
		// assigned before this method is called.
		final int stateIndex;
		
		// For the ring/notifications map both to buttonState 4
		if (check == ringtoneNotificationCheck) {
			stateIndex = 4;
		}
		else {
			stateIndex = volumeIndex;
		}
		
		// The maximum is set first, because a SeekBar's default maximum of 100 would clip a stored
		// level such as 200.
		seekBar.setMax(255);
		// No listener is attached yet, so setting the progress here does not change the state
		// chosen below; the absolute value shows a muted, negated level at its old position.
		seekBar.setProgress(Math.abs(volumeLevels[volumeIndex]));
		// Vibrate takes precedence for the ringtone slots, then a level of zero or below means
		// muted, and anything else means on. For example, level -50 on the media row shows muted
		// with the bar at 50.
		if (vibrateMode && ((stateIndex == 4) || (stateIndex == 3))) {
			button.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
			button.setImageResource(R.drawable.ic_action_ic_audio_ring_notif_vibrate);
			volumeStates[stateIndex] = 2;
		}
		else if (volumeLevels[volumeIndex] <= 0) {
			button.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
			button.setImageResource(R.drawable.ic_volume_muted);
			volumeStates[stateIndex] = 1;
		}
		else {
			button.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
			if ((volumeIndex == 3) || (volumeIndex == 4)) {
				button.setImageResource(R.drawable.ic_ring_volume);
			}
			else {
				button.setImageResource(R.drawable.ic_volume_on);
			}
			volumeStates[stateIndex] = 0;
		}
		
		// linkStreams toggle vibrate/normal/mute
		button.setOnClickListener(new VolumeButtonClickListener(this, button, stateIndex, volumeIndex, check));

		// According to which stream is selected adjust the volume
		seekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(this, volumeIndex, stateIndex, button, check));
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		BaseActivity activity = (BaseActivity) getActivity();
		
		// Nothing is saved when the host is gone or no action was built.
		if ((activity != null) && (volumeControl != null)) {
			// The second argument of setStreamEnabled uses the same slot numbers as volumeLevels.
			volumeControl.setStreamEnabled(mediaCheck.isChecked(), 0);
			volumeControl.setMediaVolume(volumeLevels[0]);
			volumeControl.setStreamEnabled(alarmsCheck.isChecked(), 1);
			volumeControl.setAlarmVolume(volumeLevels[1]);

			// When linked, one checkbox enables both ringtone and notifications, and both get the
			// shared level in slot 3, so 180 sets both volumes to 180. Vibrate follows the linked
			// row's state in slot 4.
			if (linkCheck.isChecked()) {
				volumeControl.setLinkRingtoneNotification(true);
				volumeControl.setStreamEnabled(ringtoneNotificationCheck.isChecked(), 3);
				volumeControl.setRingtoneVolume(volumeLevels[3]);
				volumeControl.setStreamEnabled(ringtoneNotificationCheck.isChecked(), 2);
				volumeControl.setNotificationVolume(volumeLevels[3]);
				vibrateMode = (volumeStates[4] == 2);
			}
			else {
				// With separate rows, each stream has its own checkbox and level, and vibrate
				// follows the ringtone row's state in slot 3.
				volumeControl.setLinkRingtoneNotification(false);
				volumeControl.setStreamEnabled(ringtoneCheck.isChecked(), 3);
				volumeControl.setRingtoneVolume(volumeLevels[3]);
				volumeControl.setStreamEnabled(notificationsCheck.isChecked(), 2);
				volumeControl.setNotificationVolume(volumeLevels[2]);
				vibrateMode = (volumeStates[3] == 2);
			}
	
			// If every stream is unchecked, the action is not saved and the host is not notified;
			// the dialog just closes.
			if (volumeControl.isStreamEnabled(3) ||
					volumeControl.isStreamEnabled(2) ||
					volumeControl.isStreamEnabled(0) ||
					volumeControl.isStreamEnabled(1)) {
				
				volumeControl.setVibrate(vibrateMode);
				volumeControl.setTaskId(activity.taskId);
				volumeControl.setStart(activity.isStart);
				// A true result from save() also schedules the action's restore; the host is
				// notified either way.
				if (volumeControl.save()) {
					volumeControl.scheduleRestore();
				}
				activity.entityId = volumeControl.getId();
				activity.savedName = volumeControl.getTypeName();
				activity.complete(true);
				dialog.dismiss();
			}
			else {
				dialog.dismiss();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		BaseActivity activity = (BaseActivity) getActivity();
		assert activity != null;
		
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		
		View dialogView;

		builder.setTitle(R.string.phone_adjust_volume_control);
		
		//
		// Load the volume control either from the db or a new one
		//
		volumeControl = new VolumeControlAction();
		volumeControl.setContext(activity);
		volumeControl.setId(activity.entityId);
		// A loaded row whose name differs from the host's savedName belongs to another action, so
		// the dialog starts over with a fresh one.
		if ((activity.savedName != null) && !activity.savedName.equals(volumeControl.getTypeName())) {
			volumeControl = new VolumeControlAction();
			volumeControl.setContext(activity);
		}
		// This is applied after any replacement, so a fresh action also carries the host's task
		// id.
		volumeControl.setTaskId(activity.taskId);
		
		//
		// Create a new dialog
		//
		dialogView = inflater.inflate(R.layout.popup_volume_control_main, null);
		assert dialogView != null;
		
		mediaCheck = (CheckBox) dialogView.findViewById(R.id.chkMedia);
		ImageButton mediaImage = (ImageButton) dialogView.findViewById(R.id.imgMedia);
		SeekBar mediaSkb = (SeekBar) dialogView.findViewById(R.id.skbMedia);
		linkCheck = (CheckBox) dialogView.findViewById(R.id.chkLink);
		onLayout = (RelativeLayout) dialogView.findViewById(R.id.rlOn);
		ringtoneNotificationCheck = (CheckBox) dialogView.findViewById(R.id.chkRingtoneNotification);
		ImageButton ringtoneNotificationImage = (ImageButton) dialogView.findViewById(R.id.imgRingtoneNotification);
		SeekBar ringtoneNotificationSkb = (SeekBar) dialogView.findViewById(R.id.skbRingtoneNotification);
		offLayout = (RelativeLayout) dialogView.findViewById(R.id.rlOff);
		ringtoneCheck = (CheckBox) dialogView.findViewById(R.id.chkRingtone);
		ImageButton ringtoneImage = (ImageButton) dialogView.findViewById(R.id.imgRingtone);
		SeekBar ringtoneSkb = (SeekBar) dialogView.findViewById(R.id.skbRingtone);
		notificationsCheck = (CheckBox) dialogView.findViewById(R.id.chkNotifications);
		ImageButton notificationsImage = (ImageButton) dialogView.findViewById(R.id.imgNotifications);
		SeekBar notificationsSkb = (SeekBar) dialogView.findViewById(R.id.skbNotifications);
		alarmsCheck = (CheckBox) dialogView.findViewById(R.id.chkAlarms);
		ImageButton alarmsImage = (ImageButton) dialogView.findViewById(R.id.imgAlarms);
		SeekBar alarmsSkb = (SeekBar) dialogView.findViewById(R.id.skbAlarms);
		
		//
		// Set all UI defaults according to the saved or current ones
		//
		linkCheck.setChecked(volumeControl.isLinkRingtoneNotification());
		// Exactly one of the linked row and the separate rows is visible, chosen by the stored
		// link flag; VolumeLinkClickListener keeps this in step afterwards.
		onLayout.setVisibility(volumeControl.isLinkRingtoneNotification() ? View.VISIBLE : View.GONE);
		offLayout.setVisibility(volumeControl.isLinkRingtoneNotification() ? View.GONE : View.VISIBLE);
		
		vibrateMode = volumeControl.isVibrate();
		mediaCheck.setChecked(volumeControl.isStreamEnabled(0));
		alarmsCheck.setChecked(volumeControl.isStreamEnabled(1));
		// The linked checkbox starts checked if either ringtone or notifications is enabled,
		// because it stands for both.
		ringtoneNotificationCheck.setChecked(volumeControl.isStreamEnabled(3) ||
				volumeControl.isStreamEnabled(2));
		ringtoneCheck.setChecked(volumeControl.isStreamEnabled(3));
		notificationsCheck.setChecked(volumeControl.isStreamEnabled(2));

		// Get the volumes stored in the action
		volumeLevels[0] = volumeControl.getMediaVolume();
		volumeLevels[1] = volumeControl.getAlarmVolume();
		volumeLevels[3] = volumeControl.getRingtoneVolume();
		// Slot 4 gets no level, since the linked row reads and writes slot 3.
		volumeLevels[2] = volumeControl.getNotificationVolume();
		
		// These calls need volumeLevels and vibrateMode to be filled first. The ringtone row and
		// the linked row both pass volumeIndex 3, so they edit the same level but keep separate
		// states in slots 3 and 4.
		setupVolumeControl(mediaCheck, mediaSkb, mediaImage, 0);
		setupVolumeControl(alarmsCheck, alarmsSkb, alarmsImage, 1);
		setupVolumeControl(ringtoneCheck, ringtoneSkb, ringtoneImage, 3);
		setupVolumeControl(notificationsCheck, notificationsSkb, notificationsImage, 2);
		setupVolumeControl(ringtoneNotificationCheck, ringtoneNotificationSkb, ringtoneNotificationImage, 3);

		linkCheck.setOnClickListener(new VolumeLinkClickListener(this));

		builder.setView(dialogView);
		
		//
		// Setup the OK button
		//
		builder.setPositiveButton(R.string.ok, this);
		
		return builder.create();
	}
}
