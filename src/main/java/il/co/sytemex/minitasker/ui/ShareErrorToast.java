package il.co.sytemex.minitasker.ui;

import android.widget.Toast;

import il.co.sytemex.minitasker.R;

/**
 * Shown on the UI thread when the share upload returned no reply or one it cannot read.
 */
class ShareErrorToast implements Runnable
{
    final SyncLoader loader;

    ShareErrorToast(SyncLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        Toast.makeText(loader.activity, loader.activity.getString(R.string.share_error_upload),
                Toast.LENGTH_LONG).show();
    }
}
