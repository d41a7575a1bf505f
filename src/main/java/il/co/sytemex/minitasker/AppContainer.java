/*
 * Holds one shared TaskDatabase reference in an enum singleton that other classes read.
 */
package il.co.sytemex.minitasker;

public enum AppContainer {
	INSTANCE;

	public TaskDatabase database;
}
