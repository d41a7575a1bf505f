/*
 * Records whether each sent SMS part succeeded, keyed by the queue id that its sending intent
 * carried.
 */
package il.co.sytemex.minitasker.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import il.co.sytemex.minitasker.AppContainer;

/**
 * Gets the sent result of each part of a queued SMS (SmsAction.sendSms) and records it; failed
 * messages are resent from there.
 */
public class SmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long queueId = intent.getLongExtra("il.co.sytemex.minitasker.extra.queue_id", 0);
        // Only RESULT_OK, which the system sets for the sent intent, counts as success; every
        // error code records a failure.
        AppContainer.INSTANCE.database.recordSmsResult(queueId, getResultCode() == Activity.RESULT_OK);
    }
}
