/*
 * A time picker dialog whose negative button clears the time instead of cancelling. It reports the
 * clear through the same listener, passing a null picker and -1 for both hour and minute, so
 * listeners must check for -1 before using the time.
 */
package il.co.sytemex.minitasker.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import il.co.sytemex.minitasker.R;

public class ClearableTimePickerDialog extends android.app.TimePickerDialog
{
    private final OnTimeSetListener listener;
    private boolean cleared = false;

    public ClearableTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
    {
        super(context, callBack, hourOfDay, minute, is24HourView);

        this.listener = callBack;

        this.setButton(BUTTON_NEGATIVE, context.getText(R.string.clear), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button takes the base path that reports the picked time; any other
        // button is treated as a clear.
        if (which == BUTTON_POSITIVE)
            super.onClick(dialog, which);
        else
        {
            listener.onTimeSet(null, -1, -1);
            cleared = true;
        }
    }

    @Override
    protected void onStop()
    {
        // After a clear, the base onStop is skipped, so the base class's own stop-time handling
        // does not follow the clear callback.
        if (!cleared)
            super.onStop();
    }
}
