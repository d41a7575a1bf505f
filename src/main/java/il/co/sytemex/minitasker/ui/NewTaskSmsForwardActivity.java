/*
 * Edits a call-forwarding condition by extending the call-block screen with a target number field
 * and its own contact picker. saveCondition writes the target onto the shared phoneAction before
 * the base save. It also writes the picked contact's name, but only while the text still equals
 * the picked number. It then marks the phone condition's mode as "forward". canSave adds a
 * non-empty target to the base rule.
 */
package il.co.sytemex.minitasker.ui;

import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageButton;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.conditions.ConditionBase;

public class NewTaskSmsForwardActivity extends NewTaskCallBlockActivity
{
    EditText targetField;

    @Override
    protected void saveCondition(ConditionBase condition)
    {
        Editable targetText = targetField.getText();
        assert targetText != null;

        String targetString = targetText.toString();
        // Slot 1 of the contact arrays holds this screen's target pick. The name is copied only
        // when the field still equals that number, so an edited number is not paired with the
        // picked contact's name.
        if (contactNumbers[1] != null)
        {
            if (targetString.equals(contactNumbers[1]))
                phoneAction.setTargetName(contactNames[1]);
        }

        phoneAction.setTarget(targetString);

        // The mode is set after the base save, so "forward" is the value left on the condition
        // even if the base set another one.
        super.saveCondition(condition);
        phoneCondition.setMode("forward");
    }

    @Override
    int getLayoutResource() {
        return R.layout.activity_new_task_phone_forwarding;
    }

    @Override
    int getTitleResource() {
        return R.string.call_forward_title;
    }

    @Override
    boolean canSave()
    {
        Editable text = targetField.getText();
        assert text != null;

        return (super.canSave() &&
                !text.toString().isEmpty());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        targetField = (EditText)findViewById(R.id.txtTarget);

        assert targetField != null;
        ImageButton btnPickContact = (ImageButton)findViewById(R.id.btnContactTarget);

        assert btnPickContact != null;

        // phoneAction is already loaded by the base onCreate, so its stored target prefills the
        // field.
        targetField.setText(phoneAction.getTarget());

        btnPickContact.setOnClickListener(new ForwardContactClickListener(this));
        targetField.addTextChangedListener(new NumberTextWatcher(this));

        // A condition with no wildcard that matches neither private nor unknown callers would match
        // no caller, so "*" is filled in as the default.
        if ((phoneCondition.getNumber().isEmpty()) &&
                (!phoneCondition.isPrivate()) &&
                (!phoneCondition.isUnknown()))
        {
            EditText number_wildcard = (EditText)findViewById(R.id.txtPhoneWildcard);
            assert number_wildcard != null;
            number_wildcard.setText("*");
        }

        updateSaveItem();
    }
}
