/*
 * Trigger phases, with UNKNOWN as ordinal zero.
 */
package il.co.sytemex.minitasker;

public enum TriggerPhase {
	UNKNOWN, START_ONLY, START_WITH_END, END
}
