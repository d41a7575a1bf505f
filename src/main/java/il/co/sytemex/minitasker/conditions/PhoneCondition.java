/*
 * Holds one phone condition row: the number pattern, a contact name for display, the mode and the
 * private, unknown and inverse flags. Setters write the column first and then the field, keeping
 * the ContentValues the base class saves in step with the getters. The mode chooses which editing
 * screen opens the row, and the summary prefers the contact name over the raw number.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskCallBlockActivity;
import il.co.sytemex.minitasker.ui.NewTaskSmsForwardActivity;

import java.util.HashMap;

/**
 * Condition on an incoming call: a number pattern ("*" for any caller), private callers and
 * callers not in the contacts, in the columns "phone", "private" and "unrecognized". "kind" holds
 * the mode, "block" or "forward", and inverse makes the numbers a whitelist.
 */
public class PhoneCondition extends ConditionBase {
    private String number;
    private String contactName;
    private String mode;
    private boolean privateNumber;
    private boolean unknown;
    private boolean inverse;

    static {
        fieldTypes = new HashMap<>();
        fieldTypes.put("phone", ColumnType.TEXT);
        fieldTypes.put("contact", ColumnType.TEXT);
        fieldTypes.put("kind", ColumnType.TEXT);
        fieldTypes.put("private", ColumnType.BOOLEAN);
        fieldTypes.put("unrecognized", ColumnType.BOOLEAN);
        fieldTypes.put("inverse", ColumnType.BOOLEAN);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        number = values.getAsString("phone");
        contactName = values.getAsString("contact");
        mode = values.getAsString("kind");
        // Booleans are stored as integers; only 1 counts as set.
        privateNumber = values.getAsInteger("private") == 1;
        unknown = values.getAsInteger("unrecognized") == 1;
        inverse = values.getAsInteger("inverse") == 1;
    }

    public void setNumber(String number) {
        values.put("phone", number);
        this.number = number;
    }

    public void setContactName(String contactName) {
        values.put("contact", contactName);
        this.contactName = contactName;
    }

    public void setMode(String mode) {
        values.put("kind", mode);
        this.mode = mode;
    }

    public void setPrivate(boolean privateNumber) {
        values.put("private", privateNumber ? 1 : 0);
        this.privateNumber = privateNumber;
    }

    public void setUnknown(boolean unknown) {
        values.put("unrecognized", unknown ? 1 : 0);
        this.unknown = unknown;
    }

    public void setInverse(boolean inverse) {
        values.put("inverse", inverse ? 1 : 0);
        this.inverse = inverse;
    }

    public String getNumber() {
        return number;
    }

    public boolean isPrivate() {
        return privateNumber;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public boolean isInverse() {
        return inverse;
    }

    @Override
    public String getTypeName() {
        return "phone";
    }

    @Override
    public String getSummary() {
        // An empty contact name falls back to the number, so a pattern such as 05* is shown as
        // typed.
        return context.getString(R.string.condition_phone_description, contactName.isEmpty() ? number : contactName);
    }

    @Override
    public Class getTargetClass() {
        // Only the exact string forward opens the SMS forward screen; block, null or any other
        // mode opens the call block screen.
        return "forward".equals(mode) ? NewTaskSmsForwardActivity.class : NewTaskCallBlockActivity.class;
    }

    @Override
    public void defineFields() {
        number = "";
        contactName = "";
        // New rows start in block mode with no number, so the receiver's match, which skips an
        // empty pattern, finds no caller for them until they are edited.
        mode = "block";
        privateNumber = false;
        unknown = false;
        inverse = false;
    }

    @Override
    public String toString() {
        // Uses the same name-or-number choice as getSummary but a different string resource.
        return context.getString(R.string.condition_phone_individual, contactName.isEmpty() ? number : contactName);
    }
}
