/*
 * SyncLoader posts this to the UI thread after it builds a share link. It puts the link clip on
 * the system clipboard and confirms the copy with a long toast.
 */
package il.co.sytemex.minitasker.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import il.co.sytemex.minitasker.R;

class CopyLinkToast implements Runnable
{
    final SyncLoader loader;
    final ClipData clipData;
    final int count;

    CopyLinkToast(SyncLoader loader, ClipData clipData, int count)
    {
        this.loader = loader;
        this.clipData = clipData;
        this.count = count;
    }

    public void run()
    {
        ClipboardManager clipboard = (ClipboardManager)loader.activity.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(clipData);

        // count picks the plural form of the copied message, so one selected task and several get
        // different wording.
        Toast.makeText(loader.activity,
                loader.activity.getResources().getQuantityText(R.plurals.notification_copy_link_copied, count),
                Toast.LENGTH_LONG).show();
    }
}
