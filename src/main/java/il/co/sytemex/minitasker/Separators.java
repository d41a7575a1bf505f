/*
 * Holds the comma used as a shared separator constant.
 */
package il.co.sytemex.minitasker;

public final class Separators
{
    public static final CharSequence SEPARATOR = ",";
}
