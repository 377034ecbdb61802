/*
 * Account settings screen with three actions: clearing all chat history, switching account and
 * deleting the account. Each button first checks Network.isNetworkAvailable and shows an error
 * dialog when offline. Otherwise it opens a confirmation dialog whose callback returns here
 * through onOk, onRemoveHistoryOk or onRemoveAccountOk, where the network is checked again before
 * any request. Deletion runs a server request on the "misc_workline" MT queue, switching sends an
 * empty token through TalkProto, and history removal goes through HistoryRequestsManager. A
 * successful deletion or switch ends in TalkApplication.handleProfileDeleted.
 */
package com.brarefen.im.ui.activities;

import java.net.HttpURLConnection;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.history.HistoryRequestsManager;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Method;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkPacket;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.dialogs.IndProgressDialog;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.ui.dialogs.RemoveAccountDialog;
import com.brarefen.im.ui.dialogs.RemoveHistoryDialog;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

public class AccountManagementActivity extends TalkActivity implements OkCancelDialog.OnDialogActionListener, RemoveAccountDialog.OnDialogActionListener, RemoveHistoryDialog.OnDialogActionListener {
	/**
	 * Request code that tags the switch-account confirmation so onOk can tell it apart from other
	 * dialogs.
	 */
	private final static int RC_CHANGE_ACCOUNT_CONFIRM = 0;

	// Lifecycle handling
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// The views and click handlers are built only when the base activity did not interrupt
		// loading.
		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_setting_account_window);
			TextView phone = (TextView)findViewById(R.id.ft_account_phone);
			phone.setText(PhoneFormatter.formatPhone(ProfileDataManager.getPhone()));

			View remove_all_history_btn = findViewById(R.id.ft_account_remove_all_history);
			View logout_btn = findViewById(R.id.ft_account_logout);
			View remove_btn = findViewById(R.id.ft_account_remove);

			remove_all_history_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Network.isNetworkAvailable())
						OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_internet_is_unavailable);
					else 
						RemoveHistoryDialog.show(AccountManagementActivity.this);
				}
			});

			logout_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Network.isNetworkAvailable())
						OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_internet_is_unavailable);
					else
						new OkCancelDialog.Builder(AccountManagementActivity.this, true)
						.setRequestCode(RC_CHANGE_ACCOUNT_CONFIRM)
						.setMessage(R.string.ft_account_window_change_account_confirm)
						.show();
				}
			});

			remove_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Network.isNetworkAvailable())
						OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_internet_is_unavailable);
					else
						RemoveAccountDialog.show(AccountManagementActivity.this);
				}
			});
		}
	}

	/**
	 * The progress dialog is shown on the calling thread, and the blocking request is then handed
	 * to the "misc_workline" queue, so the click handler does not wait on the network.
	 */
	private void performAccountDeletion() {
		final IndProgressDialog dialog = new IndProgressDialog(this, null);
		dialog.show();
		MT.post("misc_workline", new MTTask() {
			@Override
			public void execute() {
				performAccountDeletionImpl(dialog);
			}
		});
	}

	private void performAccountDeletionImpl(final IndProgressDialog dialog) {
		// Request account removal on the server
		NetTools.CloseableResponse r = NetTools.buildSecuredGETConnection(Addresses.getNewApiAddress() + "save_phonebook.php?request=pb&action=YatCkDZsTMC", false);
		int response_code;
		if (r == null)
			response_code = HttpURLConnection.HTTP_NOT_FOUND;
		else
			response_code = r.mResponse.getStatusLine().getStatusCode();
		// The response is closed as soon as its status has been read, before any result handling.
		if (r != null)
			r.close();

		// Hide waiting progress dialog
		MT.post(new MTTask() {
			@Override
			public void execute() { try { dialog.dismiss(); } catch (Throwable t) { /* nothing to do */ } }
		});

		// Only HTTP 200 drops the profile locally. Any other status shows a retry toast and leaves
		// the user on this screen.
		if (response_code == HttpURLConnection.HTTP_OK) {
			// Exit
			TalkApplication.handleProfileDeleted();
		} else
			// Error occurred
        	ToastHelper.showShort(R.string.ft_error_save_data_error_retry);
	}

	// Overridden dialogs callbacks
	@Override
	public void onOk(int requestCode, Bundle payload) {
		switch (requestCode) {
		case RC_CHANGE_ACCOUNT_CONFIRM:
			// Connectivity may have changed while the confirmation was open, so it is checked
			// again.
			if (!Network.isNetworkAvailable()) {
				OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_internet_is_unavailable);
				return;
			}

			showIndProgress();
			// The empty token goes out first, and logout and profile removal happen only after the
			// server accepts it.
			TalkProto.sendEmptyToken(new Method.Callback() {
				@Override
				public void onResult(TalkPacket response) {
					// Whatever the outcome, progress is hidden afterwards on whichever activity is
					// topmost when the callback runs.
					if (response.itIsOk()) {
						if (!Network.isNetworkAvailable()) {
							OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_internet_is_unavailable);
						} else {
							// The logout method is sent only over a connected long poll, and its
							// result is not awaited. The profile is dropped either way.
							if (LongPollConnection.isConnected()) {
								Method logout = new Method(Addresses.getMethodLogout());
								logout.execute(null);
							}

							TalkApplication.handleProfileDeleted();
						}

					} else {
						// A status code of zero or below, or no network, is reported as a
						// connectivity problem; any other failure is reported as a server problem.
						if (!Network.isNetworkAvailable() || (response.getStatusCode() <= 0)) {
							OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_internet_is_unavailable);
						} else {
							OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_server_unavailable);
						}
					}

					((TalkActivity)getTopmostActivity()).hideIndProgress();
				}
			});
			break;
		}
	}

	@Override
	public void onCancel(int requestCode, Bundle payload) {}

	// Overridden RemoveAccountDialog callbacks
	@Override
	public void onRemoveAccountOk() {
		// The network is checked again after the removal dialog closes.
		if (!Network.isNetworkAvailable())
			OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_internet_is_unavailable);
		else
			performAccountDeletion();
	}

	@Override
	public void onRemoveAccountCancel() {}

	// Overridden RemoveHistoryDialog callbacks
	@Override
	public void onRemoveHistoryOk() {
		if (!Network.isNetworkAvailable())
			OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_error_internet_is_unavailable);
		else {
			showIndProgress();
			// On success, local chats and rooms are cleared only after the server confirms the
			// removal. On failure, progress is hidden before the error dialog appears.
			HistoryRequestsManager.performChatAllMessagesRemovalRequest(new HistoryRequestsManager.RequestCallback() {
				@Override
				public void onResult(boolean success, String request_tag) {
					if (!success) {
						hideIndProgress();
						OkCancelDialog.showOkDialog(AccountManagementActivity.this, R.string.ft_history_removal_error);
					} else {
						ChatManager.clearChats();
						Rooms.dropAllRooms();
						hideIndProgress();
					}
				}
			});
		}
	}

	@Override
	public void onRemoveHistoryCancel() {}
}
