/*
 * Describes one database table as parallel lists of column names, types, defaults and the version
 * in which each column appeared, built by chaining addColumn calls. toString renders the full
 * CREATE TABLE statement. getUpgradeSql emits one ALTER TABLE ADD COLUMN statement for each column
 * newer than a given old version. Both methods map ColumnType values to SQLite type names in the
 * same way, and both drop the default for NULL and key columns.
 */
package il.co.sytemex.minitasker;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class TableSchema {
	/**
	 * The four lists stay index-aligned: entry i of each describes the same column, which holds
	 * only while addColumn is the sole way to append.
	 */
	private List columnNames = new ArrayList();
	private List columnTypes = new ArrayList();
	private List defaultValues = new ArrayList();
	private List columnVersions = new ArrayList();
	private final String tableName;
	private final int version; // most recent version

	TableSchema(String tbl, int v) {
		tableName = tbl;
		version = v;
	}

	public int getVersion() {
		return version;
	}

	TableSchema addColumn(String name, ColumnType type, Object defaultValue, int v) {
		columnNames.add(name);
		columnTypes.add(type);
		defaultValues.add(defaultValue);
		columnVersions.add(v);
		return this;
	}

	public String[] getUpgradeSql(int oldversion) {
		List alterTable = new ArrayList();
		StringBuilder sql = new StringBuilder();
		for (int i=0; i<columnNames.size(); i++) {
			// Example: with columns added at versions 1, 2 and 3, an oldversion of 2 yields a
			// single statement, for the version-3 column.
			if ( ((Integer) columnVersions.get(i)).intValue() > oldversion ) {
				sql.append("ALTER TABLE `");
				sql.append(tableName);
				sql.append("` ADD COLUMN `");
				sql.append(columnNames.get(i));
				sql.append("` ");
				// NULL and key columns take no DEFAULT clause, as in toString.
				Object defaultValue = defaultValues.get(i);
				switch ((ColumnType)columnTypes.get(i)) {
				case NULL:
					sql.append("NULL");
					defaultValue = null;
					break;
				case INTEGER:
				case BOOLEAN:
				case ENUM:
				case SET:
					sql.append("INTEGER");
					break;
				case REAL:
					sql.append("REAL");
					break;
				case TEXT:
					sql.append("TEXT");
					break;
				case BLOB:
					sql.append("BLOB");
					break;
				case PRIMARY:
					sql.append("INTEGER PRIMARY KEY");
					defaultValue = null;
					break;
				case INTEGER_KEY:
					sql.append("INTEGER KEY");
					defaultValue = null;
					break;
				default:
					break;
				}
				// A non-null default comes with NOT NULL, and DatabaseUtils writes the value as an
				// SQL literal, quoting strings.
				if (defaultValue != null) {
					sql.append(" NOT NULL DEFAULT ");
					DatabaseUtils.appendValueToSql(sql, defaultValue);
				}
				alterTable.add(sql.append(";\n").toString());
				sql = new StringBuilder();
			}
		}
		return (String[]) alterTable.toArray(new String[alterTable.size()]);
	}

	public String toString() {
		// True once a column has been written, so the comma goes before every column after the first.
		boolean columnWritten=false;
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE `");
		sql.append(tableName);
		sql.append("` (\n");
		for (int i=0; i<columnNames.size(); i++) {
			if (columnWritten)
				sql.append(",\n");
			else
				columnWritten = true;

			sql.append("  `");
			sql.append(columnNames.get(i));
			sql.append("` ");
			// The NULL and key types jump straight to the next column, so they skip the default
			// clause even when a default was given.
			switch ((ColumnType)columnTypes.get(i)) {
			case NULL:
				sql.append("NULL");
				continue;
			case INTEGER:
			case BOOLEAN:
			case ENUM:
			case SET:
				sql.append("INTEGER");
				break;
			case REAL:
				sql.append("REAL");
				break;
			case TEXT:
				sql.append("TEXT");
				break;
			case BLOB:
				sql.append("BLOB");
				break;
			case PRIMARY:
				sql.append("INTEGER PRIMARY KEY");
				continue;
			case INTEGER_KEY:
				sql.append("INTEGER KEY");
				continue;
			default:
				break;
			}
			if (defaultValues.get(i) != null) {
				sql.append(" NOT NULL DEFAULT ");
				DatabaseUtils.appendValueToSql(sql, defaultValues.get(i));
			}
		}
		sql.append("\n);\n");
		return sql.toString();
	}
}
