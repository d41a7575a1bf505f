/*
 * Sends a text message to a stored number as a task action and logs it in the system sent box.
 * execute builds the number and text, then calls sendSms, which queues the message in
 * TaskDatabase, splits it into parts and sends them with a sent-status broadcast to
 * SmsSentReceiver. The outcome is left as a toast text in shared preferences and, on failure, also
 * as SMS_SEND_FAILED. target, targetName and message mirror the row columns declared in
 * fieldTypes; the setters write both the field and the values map, and loadLocalValues reads them
 * back.
 */
package il.co.sytemex.minitasker.actions;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.receivers.SmsSentReceiver;
import il.co.sytemex.minitasker.ui.NewTaskPhoneSmsActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SmsAction extends ActionBase {

    private String target;
    private String targetName;
    private String message;

    static {
        fieldTypes = new HashMap<String, ColumnType>();
        fieldTypes.put("target", ColumnType.TEXT);
        fieldTypes.put("target_name", ColumnType.TEXT);
        fieldTypes.put("message", ColumnType.TEXT);
    }

    /**
     * A queueId of 0 queues a new database entry first; a nonzero queueId sends again under that
     * existing entry. Returns false when sending throws NullPointerException or SecurityException.
     */
    public static boolean sendSms(Context context, String target, String message, long queueId) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messageParts = smsManager.divideMessage(message);
        TaskDatabase db = AppContainer.INSTANCE.database;
        if (queueId == 0)
            queueId = db.queueSms(target, message, messageParts.size());
        ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
        // The request code (queue id + 3000) gives each queue entry its own PendingIntent, and
        // FLAG_CANCEL_CURRENT replaces an older one with the same code, so the extra carries the
        // current queue id. Example: queue id 12 gives request code 3012.
        PendingIntent intent = PendingIntent.getBroadcast(context, (int) queueId + 3000,
                new Intent(context, SmsSentReceiver.class)
                        .putExtra("il.co.sytemex.minitasker.extra.queue_id", queueId),
            PendingIntent.FLAG_CANCEL_CURRENT);
        // One slot per part, all holding the same intent, so SmsSentReceiver gets a broadcast for
        // every part tagged with the same queue id.
        for (String ignored : messageParts) {
            intents.add(intent);
        }
        boolean sent = false;
        try {
            smsManager.sendMultipartTextMessage(target, null, messageParts, intents, null);
            // Set before the sent-box insert so the SecurityException handler can tell a refused
            // send from a refused write.
            sent = true;
            ContentValues values = new ContentValues();
            values.put("address", target);
            values.put("body", message);
            // Adds the message to the system sent box so it shows in the messaging history.
            context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            return true;
        } catch (NullPointerException ignored) {
            // A NullPointerException from either the send or the sent-box insert counts as a
            // failed send and returns false.
            Log.e("cond.im", context.getString(R.string.action_sms_warn_failed));
            return false;
        } catch (SecurityException e) {
            // Writing to the sent box may be refused once the message was sent; a refused send fails
            Log.e("cond.im", sent ? "android requires sms_read permission for writing messages"
                    : context.getString(R.string.action_sms_warn_failed));
            return sent;
        }
    }

    @Override
    protected void loadLocalValues(ContentValues localValues) {
        target = localValues.getAsString("target");
        targetName = localValues.getAsString("target_name");
        message = localValues.getAsString("message");
    }

    @Override
    public void execute(TriggerPhase phase) {
        if (isRestore())
            return;
        // The last stored number defaults to an empty string; it fills %%PHONE%% in the text and
        // is the recipient when target is "*69".
        String number = database.getSetting("il.co.sytemex.minitasker.KEY_PREVIOUS_NUMBER", "");
        String text;
        // Example: the message "Call %%PHONE%%" with stored number 123 becomes "Call 123".
        if (message != null)
            text = message.replace("%%PHONE%%", number);
        else
            text = "";
        // "*69" sends to the previously stored number
        if (target == null || !target.equals("*69"))
            number = "" + target;
        Context acontext = context.getApplicationContext();
        assert acontext != null;
        // The outcome text goes under KEY_SHOW_TOAST in this preferences file rather than being
        // shown from here: LauncherIntentService shows it once the action ran.
        SharedPreferences prefs = acontext.getSharedPreferences("il.co.sytemex.minitasker.activityrecognition.SHARED_PREFERENCES",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean sent = sendSms(context, number, text, 0);
        // The toast text is written whether or not sending worked; only a failure also saves an
        // error result.
        if (sent)
            editor.putString("KEY_SHOW_TOAST",
                    context.getString(R.string.action_sms_toast_sending, targetName, number));
        else {
            editor.putString("KEY_SHOW_TOAST",
                    context.getString(R.string.action_sms_toast_failed, targetName, number));
            saveResult(ErrorCode.SMS_SEND_FAILED);
        }
        // commit writes synchronously, so the text is stored before execute returns.
        editor.commit();
    }

    /**
     * Null values are ignored, leaving both the field and the stored column unchanged;
     * setTargetName and setMessage follow the same rule.
     */
    public void setTarget(String value) {
        if (value != null) {
            this.target = value;
            values.put("target", value);
        }
    }

    public void setTargetName(String value) {
        if (value != null) {
            this.targetName = value;
            values.put("target_name", value);
        }
    }

    public void setMessage(String value) {
        if (value != null) {
            this.message = value;
            values.put("message", value);
        }
    }

    @Override
    public String getTypeName() {
        return "sms";
    }

    @Override
    public String getSummary() {
        String localTargetName;
        // Shows targetName unless it is an empty string, in which case the raw target is shown
        // instead.
        if (targetName == null || !targetName.isEmpty()) {
            localTargetName = targetName;
        } else {
            localTargetName = target;
        }
        return context.getString(R.string.action_sms_description,
                localTargetName, message);
    }

    @Override
    public Class getTargetClass() {
        return NewTaskPhoneSmsActivity.class;
    }

    /**
     * Sets empty strings rather than null; an empty targetName makes getSummary and toString fall
     * back to target.
     */
    @Override
    public void defineFields() {
        target = "";
        targetName = "";
        message = "";
    }

    public String getTarget() {
        return target;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        String localTargetName;
        if (targetName == null || !targetName.isEmpty()) {
            localTargetName = targetName;
        } else {
            localTargetName = target;
        }
        return context.getString(R.string.action_sms_individual,
                localTargetName, message);
    }
}
