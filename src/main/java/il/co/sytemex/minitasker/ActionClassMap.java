/*
 * Maps each lowercase action type key to the action class that implements it; the constructor
 * fills all ten entries, so every new instance holds the same table.
 */
package il.co.sytemex.minitasker;

import il.co.sytemex.minitasker.actions.BrightnessAction;
import il.co.sytemex.minitasker.actions.LaunchAction;
import il.co.sytemex.minitasker.actions.MediaAction;
import il.co.sytemex.minitasker.actions.MessageAction;
import il.co.sytemex.minitasker.actions.NavigationAction;
import il.co.sytemex.minitasker.actions.PhoneAction;
import il.co.sytemex.minitasker.actions.SmsAction;
import il.co.sytemex.minitasker.actions.StatesAction;
import il.co.sytemex.minitasker.actions.TerminateAction;
import il.co.sytemex.minitasker.actions.VolumeControlAction;

import java.util.HashMap;

/**
 * Extends the raw HashMap, so get returns Object and callers must cast the value to Class before
 * creating an instance.
 */
final class ActionClassMap extends HashMap {
	ActionClassMap() {
		put("brightness", BrightnessAction.class);
		put("launch", LaunchAction.class);
		put("media", MediaAction.class);
		put("message", MessageAction.class);
		put("navigation", NavigationAction.class);
		put("phone", PhoneAction.class);
		put("sms", SmsAction.class);
		put("states", StatesAction.class);
		put("terminate", TerminateAction.class);
		put("volumecontrol", VolumeControlAction.class);
	}
}
