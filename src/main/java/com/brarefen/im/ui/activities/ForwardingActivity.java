/*
 * Lets the user choose a chat or an online contact and forward one message to it. launch clones
 * the caller's intent, attaches the message as the object extra "message" and starts this screen,
 * and onCreate reads it back. A two-page ViewPager shows chats and online contacts with one shared
 * click handler. Picking an item opens SendContentConfirmDialog, and confirming resends the
 * message and opens MainActivity on that contact. Search text is passed to both adapters, and
 * onDestroy drops the extra unless the state is being saved.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.MediaDatabase;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.ExtraVideoMessage;
import com.brarefen.im.data.messaging.messages.ExtraVoiceMessage;
import com.brarefen.im.data.messaging.messages.ManyExtraFileMessage;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.OneExtraFileMessage;
import com.brarefen.im.data.messaging.messages.StickerMessage;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.controls.ViewPagerTabs;
import com.brarefen.im.ui.dialogs.SendContentConfirmDialog;
import com.brarefen.im.utils.BundleIntentTools;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;

public class ForwardingActivity extends TalkActivity implements
		SendContentConfirmDialog.OnDialogActionListener
{
	private static final String TAG = "ForwardingActivity";
	
	public static void launch(Activity parent, Message message)
	{
		// The caller's intent is cloned, so its action, data and extras travel along, and only the
		// target class is switched to this activity.
		Intent parent_intent = (Intent) parent.getIntent().clone();
		parent_intent.setClass(parent, ForwardingActivity.class);
		
		BundleIntentTools.putObjectExtra(parent_intent, "message", message);
		
		parent.startActivity(parent_intent);
	}	
	
	@Override
	public void onCreate(Bundle savedObjectState)
	{
		super.onCreate(savedObjectState);

		mSourceMessage = (Message) BundleIntentTools.getObjectExtra(getIntent(), "message");

		setContentView(R.layout.ft_selection_sending_window);

		mChatsList = ChatManager.asAdapter();
		mChatsList.setServiceContactVisibility(false);
		// The chats adapter is put into search mode from the start with offline group chats
		// hidden. onSearchStop later ends search mode and shows those chats again.
		mChatsList.onSearchStart();
		mChatsList.setDontShowOfflineMucs(true); // don't show muc's with offline status

		mContactsList = Contactlist.asOnlineContactsMain();
		mContactsList.setServiceContactVisibility(false);

		ViewPager pager = (ViewPager) findViewById(R.id.ft_pager);

		pager.setAdapter(new ItemsPagerAdapter());

		ViewPagerTabs tabs = (ViewPagerTabs) findViewById(R.id.ft_pager_tabs);

		tabs.addPageLabel(R.string.ft_chats_section_new);
		tabs.addPageLabel(R.string.ft_contacts_online_section_new);

		tabs.bindViewPager(pager);
	}

	@Override
	protected void onSearch(String query)
	{
		mChatsList.performSearch(query);
		mContactsList.performSearch(query);
	}

	@Override
	protected void onSearchStop()
	{
		mChatsList.onSearchStop();
		mChatsList.setDontShowOfflineMucs(false);

		// A null query resets the contacts filter. The contacts adapter gets no start or stop
		// search calls here, unlike the chats adapter.
		mContactsList.performSearch(null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The "message" extra is kept while the state is saved, so a recreated activity can read
		// it again in onCreate. It is removed only when the activity is really going away.
		if (!isSavingState())
			BundleIntentTools.removeObjectExtra(getIntent(), "message");
	}

	private void onItemSelected(Object selected)
	{
		// Only contact info and chat pair items produce an id. Any other selected object leaves
		// contact_id null and the click is ignored.
		String contact_id = null;
		String contact_name = "";

		if (selected instanceof TalkContacts.TalkContact.TalkContactInfo)
		{
			TalkContacts.TalkContact.TalkContactInfo info = (TalkContacts.TalkContact.TalkContactInfo) selected;

			contact_id = info.getJID();
			contact_name = info.getDisplayName().toString();
		}
		else if (selected instanceof ChatManager.ChatPairInfo)
		{
			ChatManager.ChatPairInfo info = (ChatManager.ChatPairInfo) selected;

			contact_id = info.getPartnerId();
			contact_name = info.getName();
		}

		if (contact_id == null)
			return;

		SendContentConfirmDialog.show(this, contact_id, contact_name, false);
	}

	private ChatManager.ChatsList mChatsList;
	private Contactlist.ContactsAdapter mContactsList;

	private class ItemsPagerAdapter extends PagerAdapter
	{
		/**
		 * Field initializers run before this constructor body, so mFirst and mSecond are already
		 * inflated here.
		 */
		private ItemsPagerAdapter()
		{
			mFirst.setUseFloatingCategories(true);
			mSecond.setUseFloatingCategories(false);
			mSecond.setScrollBarEnabled();

			mFirst.setAdapter(mChatsList);
			mSecond.setAdapter(mContactsList);

			mFirst.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter_view, View child, int index, long id)
				{
					Object selected = adapter_view.getAdapter().getItem(index);

					onItemSelected(selected);
				}
			});

			// Both lists share one listener. It reads the item from the adapter of the view that
			// was clicked, so it resolves chats and contacts correctly.
			mSecond.setOnItemClickListener(mFirst.getOnItemClickListener());
		}

		private CharSequence mFirstTitle = FastResources.getText(R.string.ft_chats_section_new);
		private CharSequence mSecondTitle = FastResources
				.getText(R.string.ft_contacts_online_section_new);

		/**
		 * Each page view is inflated once and kept. instantiateItem adds the same instance again
		 * every time, and destroyItem only detaches it.
		 */
		private SectionListView mFirst = (SectionListView) View.inflate(ForwardingActivity.this,
				R.layout.ft_styled_section_list_view, null);

		private SectionListView mSecond = (SectionListView) View.inflate(ForwardingActivity.this,
				R.layout.ft_styled_section_list_view, null);		

		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as the key object, so identity of view
			// and object decides the match.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position)
		{
			View page = null;

			switch (position)
			{
				case 0:

					collection.addView(mFirst);
					page = mFirst;

					break;

				case 1:

					collection.addView(mSecond);
					page = mSecond;

					break;
			}

			return page;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view)
		{
			collection.removeView((View) view);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Positions other than 0 and 1 yield a null title.
			CharSequence result = null;

			switch (position)
			{
				case 0:

					result = mFirstTitle;
					break;

				case 1:

					result = mSecondTitle;
					break;
			}

			return result;
		}
	}

	@Override
	public void onSendContentConfirmOk(String contactId)
	{
		// The dialog has already confirmed the contact, and it passes back the same contactId that
		// onItemSelected showed it.
		sendContentImpl(contactId);
	}

	@Override
	public void onSendContentConfirmCancel(String contactId)
	{

	}

	private void sendContentImpl(String contactId)
	{
		// Only a TextMessage source is resent. A ContentMessage source goes through
		// sendAsContentMessage, and any other TextMessage is sent as plain text. For any source,
		// MainActivity is still opened on the contact and this screen closes.
		if (mSourceMessage instanceof TextMessage)
		{
			NotifyManager.doNotify(1, false, contactId);
							
			if (mSourceMessage instanceof ContentMessage)
				sendAsContentMessage(contactId);
			else
				MessagesProcessor.sendTextMessage(contactId, mSourceMessage.getText(), true, null);
		}

		MainActivity.launch(contactId);
		finish();
	}

	private Message mSourceMessage;

	private void sendAsContentMessage(String uid)
	{
		Message message = mSourceMessage;

		if (LOG.isLogEnabled())
			LOG.DO(TAG, "Forwarding message class " + message.getClass().getName());

		// For a single media message, a fresh UUID becomes the new message's id. Any locally saved
		// media path is stored under that UUID before sending, so the copy points at the same
		// local file as the source sid.
		if (message instanceof ExtraVideoMessage)
		{
			String future_uuid = Message.generateUUID();
			String media_path = MediaDatabase.getMediaPathForSidIfSaved(message.getSid());
			if (!StringUtils.isEmpty(media_path))
				MediaDatabase.saveMediaPathForSid(future_uuid, media_path);

			ExtraVideoMessage src_message = (ExtraVideoMessage) message;
			ExtraVideoMessage result_message = new ExtraVideoMessage(uid, src_message, future_uuid);

			MessagesProcessor.sendMessage(uid, result_message, true);

			result_message.getAliases();
		}
		else if (message instanceof ExtraVoiceMessage)
		{
			String future_uuid = Message.generateUUID();
			String media_path = MediaDatabase.getMediaPathForSidIfSaved(message.getSid());
			if (!StringUtils.isEmpty(media_path))
				MediaDatabase.saveMediaPathForSid(future_uuid, media_path);

			ExtraVoiceMessage src_message = (ExtraVoiceMessage) message;
			ExtraVoiceMessage result_message = new ExtraVoiceMessage(uid, src_message, future_uuid);

			MessagesProcessor.sendMessage(uid, result_message, true);

			result_message.getAliases();
		}

		else if (message instanceof OneExtraFileMessage)
		{
			String future_uuid = Message.generateUUID();
			String media_path = MediaDatabase.getMediaPathForSidIfSaved(message.getSid());
			if (!StringUtils.isEmpty(media_path))
				MediaDatabase.saveMediaPathForSid(future_uuid, media_path);

			OneExtraFileMessage src_message = (OneExtraFileMessage) message;
			OneExtraFileMessage result_message = new OneExtraFileMessage(uid, src_message, future_uuid);

			MessagesProcessor.sendMessage(uid, result_message, true);

			result_message.getAliases();
		}

		else if (message instanceof ManyExtraFileMessage)
		{
			// Each file's saved path is stored under the UUID plus its index. For example, UUID
			// "U" with three files uses keys "U0", "U1" and "U2". The index still advances for
			// files with no saved path, so the keys stay aligned with file positions.
			String future_uuid = Message.generateUUID();

			ManyExtraFileMessage.FileInfo[] file_infos = ((ManyExtraFileMessage) message)
					.getFileInfos();

			int index = 0;

			// each file of the forwarded message gets its own sid: uuid + file index
			for (ManyExtraFileMessage.FileInfo info : file_infos)
			{
				String media_path = MediaDatabase.getMediaPathForSidIfSaved(info
						.getDownloaderId());
				if (!StringUtils.isEmpty(media_path))
					MediaDatabase.saveMediaPathForSid(future_uuid + index, media_path);

				++index;
			}

			ManyExtraFileMessage src_message = (ManyExtraFileMessage) message;
			ManyExtraFileMessage result_message = new ManyExtraFileMessage(uid, src_message,
					future_uuid);

			MessagesProcessor.sendMessage(uid, result_message, true);

			result_message.getAliases();
		}
		else if (message instanceof ContactMessage)
		{
			// Contacts, stickers and maps are not copied as objects. They are sent again through
			// their own processor calls, built from the source's text, ids or coordinates.
			FilesProcessor.sendContact(message.getText(), uid);
		}
		else if (message instanceof StickerMessage)
		{
			StickerMessage sticker_message = (StickerMessage) message;

			MessagesProcessor.sendStickerMessage(uid, sticker_message.getGalleryId(),
					sticker_message.getStickerId(), null
			);
		}
		else if (message instanceof MapMessage)
		{
			MapMessage map_message = (MapMessage) message;

			MessagesProcessor.sendMapMessage(uid, map_message.getLatitude(),
					map_message.getLongitude(), map_message.getName(), map_message.getAddress());
		}
	}
}
