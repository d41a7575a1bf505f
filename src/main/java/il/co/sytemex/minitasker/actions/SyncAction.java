/*
 * Turns the system-wide automatic sync switch on, off or to its opposite through
 * StatesAction.execute, reading and writing it with ContentResolver's master sync calls. Summary
 * and list texts come from string resources by restore mode and configured state.
 */
package il.co.sytemex.minitasker.actions;

import android.content.ContentResolver;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ToggleState;

public class SyncAction extends StatesAction {

    @Override
    public String getSummary() {
        if (isRestore())
            return context.getString(R.string.action_sync_description_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_sync_description_on);
            case Off:
                return context.getString(R.string.action_sync_description_off);
            case Toggle:
                return context.getString(R.string.action_sync_description_toggle);
            default:
                return "";
        }
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    /**
     * Master sync on maps to On and off to Off; there is no unsupported case, in line with
     * isSupported returning true.
     */
    @Override
    protected ToggleState readCurrentState() {
        return ContentResolver.getMasterSyncAutomatically() ? ToggleState.On : ToggleState.Off;
    }

    @Override
    public String toString() {
        if (isRestore())
            return context.getString(R.string.action_sync_individual_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_sync_individual_on);
            case Off:
                return context.getString(R.string.action_sync_individual_off);
            case Toggle:
                return context.getString(R.string.action_sync_individual_toggle);
            default:
                return "";
        }
    }

    @Override
    protected ActionKind getActionKind() {
        return ActionKind.SYNC;
    }

    /**
     * Both switch methods return true in every case, so StatesAction.execute never calls
     * reportNotSupported for this class and SYNC_FAILED is not saved from there.
     */
    @Override
    protected boolean enableDevice() {
        ContentResolver.setMasterSyncAutomatically(true);
        return true;
    }

    @Override
    protected boolean disableDevice() {
        ContentResolver.setMasterSyncAutomatically(false);
        return true;
    }

    @Override
    protected void reportNotSupported() {
        saveResult(ErrorCode.SYNC_FAILED);
    }

    /**
     * Must match the "sync" key that StatesAction.fromRecord uses.
     */
    @Override
    public String getDeviceName() {
        return "sync";
    }
}
