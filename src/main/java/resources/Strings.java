package resources;

import com.hg.coreframework.R;

/**
 * The app's strings under the names that ExpansionFileBridgeActivity uses.
 */
public final class Strings
{
    public static final int permission_explanation = R.string.permission_explanation;
    public static final int downloading_required   = R.string.downloading_required;
    public static final int download_error         = R.string.download_error;
    public static final int downloading            = R.string.downloading;
    public static final int connecting             = R.string.connecting;
    public static final int fetching_info          = R.string.fetching_info;
    public static final int pending_wifi           = R.string.pending_wifi;
    public static final int waiting_wifi_confirm   = R.string.waiting_wifi_confirm;
    public static final int paused_roaming         = R.string.paused_roaming;
    public static final int failed_storage         = R.string.failed_storage;
    public static final int paused_network         = R.string.paused_network;
    public static final int paused_queued          = R.string.paused_queued;
    public static final int paused_by_user         = R.string.paused_by_user;
    public static final int paused_retry           = R.string.paused_retry;
    public static final int waiting_network        = R.string.waiting_network;
    public static final int failed_space           = R.string.failed_space;
    public static final int failed_network         = R.string.failed_network;
    public static final int download_complete      = R.string.download_complete;
    public static final int idle                   = R.string.idle;
    public static final int verifying              = R.string.verifying;
    public static final int permission_required    = R.string.permission_required;
    public static final int unknown_state          = R.string.unknown_state;
    public static final int delete_yes             = R.string.delete_yes;
    public static final int delete_no              = R.string.delete_no;
    public static final int delete_title           = R.string.delete_title;
    public static final int delete_message         = R.string.delete_message;
}
