/*
 * Gives app-based actions one shared set of fields: the setters store each value and mirror it
 * into values under its column, loadLocalValues reads them back, and defineFields sets the empty
 * defaults. The editor is always the app picker.
 */
package il.co.sytemex.minitasker.actions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.ui.AppPickerDialogFragment;

import java.util.HashMap;

/**
 * Base of the actions that work on one installed app, kept by package name, display label and
 * whether root is used, in the columns "package", "display" and "root".
 */
public abstract class PackageBaseAction extends ActionBase {
	protected String packageName;
	protected String label;
	protected boolean rootMode;

	static {
		fieldTypes = new HashMap<String, ColumnType>();
		fieldTypes.put("package", ColumnType.TEXT);
		fieldTypes.put("display", ColumnType.TEXT);
		fieldTypes.put("root", ColumnType.BOOLEAN);
	}

	@Override
	protected void loadLocalValues(ContentValues localValues) {
		packageName = localValues.getAsString("package");
		label = localValues.getAsString("display");
		// setRootMode stores root as 1 or 0, so only a stored 1 reads as true; the value is
		// unboxed, so the column must be present.
		rootMode = localValues.getAsInteger("root") == 1;
	}

	public void setPackageName(String value) {
		packageName = value;
		values.put("package", value);
	}

	public void setLabel(String value) {
		label = value;
		values.put("display", value);
	}

	public void setRootMode(boolean value) {
		rootMode = value;
		values.put("root", value ? 1 : 0);
	}

	@Override
	public Class getTargetClass() {
		return AppPickerDialogFragment.class;
	}

	@Override
	public void defineFields() {
		packageName = "";
		label = "";
		rootMode = false;
	}
}
