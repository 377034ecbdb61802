/*
 * Shows one linked device (status icon, name, a mark if it is this phone, last online time) and
 * lets the user deactivate it through a confirmed network request. The target id and device, and
 * the deactivation flags, live in static fields, so they outlive a single activity instance and
 * are shared with the background deactivation task. Confirming posts performDeactivation to the
 * misc_workline queue, which updates the flags and calls back through mDeactivationListener. That
 * callback runs checkStateImpl via MT, which shows progress or reports the result. While the
 * screen is resumed, the device list is re-requested every five seconds, and each list update
 * refreshes the displayed info.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.dialogs.IndProgressDialog;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.DevicesManager;

import org.apache.http.util.EntityUtils;

public class DeviceInfoActivity extends TalkActivity implements OkCancelDialog.OnDialogActionListener {
    private static final int RC_DEACTIVATE = 0;
    private static final int RC_DEACTIVATION_RESULT = 1;
    /**
     * Interval for polling the device list, and the first delay when the activity is restoring
     * state.
     */
    private static final long DEVICES_REQUEST_DELAY = 5000L;

    /**
     * Written by performDeactivation on the misc_workline task and read by checkStateImpl, hence
     * volatile; mDeactivationPerformed marks a result not yet reported and is cleared once
     * checkStateImpl shows it.
     */
    private static volatile boolean mDeactivationInProgress = false;
    private static volatile OnDeactivationResult mDeactivationListener = null;
    private static volatile boolean mDeactivationPerformed = false;
    private static volatile boolean mDeactivationResult = false;

    /**
     * Set by launch before the activity starts, so every instance reads its target from here
     * rather than from the intent.
     */
    private static String mGlobalId;
    private static DevicesManager.Device mDevice;

    private ImageView mStatusIcon;
    private TextView mDeviceName;
    private View mSelfDeviceMark;
    private TextView mLastOnlineTime;

    private IndProgressDialog mProgressDialog;



    public DeviceInfoActivity() {}

    private interface OnDeactivationResult {
        void onResult(boolean deactivation_result);
    }

    /**
     * Must be used instead of a bare startActivity, since onCreate and updateInfo rely on
     * mGlobalId being set; mDevice may still be null here, in which case updateInfo finishes the
     * screen unless the list later contains the id.
     */
    public static void launch(Activity parent, String global_id) {
        mGlobalId = global_id;
        mDevice = DevicesManager.getDevice(global_id);
        parent.startActivity(new Intent(parent, DeviceInfoActivity.class));
    }


    public void onCreate(Bundle saved_state) {
        super.onCreate(saved_state, new int[] {Signals.SIGNAL_DEVICES_LIST_UPDATED});

        // mLoadingInterrupted is checked before any view setup, so an interrupted start inflates
        // nothing.
        if (!mLoadingInterrupted) {
            setContentView(R.layout.ft_device_info_window);
            findViews();
            // A successful deactivation survives recreation through the static flag, so a
            // recreated instance closes at once instead of offering deactivation again.
            if (mDeactivationResult)
                finish();
            else {
                updateInfo();
                checkState();

                // Replacing the listener on each creation lets a deactivation started by an
                // earlier instance report to the instance now on screen.
                mDeactivationListener = new OnDeactivationResult() {
                    public void onResult(boolean deactivation_result) {
                        checkState();
                    }
                };
            }
        }
    }

    protected void onSignal(int code, Object... data) {
        switch (code) {
        case Signals.SIGNAL_DEVICES_LIST_UPDATED:
            updateInfo();
            break;
        }
    }

    private void checkState() {
        // Deferring through MT.post means the dialog work in checkStateImpl is never run directly
        // on the thread of the caller, which is the misc_workline task when called from
        // performDeactivation.
        MT.post(new MTTask() {
            public void execute() {
                checkStateImpl();
            }
        });
    }

    public void onPause() {
        super.onPause();
        // Stops the self-rescheduling poll so no device requests are sent while the screen is
        // paused.
        MT.remove(mDevicesRequestTask);
    }

    public void onResume() {
        super.onResume();
        // When restoring state, the first request waits the full five seconds instead of firing
        // immediately.
        MT.post(mDevicesRequestTask, isRestoringState() ? DEVICES_REQUEST_DELAY : 0L);
    }

    // Re-requests the device list periodically while the screen is visible
    private MTTask mDevicesRequestTask = new MTTask() {
        public void execute() {
            DevicesManager.requestDevices();
            // Reposts itself, so once started it repeats every DEVICES_REQUEST_DELAY until onPause
            // removes it.
            MT.post(this, DEVICES_REQUEST_DELAY);
        }
    };

    public void onDestroy() {
        super.onDestroy();

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Keeps the result across a configuration change so the recreated instance can finish in
        // onCreate, but clears it when the screen is really closing so the next launch starts
        // fresh.
        if (!isSavingState())
            mDeactivationResult = false;
        // Clearing the listener stops the background task from calling checkState on a destroyed
        // activity.
        mDeactivationListener = null;
    }

    private void findViews() {
        mStatusIcon = (ImageView)findViewById(R.id.ft_status_icon);
        mDeviceName = (TextView)findViewById(R.id.ft_name_label);
        mSelfDeviceMark = findViewById(R.id.ft_self_device_mark);
        mLastOnlineTime = (TextView)findViewById(R.id.ft_device_info_last_login);
        findViewById(R.id.ft_device_info_deactivate_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the static mDevice at click time, so the name shown matches the latest
                // updateInfo refresh.
                String message = FastResources.getString(R.string.ft_device_info_screen_deactivation_confirm, mDevice.getName());
                new OkCancelDialog.Builder(DeviceInfoActivity.this, true).
                    setRequestCode(RC_DEACTIVATE).
                    setMessage(message).
                show();
            }
        });
    }

    private void checkStateImpl() {
        // While the request runs, a single progress dialog is created; the null check stops
        // repeated checkState calls from stacking dialogs.
        if (mDeactivationInProgress) {
            if (mProgressDialog == null) {
                mProgressDialog = new IndProgressDialog(this, null);
                mProgressDialog.show();
            }
        }
        else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // The flag makes the result report a one-shot; without clearing it, every later
            // checkState call would show the dialog again.
            if (mDeactivationPerformed) {
                mDeactivationPerformed = false;
                if (LOG.isLogEnabled())
                    LOG.DO("DeviceInfoActivity", "Deactivation result: " + mDeactivationResult);
                // No dialog is shown when deactivating this phone itself; only the success branch
                // below acts for it.
                if (!mGlobalId.equals(FastResources.getDeviceUID())) {
                    if (mDeactivationResult) {
                        // Only the success dialog carries RC_DEACTIVATION_RESULT, so pressing
                        // either of its buttons closes the screen, while the failure dialog leaves
                        // it open.
                        new OkCancelDialog.Builder(this).
                            setRequestCode(RC_DEACTIVATION_RESULT).
                            setMessage(R.string.ft_device_info_screen_deactivation_success).
                        show();
                    }
                    else {
                        new OkCancelDialog.Builder(this).
                            setMessage(R.string.ft_device_info_screen_deactivation_failed).
                        show();
                    }
                }

                if (mDeactivationResult) {
                    findViewById(R.id.ft_device_info_deactivate_button).setVisibility(View.GONE);
                    // On success for this phone the application handles its own deactivation; for
                    // another device the list is refreshed so it drops out.
                    if (mGlobalId.equals(FastResources.getDeviceUID()))
                        TalkApplication.handleDeviceDeactivatedSelf();
                    else
                        DevicesManager.requestDevices();
                }
            }
        }
    }

    private void updateInfo() {
        DevicesManager.Device device = DevicesManager.getDevice(mGlobalId);
        // A failed lookup keeps the previously held device, so the screen closes only if no device
        // was ever found for mGlobalId.
        if (device != null)
            mDevice = device;

        if (mDevice == null)
            finish();
        else {
            // For this phone the icon follows the user's current status instead of the device's
            // last recorded status.
            if (FastResources.getDeviceUID().equals(mDevice.getGlobalId()))
                mStatusIcon.setImageResource(Status.getStatusIconResource(StatusManager.getUserStatus()));
            else
                mStatusIcon.setImageResource(Status.getStatusIconResource(mDevice.getLastStatus()));
            mDeviceName.setText(mDevice.getName());
            mSelfDeviceMark.setVisibility(FastResources.getDeviceUID().equals(mDevice.getGlobalId()) ? View.VISIBLE : View.GONE);
            mLastOnlineTime.setText(StringUtils.getHMSDWYTimeFormattedString(mDevice.getLastOnlineTime(), true));
        }
    }

    private static void performDeactivation(DeviceInfoActivity from) {
        // Setting mDeactivationPerformed before the request means the following checkStateImpl
        // that sees mDeactivationInProgress false will report the outcome whether the request
        // succeeded or failed.
        mDeactivationResult = false;
        mDeactivationInProgress = true;
        mDeactivationPerformed = true;
        from.checkState();

        if (LOG.isLogEnabled())
            LOG.DO("DeviceInfoActivity", "Performing deactivation for '" + mGlobalId + "'");
        NetTools.CloseableResponse response = null;
        try {
            String url = "https://" + Addresses.getApiDevHost() + "/save_phonebook.php?request=pbkill&phone=" + ProfileDataManager.getPhone() + "&globalId=" + mGlobalId;
            if (LOG.isLogEnabled())
                LOG.DO("DeviceInfoActivity", "Sending request to '" + url + "'");
            response = NetTools.buildSecuredGETConnection(url, false);

            // Any status other than 200 is turned into an exception, so the failure path is shared
            // with network errors; for example a 404 throws with the response body in its message
            // and ends with mDeactivationResult false.
            if (response.mResponse.getStatusLine().getStatusCode() != 200)
                throw new RuntimeException("Invalid response code: " + response.mResponse.getStatusLine().getStatusCode() + " (" + EntityUtils.toString(response.mResponse.getEntity()) + ")");

            mDeactivationResult = true;
            mDeactivationInProgress = false;
            if (LOG.isLogEnabled())
                LOG.DO("DeviceInfoActivity", "Deactivation request success");
            if (mDeactivationListener != null)
                mDeactivationListener.onResult(mDeactivationResult);
        }
        catch (Throwable t) {
            t.printStackTrace();
            if (response != null)
                response.close();
            // Nulling after close keeps the finally block from closing the same response twice.
            response = null;
            if (LOG.isLogEnabled())
                LOG.DO("DeviceInfoActivity", "Deactivation request failed");
            mDeactivationResult = false;
            mDeactivationInProgress = false;
            if (mDeactivationListener != null)
                mDeactivationListener.onResult(mDeactivationResult);
        }
        finally {
            if (response != null)
                response.close();
        }
    }

    public void onOk(int request_code, Bundle payload) {
        switch (request_code) {

        case RC_DEACTIVATE:
            // Runs the blocking request on the named misc_workline queue; the activity reference
            // is only used to call checkState once at the start.
            MT.post("misc_workline", new MTTask() {
                public void execute() {
                    performDeactivation(DeviceInfoActivity.this);
                }
            });
            break;

        case RC_DEACTIVATION_RESULT:
            finish();
            break;
        }
    }

    public void onCancel(int request_code, Bundle payload) {
        switch (request_code) {

        // Only the success dialog uses this code, so cancelling the first confirmation does
        // nothing while dismissing the result still closes the screen.
        case RC_DEACTIVATION_RESULT:
            finish();
            break;
        }
    }
}
