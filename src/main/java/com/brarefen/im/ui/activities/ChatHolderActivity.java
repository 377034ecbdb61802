/*
 * Hosts one conversation, either a multi-user room or a one-to-one chat chosen by the partner id
 * in the launching intent, inside a swipe-to-close layout. onCreate checks that the room or
 * contact exists, installs the matching fragment, and wires a swipe listener and an
 * activity-result listener that both act on mChatFragment. The swipe helper is created in onCreate
 * and finished in onPostCreate. Its layout then serves view lookups, the swipe-back interface
 * methods and listener removal in onDestroy.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.ui.fragments.ChatFragment;
import com.brarefen.im.ui.fragments.MucFragment;
import com.brarefen.im.ui.fragments.TalkFragment;
import com.brarefen.im.utils.swipeback.SwipeBackActivityBase;
import com.brarefen.im.utils.swipeback.SwipeBackActivityHelper;
import com.brarefen.im.utils.swipeback.SwipeBackLayout;
import com.brarefen.im.utils.swipeback.Utils;

public class ChatHolderActivity extends TalkActivity implements SwipeBackActivityBase, OkCancelDialog.OnDialogActionListener {

	/**
	 * Does nothing when parent is null; the id travels as the "partner_id" extra that onCreate
	 * reads.
	 */
	public static void
	launch(Activity parent, String partner_id){
		if (parent != null) {
			Intent   i = new Intent(parent, ChatHolderActivity.class);
			i.putExtra("partner_id", partner_id);
			parent.startActivity(i);
		}
	}

	@Override
	public void
	onCreate (Bundle state) {
		super.onCreate(state);

		// All setup is skipped when the base activity reports that loading was interrupted, which
		// leaves mHelper and mChatFragment null.
		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_chat_holder_layout);

			mHelper = new SwipeBackActivityHelper(this);
			mHelper.onActivityCreate();

			boolean unit_not_exist = false;
			String  partner_id = getIntent().getStringExtra("partner_id");
			// A conference id must name a known room and any other id a known contact; otherwise
			// the activity closes without showing anything.
			if (JID.itIsConference(partner_id)) {
				if (!Rooms.hasRoomWithJid(partner_id)) {
					unit_not_exist = true;
				}
			} else if (!TalkContacts.hasContactWithJid(partner_id)) {
				unit_not_exist = true;
			}

			if (unit_not_exist) {
				finish();
			} else {
				mChatFragment = JID.itIsConference(partner_id) ? MucFragment.getInstance(partner_id) : ChatFragment.getInstance(partner_id);

				// On first creation the new fragment is committed. After a restore the fragment
				// manager has already re-attached its own instance, so the field is pointed at
				// that one and the freshly built instance is dropped.
				if (state == null) {
					getSupportFragmentManager().beginTransaction().replace(R.id.ft_chat_holder_fragment, mChatFragment).commit();
				} else if (getSupportFragmentManager().findFragmentById(R.id.ft_chat_holder_fragment) instanceof TalkFragment) {
					mChatFragment = (TalkFragment)getSupportFragmentManager().findFragmentById(R.id.ft_chat_holder_fragment);
				}

				//hides keyboard when slide out started
				mSwipeListener = new SwipeBackLayout.SwipeListener() {

					@Override
					public void
					onScrollStateChange (int state, float scrollPercent) {
					}


					@Override
					public void onScrollOverThreshold() {

					}

					@SuppressWarnings("deprecation")
					@Override
					public void
					onEdgeTouch (int edgeFlag) {
						// A touch on the edge may start a slide-out, so the soft keyboard and any
						// open content panel of either fragment type are closed first.
						if (isKeyboardShown()) {
							InputMethodManager  manager = (InputMethodManager)TalkApplication.INSTANCE.getSystemService(Context.INPUT_METHOD_SERVICE);
							manager.toggleSoftInput(0, 0);
						}

				    	if (mChatFragment != null && mChatFragment instanceof ChatFragment) {
				    		ChatFragment  chat_fragment = (ChatFragment)mChatFragment;
				    		if (chat_fragment.isContentPanelVisible()) {
				    			chat_fragment.hideContentPanel();
				    		}
				    	}
				    	if (mChatFragment != null && mChatFragment instanceof MucFragment) {
				    		MucFragment  muc_fragment = (MucFragment)mChatFragment;
				    		if (muc_fragment.isContentPanelVisible()) {
				    			muc_fragment.hideContentPanel();
				    		}
				    	}
					}
				};
				mHelper.getSwipeBackLayout().addSwipeListener(mSwipeListener);

		    	// Results arriving under REQUEST_CODE are handed on to the current chat fragment.
		    	addOnActivityResultListener(new OnActivityResultListener(REQUEST_CODE) {

					@Override
					public void
					onActivityResult (int result_code, Intent result) {
						if (mChatFragment != null) {
							mChatFragment.onActivityResult(REQUEST_CODE, result_code, result);
						}
					}
				});
			}
		}
	}

	@Override
	public void
	onDestroy(){
		super.onDestroy();

		//showing (and refreshing) the service contact-chat and service contact-mucs in the all-contacts and chat section when leaving the activity
		Contactlist.asAllContactsMain().setServiceContactVisibility(true);
		ChatManager.asAdapter().setServiceContactVisibility(true);

		// The listener added in onCreate is detached and released so the layout no longer holds
		// it.
		mHelper.getSwipeBackLayout().removeSwipeListener(mSwipeListener);
		mSwipeListener = null;
	}

	@Override
	protected void
	onPostCreate (Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate();
	}

	@Override
	public View
	findViewById (int id) {
		View v = super.findViewById(id);
		// Views not found in the activity's own hierarchy are looked up through the swipe helper.
		if ((v == null) && (mHelper != null)) {
			v = mHelper.findViewById(id);
		}
		return v;
	}

	@Override
	public boolean
	onKeyDown (int key_code, KeyEvent event) {
		// The visible fragment gets the key first; returning true stops the activity's default
		// handling, such as finishing on back.
		if ((mChatFragment != null) && (mChatFragment.isVisible()) && mChatFragment.dispatchKeyEvent(key_code, event)) {
			return true;
		}
		return super.onKeyDown(key_code, event);
	}

	@Override
	public SwipeBackLayout
	getSwipeBackLayout() {
		return mHelper.getSwipeBackLayout();
	}

	@Override
	public void
	setSwipeBackEnable (boolean enable) {
		getSwipeBackLayout().setEnableGesture(enable);
	}

	@Override
	public void
	scrollToFinishActivity() {
		// The window is made translucent before the layout slides away, so the activity beneath
		// can show through.
		Utils.convertActivityToTranslucent(this);
		getSwipeBackLayout().scrollToFinishActivity();
	}


	@Override
	public void
	onOk (int request_code, Bundle extra) {
	}

	@Override
	public void
	onCancel (int request_code, Bundle extra) {
	}

	/**
	 * Request code under which results are routed to the chat fragment.
	 */
	public static final int        REQUEST_CODE = 0x00009223;

	private TalkFragment           mChatFragment;
	private SwipeBackActivityHelper mHelper;

	private SwipeBackLayout.SwipeListener  mSwipeListener;
}
