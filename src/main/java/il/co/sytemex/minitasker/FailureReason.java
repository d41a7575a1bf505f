/*
 * Lists the failure reasons that a DbException can record in its reason field.
 */
package il.co.sytemex.minitasker;

enum FailureReason {
	NO_REASON, SQL_NO_RESULT, NOT_LAST_LAST_ITEM, NO_CORRESPONDING_PUT
}
