/*
 * Edits a call-blocking rule for a task: a PhoneCondition with mode "block", paired with a
 * PhoneAction, both found through the task's "when" and "what" phone rows. In blacklist mode the
 * user enters one number and may set the private and unknown switches. When the inverse switch is
 * on and the layout has a list, each entry is saved as its own condition and shown from a database
 * cursor. A contact pick fills a number field through onActivityResult, and canSave decides
 * whether the rule is complete.
 */
package il.co.sytemex.minitasker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.Toast;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.actions.PhoneAction;
import il.co.sytemex.minitasker.conditions.ConditionBase;
import il.co.sytemex.minitasker.conditions.PhoneCondition;

public class NewTaskCallBlockActivity extends ConditionActivity {
    /**
     * Slot 0 holds the contact picked into numberInput and slot 1 the contact picked into any
     * other field. A name is attached to a condition only while the typed number still equals slot
     * 0's number.
     */
    protected final String[]   contactNames    = new String [2];
    protected final String[]   contactNumbers  = new String [2];

    // Internal persistence support
    private TaskDatabase                dataHelper;
    protected SimpleCursorAdapter       adapter;

    /**
     * Bound to the task's "what" row by createCondition and saved by saveCondition with the start
     * flag.
     */
    protected PhoneAction               phoneAction;
    /**
     * First set by createCondition; onClickAdd replaces it with a fresh object for every entry
     * after the first.
     */
    protected PhoneCondition            phoneCondition;

    EditText     numberInput  ;
    Switch       privateSwitch;
    Switch       unknownSwitch;
    Switch       inverseSwitch;
    protected View       listLayout;

    /**
     * Field that receives a picked contact's number; it is compared with numberInput to choose the
     * slot.
     */
    protected EditText   secondaryInput;

    protected ListView   whitelistView  = null;

    /**
     * Id of the condition last added. It is 0 until the first add; after that each add builds a
     * new condition.
     */
    long selectedId         = 0;
    /**
     * List row that was picked, or -1 when none; edit and remove act only when a row is set.
     */
    int  selectedPosition   = -1;

    /**
     * Looks up this task's "when" condition and "what" action rows and binds new objects to those
     * ids. onCreate reads phoneCondition right after super.onCreate, so this must have run by
     * then.
     */
    @Override
    ConditionBase createCondition() {
        final TaskDatabase database = AppContainer.INSTANCE.database;

        final long when = database.getPhoneRowId(taskId, "when");
        final long what = database.getPhoneRowId(taskId, "what");

        this.phoneAction = new PhoneAction();
        this.phoneAction.setContext(this);
        this.phoneAction.setId(what);
        this.phoneAction.setTaskId(taskId);

        this.phoneCondition = new PhoneCondition();
        this.phoneCondition.setContext(this);

        this.phoneCondition.setId(when);

        return phoneCondition;
    }

    @Override
    int getLayoutResource() {
        return R.layout.activity_new_task_phone_call_blocking;
    }

    @Override
    int getTitleResource() {
        return R.string.phone_call_block;
    }

    /**
     * In whitelist mode with a list, the rule is complete once it has at least one entry.
     * Otherwise it is complete unless the number is empty and both switches are off. For example,
     * an empty number with the private switch on can still be saved.
     */
    @Override
    boolean canSave()
    {
        final Editable wildcard = numberInput.getText();
        assert wildcard != null;

        if  (inverseSwitch.isChecked() && whitelistView != null) {
            return whitelistView.getCount() > 0;
        }

        return !(  wildcard.toString().isEmpty()
                && ! privateSwitch.isChecked()
                && ! unknownSwitch.isChecked());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only a successful result for request code 1 is handled.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Get the Uri of the selected contact
            final Uri contactUri = result.getData();
            assert contactUri != null;

            String phoneNumber;
            String contactName;

            final String [] neededColumns = new String [] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.DISPLAY_NAME };
            final Cursor contactCursor = getContentResolver().query (contactUri, neededColumns, null, null, null);

            if  (contactCursor != null && contactCursor.moveToFirst()) {
                final int numberIndex = contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                phoneNumber = contactCursor.getString (numberIndex);

                if (phoneNumber == null)
                    phoneNumber = "";

                // Spaces, dashes and parentheses are removed, so "(03) 555-12 34" becomes
                // "035551234".
                phoneNumber = phoneNumber.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");

                final int nameIndex = contactCursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
                contactName = contactCursor.getString (nameIndex);

                secondaryInput.setText(phoneNumber);
                // Records the name and number in the slot that belongs to the field written to.
                int pos = secondaryInput == this.numberInput ? 0 : 1;
                this.contactNames  [pos] = contactName;
                this.contactNumbers[pos] = phoneNumber;

                updateSaveItem();

                contactCursor.close();
            } else if (contactCursor != null)
                contactCursor.close();
        }
    }

    /**
     * Adds the typed number as a whitelist entry, and ignores empty input. The first add fills the
     * condition from createCondition; later adds build a new one, so each entry gets its own row.
     * This needs the list layout, because dataHelper and adapter are set only when that layout
     * exists.
     */
    public void onClickAdd(final View view) {
        final Editable wildcard = numberInput.getText();
        assert wildcard != null;

        final String number = wildcard.toString();

        if  (number.length() == 0)
            return;

        if (selectedId != 0) {
            phoneCondition = new PhoneCondition();
            phoneCondition.setContext(this);
            phoneCondition.setTaskId(taskId);
        }

        if (contactNumbers[0] != null && contactNumbers[0].equals(number))
            this.phoneCondition.setContactName(contactNames[0]);

        this.phoneCondition.setNumber(number);
        this.phoneCondition.setPrivate(privateSwitch.isChecked());
        this.phoneCondition.setUnknown(unknownSwitch.isChecked());
        this.phoneCondition.setMode("block");
        this.phoneCondition.setInverse(inverseSwitch.isChecked());
        this.phoneCondition.save();

        // Remembered so the next add starts a new condition.
        selectedId = this.phoneCondition.getId();

        // Cleared before saveCondition runs. Its "empty list but typed number" branch then sees an
        // empty number and does not call back into this method.
        numberInput.setText("");

        adapter.changeCursor(dataHelper.queryPhoneConditions(taskId));

        this.saveCondition(this.phoneCondition);

        this.phoneCondition.save();

        // For a new task the entry is enabled right away.
        if (isNewTask())
            this.phoneCondition.setEnabled(true);
    }

    /**
     * Saves the action with the start flag, and schedules a restore only when the save succeeded
     * and the action needs one. In blacklist mode, or when there is no list, the form values are
     * copied onto phoneCondition. In whitelist mode with an empty list, a typed number is first
     * added as an entry so it is not lost.
     */
    @Override
    protected void saveCondition(ConditionBase condition) {
        final Editable wildcard = numberInput.getText();
        assert wildcard != null;

        phoneAction.setStart(isStart);
        if (phoneAction.save() && phoneAction.needsRestore())
            phoneAction.scheduleRestore();

        final String number = wildcard.toString();

        if  (!inverseSwitch.isChecked() || whitelistView == null) {
            if (contactNumbers[0] != null && contactNumbers[0].equals(number))
                this.phoneCondition.setContactName(contactNames[0]);

            this.phoneCondition.setNumber(number);
            this.phoneCondition.setPrivate(privateSwitch.isChecked());
            this.phoneCondition.setUnknown(unknownSwitch.isChecked());
            this.phoneCondition.setMode("block");
            this.phoneCondition.setInverse(inverseSwitch.isChecked());
        } else if (whitelistView.getCount() == 0 && number.length() > 0) {
            onClickAdd(findViewById(R.id.btnAdd));
        }
    }

    /**
     * Editing works as remove and re-enter: the selected entry's number goes back into the input,
     * its row is deactivated and the list is reloaded. The user then adds the number again.
     */
    public void onClickEdit(final View view) {
        if  (selectedPosition == -1)
            Toast.makeText(this, R.string.call_block_non_selected, Toast.LENGTH_SHORT).show();
        else {
            Log.w("MiniTasker", "edit id "+ selectedId);
            final PhoneCondition condition = new PhoneCondition();
            condition.setContext(this);
            condition.setId(selectedId);
            condition.setTaskId(taskId);
            numberInput.setText(condition.getNumber());
            dataHelper.deactivateCondition("when", selectedId, taskId);
            adapter.changeCursor(dataHelper.queryPhoneConditions(taskId));
            adapter.notifyDataSetChanged();
            selectedPosition = -1;
        }
    }

    public void onClickRemove(final View view) {
        if  (selectedPosition == -1)
            Toast.makeText(this, R.string.call_block_non_selected, Toast.LENGTH_SHORT).show();
        else {
            Log.w("MiniTasker", "remove id "+ selectedId);
            // The row is deactivated for this task rather than deleted, then the list cursor is
            // reloaded and the selection is cleared.
            dataHelper.deactivateCondition("when", selectedId, taskId);
            adapter.changeCursor(dataHelper.queryPhoneConditions(taskId));
            selectedPosition = -1;
        }
    }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        this.numberInput  = (EditText) findViewById(R.id.txtPhoneWildcard);
        assert numberInput != null;

        ImageButton buttonContact = (ImageButton) findViewById(R.id.btnContact );
        assert buttonContact != null;

        privateSwitch   = (Switch) findViewById(R.id.swiPrivate)  ;
        assert privateSwitch != null;

        unknownSwitch   = (Switch) findViewById(R.id.swiUnknown)  ;
        assert unknownSwitch != null;

        inverseSwitch   = (Switch) findViewById(R.id.swiInverse)  ;
        assert inverseSwitch != null;

        // Null when the layout has no list, which switches onCreate to the single-number form
        // below.
        listLayout   = findViewById(R.id.relList)  ;

        // The switches start from the stored condition's flags.
        privateSwitch  .setChecked(this.phoneCondition.isPrivate())        ;
        unknownSwitch  .setChecked(this.phoneCondition.isUnknown())        ;
        inverseSwitch  .setChecked(this.phoneCondition.isInverse());

        // With a list, the inverse switch picks the mode. Whitelist mode shows the list and hides
        // the private and unknown switches. Blacklist mode hides the list and prefills the stored
        // number, selected for quick replacement. SwitchCheckListener handles later toggles.
        if (listLayout != null) {
            final boolean inverse = inverseSwitch.isChecked();

            listLayout    .setVisibility(inverse ? View.VISIBLE   : View.GONE);

            if (!inverse) {
                numberInput.setText(this.phoneCondition.getNumber());
                numberInput.selectAll();
            }

            privateSwitch  .setVisibility(inverse ? View.GONE    : View.VISIBLE  );
            unknownSwitch  .setVisibility(inverse ? View.GONE    : View.VISIBLE  );

            inverseSwitch  .setText       (inverse ? R.string.call_block_whitelist
                    : R.string.call_block_blacklist)           ;

            inverseSwitch  .setOnCheckedChangeListener(new SwitchCheckListener(this));
        }
        else {
            // A layout without a list always prefills the number and relabels the inverse switch.
            numberInput.setText(this.phoneCondition.getNumber());
            inverseSwitch.setText       (R.string.call_forward_inverse_selection)           ;
        }

        buttonContact  .setOnClickListener(new ContactPickListener(this));

        whitelistView  = (ListView) findViewById(R.id.lstWhitelist)        ;

        // dataHelper and the cursor adapter exist only when the layout has the whitelist view.
        // Long presses on entries go to CallBlockLongClickListener.
        if (whitelistView != null) {
            this.dataHelper = AppContainer.INSTANCE.database;
            final Cursor cursor = dataHelper.queryPhoneConditions(taskId);

            this.adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, new String[]{"number"}, new int[]{android.R.id.text1}, 0);
            whitelistView.setAdapter(this.adapter);

            whitelistView.setOnItemLongClickListener(new CallBlockLongClickListener(this));
        }

        // Typing and clicks on the two switches go through listeners built on this activity.
        numberInput.addTextChangedListener(new NumberTextWatcher(this));
        CallBlockClickListener listener = new CallBlockClickListener(this);
        privateSwitch   .setOnClickListener(listener);
        unknownSwitch   .setOnClickListener(listener);

        // Called last, once every field has its initial value.
        updateSaveItem();
    }
}
