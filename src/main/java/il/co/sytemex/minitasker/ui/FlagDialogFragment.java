/*
 * Shows a dialog that explains a flagged error and lets the user clear it. Everything the dialog
 * needs arrives in the fragment tag as three space-separated words: table, row id and an ErrorCode
 * name. onCreateDialog parses the tag into flagTable and flagRowId and maps the code to a message
 * resource. It then wires two buttons: the positive one hands the fragment to FlagDismissListener,
 * which reads those two fields to reset the flag, and the negative one only closes the dialog.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;

public class FlagDialogFragment extends DialogFragment
{
    /**
     * Both stay null unless the tag had exactly three words; FlagDismissListener treats null as
     * nothing to reset.
     */
    String flagTable = null;
    String flagRowId = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.flag_activity_title);

        // A fragment shown without a tag is parsed as an empty string, which splits into one word
        // and so goes no further.
        String tag = getTag() == null ? "" : getTag();

        // The tag is split on single spaces. For example, "tbl 12 WIFI_FAILED" gives flagTable
        // "tbl", flagRowId "12" and WIFI_FAILED. A doubled space yields an empty word, which makes
        // four words and skips the parse.
        String parts[] = tag.split(" ");
        ErrorCode errCode = ErrorCode.UNKNOWN;

        // Any other word count leaves flagTable and flagRowId null, so dismissing resets nothing and
        // the message stays UNKNOWN's.
        if (parts.length == 3)
        {
            // valueOf runs after flagTable and flagRowId are set. An unknown code name still allows
            // the flag reset while the message falls back to the default.
            try
            {
                flagTable = parts[0];
                flagRowId = parts[1];
                errCode = ErrorCode.valueOf(parts[2]);
            }
            catch (IllegalArgumentException ignore)
            {
            }
        }

        int errResult;

        // Each ErrorCode with a message of its own maps to its flag_ string resource. ALL_GOOD,
        // UNKNOWN and any code without a case here all show the flag_all_good text, so a new code
        // needs its own case to get its own message.
        switch (errCode)
        {
            case ALL_GOOD:
                errResult = R.string.flag_all_good;
                break;
            case AIRPLANE_ROOT_FAILED:
                errResult = R.string.flag_airplane_root_failed;
                break;
            case BLUETOOTH_ADAPTER_MISSING:
                errResult = R.string.flag_bluetooth_adapter_missing;
                break;
            case BLUETOOTH_IMMEDIATE_ERROR:
                errResult = R.string.flag_bluetooth_immediate_error;
                break;
            case GPS_LOCATION_SERVICES_MISSING:
                errResult = R.string.flag_gps_location_services_missing;
                break;
            case GPS_ROOT_FAILED:
                errResult = R.string.flag_gps_root_failed;
                break;
            case MOBILE_DATA_FAILED_ILLEGAL_ACCESS_EXCEPTION:
                errResult = R.string.flag_mobile_data_failed_illegal_access_exception;
                break;
            case MOBILE_DATA_FAILED_INVOCATION_TARGET_EXCEPTION:
                errResult = R.string.flag_mobile_data_failed_invocation_target_exception;
                break;
            case MOBILE_DATA_FAILED_REFLECTION:
                errResult = R.string.flag_mobile_data_failed_reflection;
                break;
            case NFC_MISSING:
                errResult = R.string.flag_nfc_missing;
                break;
            case NFC_REFLECTION_FAILED:
                errResult = R.string.flag_nfc_reflection_failed;
                break;
            case SYNC_FAILED:
                errResult = R.string.flag_sync_failed;
                break;
            case WIFI_MISSING_SERVICE:
                errResult = R.string.flag_wifi_missing_service;
                break;
            case WIFI_FAILED:
                errResult = R.string.flag_wifi_failed;
                break;
            case WIFI_SECURITY_BUG:
                errResult = R.string.flag_wifi_security_bug;
                break;
            case ORIENTATION_FAILED:
                errResult = R.string.flag_orientation_failed;
                break;
            case LAUNCH_FAILED_APP_NOT_FOUND:
                errResult = R.string.flag_launch_failed_app_not_found;
                break;
            case LAUNCH_FAILED_MISC:
                errResult = R.string.flag_launch_failed_misc;
                break;
            case TERMINATE_FAILED_APP_NOT_FOUND:
                errResult = R.string.flag_terminate_failed_app_not_found;
                break;
            case TERMINATE_FAILED_NO_ROOT:
                errResult = R.string.flag_terminate_failed_no_root;
                break;
            case MEDIA_MUSIC_FILE_DOES_NOT_EXISTS:
                errResult = R.string.flag_media_music_file_does_not_exists;
                break;
            case SMS_SEND_FAILED:
                errResult = R.string.flag_sms_send_failed;
                break;
            case SCANNING_NOT_SUPPORTED:
                errResult = R.string.flag_scanning_not_supported;
                break;
            case WIFI_AP_REFLECTION_FAILED:
                errResult = R.string.flag_wifi_ap_reflection_failed;
                break;
            case WIFI_AP_ACTION_FAILED:
                errResult = R.string.flag_wifi_ap_action_failed;
                break;
            default:
                errResult = R.string.flag_all_good;
        }

        // The positive button resets the flag through FlagDismissListener; the negative button
        // only closes through FlagCloseListener.
        builder.setMessage(errResult);
        builder.setPositiveButton(R.string.flag_dismiss, new FlagDismissListener(this));
        builder.setNegativeButton(R.string.ok, new FlagCloseListener(this));

        // show() both builds and displays the dialog, and the returned dialog is the one the
        // fragment manages.
        return builder.show();
    }
}
