/*
 * Declares two list modes, INTENT and LIST.
 */
package il.co.sytemex.minitasker;

public enum ListMode {
    INTENT,
    LIST
}
