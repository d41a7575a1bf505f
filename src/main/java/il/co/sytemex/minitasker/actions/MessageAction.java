/*
 * Each non-restore run builds and posts a notification from the stored text; the setters keep the
 * field and values in step, and defineFields starts the text empty.
 */
package il.co.sytemex.minitasker.actions;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.ui.MessageActionDialog;

import java.util.HashMap;

/**
 * Shows the stored text as a notification, one per action row.
 */
public class MessageAction extends ActionBase {

    private String message;

    static {
        fieldTypes = new HashMap<String, ColumnType>();
        fieldTypes.put("message", ColumnType.TEXT);
    }

    @Override
    protected void loadLocalValues(ContentValues localValues) {
        message = localValues.getAsString("message");
    }

    @Override
    public void execute(TriggerPhase phase) {
        // A restore has nothing to undo, so it returns before anything is posted.
        if (isRestore())
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app name is the title and the message is the body; auto-cancel removes the
        // notification once it is touched.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);
        // The tag and the row id together name the notification, so running the same row again
        // replaces what it showed before; the long id is narrowed to int.
        manager.notify("message", (int) id, builder.build());
    }

    public void setMessage(String value) {
        message = value;
        values.put("message", value);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String getTypeName() {
        return "message";
    }

    @Override
    public String getSummary() {
        return context.getString(R.string.action_message_description, message);
    }

    @Override
    public Class getTargetClass() {
        return MessageActionDialog.class;
    }

    @Override
    public void defineFields() {
        message = "";
    }

    @Override
    public String toString() {
        return context.getString(R.string.action_message_individual, message);
    }
}
