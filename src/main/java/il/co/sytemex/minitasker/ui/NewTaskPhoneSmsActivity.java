/*
 * Edits an SMS action for a task. onCreate loads an SmsAction by the screen's entityId, fills the
 * target and message fields, and wires up the contact picker and text watchers. A picked contact
 * comes back through onActivityResult, which writes a stripped number into the target field and
 * records the contact name. saveTask copies the fields, the contact name, taskId and isStart onto
 * the action, saves it and hands its id and type name back through complete.
 */
package il.co.sytemex.minitasker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageButton;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.actions.SmsAction;

public class NewTaskPhoneSmsActivity extends NewTaskBaseActivity {
    private EditText targetField;
    private EditText messageField;
    private SmsAction smsAction;

    /**
     * Set by the contact picker, or loaded with the action, and saved as the target name. A number
     * typed by hand drops it.
     */
    String contactName = "";
    /**
     * Set to the loaded target in onCreate and to the stripped number after a contact pick.
     */
    String normalizedNumber = "";

    @Override
    int getLayoutResource() {
        return R.layout.activity_new_task_sms;
    }

    @Override
    int getTitleResource() {
        return R.string.sms_title;
    }

    @Override
    boolean canSave() {
        // Only a field with no characters at all blocks saving; a field holding just spaces still
        // counts as filled.
        return !targetField.getText().toString().isEmpty() &&
               !messageField.getText().toString().isEmpty();
    }

    /**
     * Copies the fields into the action and saves it. entityId and savedName are read back before
     * complete so the caller gets the id and name the save left on the action.
     */
    @Override
    protected void saveTask() {
        smsAction.setTargetName(contactName);
        smsAction.setTarget(targetField.getText().toString());
        smsAction.setMessage(messageField.getText().toString());
        smsAction.setTaskId(taskId);
        smsAction.setStart(isStart);
        smsAction.save();

        entityId = smsAction.getId();
        savedName = smsAction.getTypeName();

        complete(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the contact pick handled here; other codes are left to the base call
        // above. A cancelled pick changes nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                assert contactData != null;
                // The query asks only for the number and display name columns, and the first row
                // of the result is used.
                Cursor c = getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);

                if ((c != null) && (c.moveToFirst()))
                {
                    String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    assert number != null;
                    // Spaces, dashes and parentheses are removed, so "+1 (555) 123-4567" becomes
                    // "+15551234567"; other characters, such as '+', are kept.
                    number = number.replace(" ", "").replace("-","").replace("(", "").replace(")", "");
                    targetField.setText(number);
                    normalizedNumber = number;
                    contactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    updateSaveItem();
                    c.close();
                }
                else if (c != null)
                    c.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action is first built with the screen's entityId so that its stored values can be
        // read.
        smsAction = new SmsAction();
        smsAction.setContext(this);
        smsAction.setId(entityId);

        // When a type name was passed in and it differs from an SMS action's, the entity id
        // belongs to another kind of action. A fresh SmsAction with no id then replaces it. A null
        // savedName keeps the loaded action.
        if ((savedName != null) && (!savedName.equals(smsAction.getTypeName())))
        {
            smsAction = new SmsAction();
            smsAction.setContext(this);
        }

        smsAction.setTaskId(taskId);

        messageField = (EditText)findViewById(R.id.txtMessage);
        assert messageField != null;
        messageField.setText(smsAction.getMessage());
        messageField.selectAll();

        targetField = (EditText)findViewById(R.id.txtTarget);
        assert targetField != null;
        targetField.setText(smsAction.getTarget());
        targetField.selectAll();
        // The loaded name and target seed the state that saveTask writes back, so saving without
        // changes keeps the stored contact name.
        contactName = smsAction.getTargetName();
        normalizedNumber = smsAction.getTarget();

        ImageButton btnPickContact = (ImageButton)findViewById(R.id.btnContactTarget);
        btnPickContact.setOnClickListener(new ContactPickClickListener(this));

        // Watchers are attached after the initial setText calls, so loading values does not fire
        // them. updateSaveItem below covers the initial state instead.
        targetField.addTextChangedListener(new TargetTextWatcher(this));
        messageField.addTextChangedListener(new NumberTextWatcher(this));

        updateSaveItem();
    }
}
