/*
 * The three ways a setting can be set: on, off, or flipped.
 */
package il.co.sytemex.minitasker;

public enum ToggleState {
	On, Off, Toggle
}
