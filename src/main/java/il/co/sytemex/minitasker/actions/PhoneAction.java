/*
 * Chooses its mode from target. With no target it pairs a silencing run with a restore through its
 * task's VOLUME_RING_MODE stack; with a number it dials the forwarding code and does nothing on
 * restore. The editor and the labels follow the same split, and needsRestore reports whether a
 * restore has anything to undo.
 */
package il.co.sytemex.minitasker.actions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.DbException;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.ui.NewTaskCallBlockActivity;
import il.co.sytemex.minitasker.ui.NewTaskSmsForwardActivity;

import java.util.HashMap;

/**
 * Acts on incoming calls. An empty target blocks the call by silencing the ringer, and its restore
 * puts the ringer mode back; a target forwards calls to that number.
 */
public class PhoneAction extends ActionBase {

    private String target;
    private String targetName;

    static {
        fieldTypes = new HashMap<String, ColumnType>();
        fieldTypes.put("target", ColumnType.TEXT);
        fieldTypes.put("contact", ColumnType.TEXT);
    }

    @Override
    protected void loadLocalValues(ContentValues localValues) {
        target = localValues.getAsString("target");
        targetName = localValues.getAsString("contact");
    }

    @Override
    public void execute(TriggerPhase phase) {
        // The empty-target branch handles both the run and its restore, then returns before the
        // forwarding code.
        if (target.isEmpty()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (isRestore()) {
                // Nothing is put back while another started task still blocks calls.
                try {
                    // The popped value is the ringer mode saved by the earlier run, narrowed back
                    // to int.
                    audioManager.setRingerMode((int) database.popLastStack(ActionKind.VOLUME_RING_MODE, taskId));
                } catch (DbException ignored) {
                }
            } else {
                // Saved before silencing, so the restore gets back the mode that was in force,
                // e.g. a phone on vibrate goes back to vibrate.
                database.recordLastUse(ActionKind.VOLUME_RING_MODE, audioManager.getRingerMode(), taskId);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            return;
        }
        // Forwarding has no stored state to undo.
        if (isRestore())
            return;
        // The network's code for forwarding every call, e.g. **21*0501234567#
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode("**21*" + target + "#")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only blocking changes a state that can be read and put back.
     */
    public boolean needsRestore() {
        return target.isEmpty();
    }

    public void setTarget(String value) {
        target = value;
        values.put("target", value);
    }

    public void setTargetName(String value) {
        targetName = value;
        values.put("contact", value);
    }

    public String getTarget() {
        return target;
    }

    @Override
    public String getTypeName() {
        return "phone";
    }

    @Override
    public String getSummary() {
        return this.toString();
    }

    @Override
    public Class getTargetClass() {
        // Block and forward have separate editor screens.
        return target.isEmpty() ? NewTaskCallBlockActivity.class : NewTaskSmsForwardActivity.class;
    }

    @Override
    public void defineFields() {
        target = "";
        targetName = "";
    }

    @Override
    public String toString() {
        if (target.isEmpty())
            return context.getString(isRestore() ? R.string.action_phone_individual_block_restore : R.string.action_phone_individual_block);
        // The contact name is shown when one was saved, otherwise the raw number.
        return context.getString(R.string.action_phone_individual_forward, targetName.isEmpty() ? target : targetName);
    }
}
