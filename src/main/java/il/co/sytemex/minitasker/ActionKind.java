/*
 * Lists the entities that keep restore stacks; each action names one kind, so its saved earlier
 * values stay apart from those of other kinds.
 */
package il.co.sytemex.minitasker;

/**
 * The entity a restore stack is kept for. ordinal() is stored as last_id in last_v1 and
 * last_tasks_v1, so new kinds go at the end.
 */
public enum ActionKind {
	VOLUME_RING_VOLUME, VOLUME_RING_MODE, VOLUME_ALARM_VOLUME, VOLUME_MEDIA_VOLUME, VOLUME_NOTIFICATION,
	BRIGHTNESS,
	AIRPLANE, WIFI_AP, USB_AP, BLUETOOTH, GPS, MOBILE, NFC, ORIENTATION, WIFI, SCANNING, SYNC
}
