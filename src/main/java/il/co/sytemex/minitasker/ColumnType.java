package il.co.sytemex.minitasker;

/**
 * TableSchema writes INTEGER, BOOLEAN, ENUM and SET all as SQL INTEGER.
 */
public enum ColumnType {
	NULL,
	INTEGER, BOOLEAN, ENUM, SET,	// integers
	REAL,				// floating point numbers
	TEXT,				// strings
	BLOB,				// blobs
	PRIMARY, INTEGER_KEY;		// `integer primary key'; `integer key'
}
