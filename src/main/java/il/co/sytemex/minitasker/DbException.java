/*
 * Checked exception that carries a FailureReason, which stays NO_REASON until code sets it.
 */
package il.co.sytemex.minitasker;

public class DbException extends Exception {
	FailureReason reason = FailureReason.NO_REASON;
}
