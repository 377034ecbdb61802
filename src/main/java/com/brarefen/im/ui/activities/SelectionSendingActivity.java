/*
 * Takes content shared into the app through ACTION_SEND or ACTION_SEND_MULTIPLE and sends it to a
 * chat or online contact the user picks. onCreate copies the stream URIs and text extras into
 * fields and sets two presence flags; a two-page pager then lists chats and online contacts, and a
 * click opens a confirmation dialog. Confirming runs sendContentImpl: it checks storage
 * permission, sends the texts in chunks, then each URI. Content URIs are turned into a local file
 * path (by reading a media path column or by copying into a download folder), or parsed as a vCard
 * and sent as a contact message. The activity then opens the chat and closes.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;

import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.controls.ViewPagerTabs;
import com.brarefen.im.ui.dialogs.SendContentConfirmDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.cellular.MobileRegUtils;
import com.brarefen.im.utils.media.MediaStoreUtils;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the confirmation dialog's listener, so the send starts only from
 * onSendContentConfirmOk.
 */
public class SelectionSendingActivity extends TalkActivity implements SendContentConfirmDialog.OnDialogActionListener {

	private static final String TAG = "SelectionSendingActivity";

	/**
	 * Reuses the parent's own intent, so its action and its EXTRA_STREAM and EXTRA_TEXT extras
	 * reach onCreate unchanged; setClass only retargets that intent object.
	 */
	public static void launch(Activity parent) {
		Intent parent_intent = parent.getIntent();

		parent_intent.setClass(parent, SelectionSendingActivity.class);
		parent.startActivity(parent_intent);
	}

	/**
	 * For ACTION_SEND this holds exactly one entry, which is null when the intent carried no
	 * stream.
	 */
	private Uri[] mContentsUri;
	/**
	 * For ACTION_SEND this is one entry that may be null; for ACTION_SEND_MULTIPLE there is one
	 * entry per text extra.
	 */
	private String []mTexts;
	/**
	 * Set once in onCreate; sendContentImpl reads both flags to decide whether to gate on
	 * permission and which loops to run.
	 */
	private boolean mContentsPresent;
	private boolean mTextsPresent;
	private ChatManager.ChatsList mChatsList;
	private Contactlist.ContactsAdapter mContactsList;
	/**
	 * Keeps the most recent retry callback referenced while the permission request is pending;
	 * sendContentImpl and sendUri each overwrite it.
	 */
	@Nullable
	private PermissionsDialog.PermissionsGrantResult permissionsHandler = null;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		Intent intent = getIntent();
		
		if(Intent.ACTION_SEND.equals(intent.getAction()))
		{
			if(LOG.isLogEnabled())
				LOG.DO(TAG, "Intent: " + intent);
			this.mContentsUri = new Uri[1];
			this.mTexts = new String[1];
			mContentsUri[0] = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			CharSequence text = (CharSequence)intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			if(text != null)
				this.mTexts[0] = text.toString();
			
			// With no EXTRA_STREAM the single slot stays null, so this flag is false and
			// sendContentImpl skips the permission check and the URI loop.
			this.mContentsPresent = this.mContentsUri[0] != null;
			this.mTextsPresent = this.mTexts[0] != null;
		}
		else if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
		{
			if(LOG.isLogEnabled())
				LOG.DO(TAG, "Intent: " + intent);
			
			List<Uri> data = new ArrayList<Uri>();
			List<CharSequence> textsList = new ArrayList<CharSequence>();
			ArrayList<Uri> streams = intent.getExtras().<Uri>getParcelableArrayList(Intent.EXTRA_STREAM);
			ArrayList<CharSequence> texts = intent.getExtras().<CharSequence>getCharSequenceArrayList(Intent.EXTRA_TEXT);
			// Either list extra may be absent, so each one is added only when it is non-null.
			if(streams != null)
				data.addAll(streams);
			if(texts != null)
				textsList.addAll(texts);

			this.mContentsUri = data.toArray(new Uri[data.size()]);
			this.mTexts = new String[textsList.size()];
			int ind = 0;
			for(CharSequence text : textsList)
			{
				this.mTexts[ind++] = text.toString();
			}
			// Presence depends on the first URI alone, so a list whose first entry is null counts
			// as having no content.
			this.mContentsPresent = mContentsUri != null && mContentsUri.length > 0 && mContentsUri[0] != null;
			this.mTextsPresent = this.mTexts.length > 0;
		}
		else
		{
			// Any other action closes the activity before a layout or the adapters are created.
			finish();
			return;
		}
		
		if(mContentsPresent == true)
			LOG.DO(TAG, "URI: " + this.mContentsUri[0]);
		else
			LOG.DO(TAG, "URI is null");

		setContentView(R.layout.ft_selection_sending_window);

		// The chats adapter is put into search mode and hides offline group chats from the start;
		// onSearchStop undoes both settings.
		this.mChatsList = ChatManager.asAdapter();
		this.mChatsList.setServiceContactVisibility(false);
		this.mChatsList.onSearchStart();
		this.mChatsList.setDontShowOfflineMucs(true);

		// The second page shows only contacts that are online.
		this.mContactsList = Contactlist.asOnlineContactsMain();
		this.mContactsList.setServiceContactVisibility(false);

		ViewPager pager_layout = (ViewPager)findViewById(R.id.ft_pager);
		pager_layout.setAdapter(new ItemsPagerAdapter());

		ViewPagerTabs pager_tabs = (ViewPagerTabs)findViewById(R.id.ft_pager_tabs);
		// Tab labels are added in pager order: position 0 is chats, position 1 is contacts.
		pager_tabs.addPageLabel(R.string.ft_chats_section_new);
		pager_tabs.addPageLabel(R.string.ft_contacts_online_section_new);
		pager_tabs.bindViewPager(pager_layout);
	}
	
	@Override
	protected void onSearchStart() {}

	@Override
	protected void onSearch(String query) {
		// One query filters both pages at the same time.
		this.mChatsList.performSearch(query);
		this.mContactsList.performSearch(query);
	}
	
	@Override
	public void onSearchStop() {
		// These null checks cover an activity that onCreate finished early, before either adapter
		// was assigned.
		if(this.mChatsList != null)
		{
			this.mChatsList.onSearchStop();
			this.mChatsList.setDontShowOfflineMucs(false);
		}
		if(this.mContactsList != null)
			this.mContactsList.performSearch(null);
	}
	
	/**
	 * Exposes two fixed pages whose list views are inflated once in the constructor and kept in
	 * fields, so the same view objects are attached again whenever the pager re-creates a page.
	 */
	private class ItemsPagerAdapter extends PagerAdapter {

		private CharSequence mFirstTitle;
		private CharSequence mSecondTitle;

		private SectionListView mFirst;
		private SectionListView mSecond;

		private ItemsPagerAdapter() {
			this.mFirstTitle = FastResources.getText(R.string.ft_chats_section);
			this.mSecondTitle = FastResources.getText(R.string.ft_contacts_online_section);

			// Inflated with no parent; instantiateItem attaches each view to the pager container.
			this.mFirst = (SectionListView)View.inflate(SelectionSendingActivity.this, R.layout.ft_styled_section_list_view, null);
			this.mSecond = (SectionListView)View.inflate(SelectionSendingActivity.this, R.layout.ft_styled_section_list_view, null);

			this.mFirst.setUseFloatingCategories(true);
			this.mSecond.setUseFloatingCategories(false);
			// Only the contacts list gets a scrollbar; only the chats list uses floating category
			// headers.
			this.mSecond.setScrollBarEnabled();

			this.mFirst.setAdapter(mChatsList);
			this.mSecond.setAdapter(mContactsList);

			this.mFirst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Passes the clicked adapter item to onItemSelected, which decides whether it
					// is something that can be sent to.
					onItemSelected(parent.getAdapter().getItem(position));
				}
			});

			// Both pages share one click listener, so a contact click goes through the same
			// onItemSelected path as a chat click.
			this.mSecond.setOnItemClickListener(mFirst.getOnItemClickListener());
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so a plain equality test is
			// enough.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			switch(position) {
				case 0:
					container.addView(this.mFirst);
					return this.mFirst;
				case 1:
					container.addView(this.mSecond);
					return this.mSecond;
				default:
					// getCount keeps the pager from asking for positions other than 0 and 1.
					return null;
			}
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// Only detaches the view; the view stays in its field and is reused.
			collection.removeView((View) view);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					// These titles come from different string resources than the tab labels added
					// in onCreate.
					return this.mFirstTitle;
				case 1:
					return this.mSecondTitle;
				default:
					return null;
			}
		}

	}
	
	/**
	 * Resolves the clicked item to a partner id and display name: a contact gives its JID and a
	 * chat gives its partner id. Any other item type leaves id null, so no dialog is shown.
	 */
	private void onItemSelected(Object object) {
		String id = null;
		String display_name = "";
		if(object instanceof TalkContacts.TalkContact.TalkContactInfo)
		{
			TalkContacts.TalkContact.TalkContactInfo contact =
				(TalkContacts.TalkContact.TalkContactInfo)object;
			id = contact.getJID();
			display_name = contact.getDisplayName().toString();
		}
		else if(object instanceof ChatManager.ChatPairInfo)
		{
			ChatManager.ChatPairInfo chat = (ChatManager.ChatPairInfo)object;
			id = chat.getPartnerId();
			display_name = chat.getName();
		}

		if(id != null) {
			SendContentConfirmDialog.show(this, id, display_name, true);
		}
	}

	@Override
	public void onSendContentConfirmOk(String partnerId) {
		sendContentImpl(partnerId);
	}

	@Override
	public void onSendContentConfirmCancel(String partnerId) {
	}

	/**
	 * Runs in a fixed order: notify, permission gate, texts, URIs, then open the chat. When
	 * permission is still missing it returns before sending anything, and the callback re-runs the
	 * whole method once access is granted, so texts are not sent twice.
	 */
	private void sendContentImpl(final String partner_id) {
		NotifyManager.doNotify(1, false, partner_id);

		if(mContentsPresent == true)
		{
			permissionsHandler = new PermissionsDialog.PermissionsGrantResult() {
				@Override
				public void onPermissionGranted() {
					sendContentImpl(partner_id);
				}
			};
			if (!PermissionsDialog.checkPermissions(permissionsHandler,
					true, "android.permission.WRITE_EXTERNAL_STORAGE"))
				return;
		}
		
		if(mTextsPresent == true)
		{
			for(String text : this.mTexts)
			{
				// Null or empty text entries are skipped.
				if(!StringUtils.isEmpty(text))
					sendTextMessage(partner_id, text);
			}
		}
		boolean success = true;
		if(mContentsPresent == true)
		{
			for(Uri uri : this.mContentsUri)
			{
				// The && short-circuits: once one sendUri returns false, the remaining URIs are
				// not tried. With three URIs where the second fails the permission check, the
				// third is skipped and the chat is not opened.
				success = success && sendUri(partner_id, uri);
			}
		}
		// The chat opens and the activity finishes only when every URI that was tried reported
		// success.
		if (success == true) {
			MainActivity.launch(partner_id);
			finish();
		}
	}

	// Texts longer than 2000 characters are sent as several messages
	private void sendTextMessage(String partner_id, String text)
	{
		int len = text.length();
		if(len <= 2000)
		{
			MessagesProcessor.sendTextMessage(partner_id, text, true, null);
		}
		else
		{
			// Worked example: with 4500 characters, nparts is 2 and remainder is 500, so the loop
			// sends [0,2000) and [2000,4000) and the tail sends substring(4000). With exactly 4000
			// characters the remainder is 0 and only the two full parts go out.
			int nparts = len / 2000;
			int remainder = len - nparts * 2000; 
			for(int i=0; i<nparts; i++)
			{
				String part = text.substring(i*2000, (i+1)*2000);
				MessagesProcessor.sendTextMessage(partner_id, part, true, null);
			}
			if(remainder>0)
			{
				String part = text.substring(len - remainder);
				MessagesProcessor.sendTextMessage(partner_id, part, true, null);
			}
		}
	}

	/**
	 * Returns true as soon as the permission check passes, whether or not a file was actually
	 * sent; a URI with neither scheme is skipped and still counts as success. The retry callback
	 * sends only this one URI, and its result is ignored.
	 */
	private boolean sendUri(final String partner_id, final Uri uri) {
		boolean success = false;

		permissionsHandler = new PermissionsDialog.PermissionsGrantResult() {
			@Override
			public void onPermissionGranted() {
				sendUri(partner_id, uri);
			}
		};

		if (PermissionsDialog.checkPermissions(permissionsHandler,
				true, "android.permission.WRITE_EXTERNAL_STORAGE")) {

			String raw_uri = uri.toString();
			Log.d(TAG, "Sending to " + partner_id + "     content: " + raw_uri);
			// The branch is chosen by a plain prefix test on the URI string.
			if (raw_uri.startsWith("content://")) {
				sendContentUri(partner_id, raw_uri, uri);
			} else if (raw_uri.startsWith("file://")) {
				String path = uri.getPath();
				continueAsFilePath(partner_id, path);
			}

			success = true;
		}

		return success;
	}

	/**
	 * Tries a chain of substring tests on the URI. Two known provider patterns and any unmatched
	 * URI are copied through spawnFile, contacts vCard URIs are parsed and sent as a contact
	 * message, and media-store URIs are resolved to their existing file path without copying.
	 */
	private void sendContentUri(String partner_id, String raw_uri, Uri uri) {

		String content = null;
		if (raw_uri.contains("picasa")) {
			Log.d(TAG, "Sending file for picasa: " + content);
			content = spawnFile(uri, "Picasa");
		} else {
			if (raw_uri.contains("com.google.android.apps.photos.content")
					&& raw_uri.contains("googleusercontent")) {
				Log.d(TAG, "Sending file for google plus: " + content);
				content = spawnFile(uri, "GooglePlus");
			} else {
				if (raw_uri.contains("com.android.contacts")
						&& raw_uri.contains("vcard")) {
					Log.d(TAG, "Sending vcard: " + content);
					VCard vcard = retrieveVCardData(uri);
					if (vcard != null) {
						sendVCard(partner_id, vcard);
					}
				} else {
					if (raw_uri.contains("/media/external/")) {
						Cursor cursor = getContentResolver().query(uri,
								null, null, null, null);
						// A media row whose DATA column is missing leaves content null, so nothing
						// is sent and only a log line is written.
						if (cursor.getCount() > 0) {
							Log.d(TAG, "Sending media content: " + content);
							cursor.moveToFirst();
							int index = cursor
									.getColumnIndex(MediaStore.Images.Media.DATA);
							if (index >= 0)
								content = cursor.getString(index);
						} else {
							Log.d(TAG, "Media content query failed");
						}
						cursor.close();
					} else {
						content = spawnFile(uri, "");
					}
				}
			}
		}

		// After the vCard branch content is still null, so this call only logs; the contact
		// message was already sent.
		continueAsFilePath(partner_id, content);
	}

	/**
	 * Refuses paths inside the app's private data directory. Otherwise it sends only files whose
	 * length is above zero and below FILE_SIZE_LIMIT. A missing or empty file reports length 0, so
	 * it produces the size-limit toast instead.
	 */
	private void continueAsFilePath(String partner_id, String content) {
		if (content != null) {
			File file = new File(content);
			if (isInsideAppDataDir(file)) {
				Log.d(TAG, "File not sent: " + content);
				return;
			}
			long file_length = file.length();
			if (file_length > 0
					&& file_length < FilesProcessor.FILE_SIZE_LIMIT) {
				Log.d(TAG, "Sending file with length " + file.length() + " : "
						+ content);
				sendLocalFile(partner_id, content);
			} else {
				Log.d(TAG, "File not sent: " + content + "   Size: "
						+ file.length());
				ToastHelper
						.showLong(FastResources.getString(
								R.string.ft_transfering_limit_notice,
								StringUtils
										.intToString((int) FilesProcessor.FILE_SIZE_LIMIT_UI)));
			}
		} else {
			Log.d(TAG, "File path is null");
		}
	}

	/**
	 * Canonical paths resolve ".." and links, so a path such as sdcard/../<dataDir>/x is still
	 * caught. Adding the separator keeps a sibling such as "<dataDir>2" from matching. An
	 * IOException counts as inside, which blocks the send.
	 */
	private boolean isInsideAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Builds a JSON contact and sends it only when the card has a given name, a family name or at
	 * least one phone. That guard ensures phones.get(0) exists when both names are empty. Any
	 * exception inside the try is swallowed, and then nothing is sent.
	 */
	private void sendVCard(String partner_id, VCard vcard) {

		StructuredName name = vcard.getStructuredName();
		List<Telephone> phones = vcard.getTelephoneNumbers();
		List<Email> emails = vcard.getEmails();

		String firstName = name.getGiven();
		String lastName = name.getFamily();

		if (!StringUtils.isEmpty(firstName) || !StringUtils.isEmpty(lastName) || phones.size()!=0) {
			try {
				if(StringUtils.isEmpty(firstName)) firstName = "";
				if(StringUtils.isEmpty(lastName)) lastName = "";
				// Name fallback: an empty given name takes the family name, so given "" and family
				// "Smith" become firstName "Smith" and lastName "". With no names at all, the
				// formatted first phone number becomes firstName.
				if(firstName.length() == 0 && lastName.length() > 0){
					firstName = lastName;
					lastName = "";
				}
				if(StringUtils.isEmpty(firstName)) {
					Telephone tel = phones.get(0);
					String phone = tel.getText(); 
					firstName = PhoneFormatter.formatPhone(phone);
				}

				JSONObject contact = new JSONObject();
				contact.put("firstName", firstName);
				contact.put("lastName", lastName);

				if (phones.size() > 0) {
					JSONArray otherArray = new JSONArray();
					for (Telephone phone : phones) {
						otherArray.put(MobileRegUtils.formatPhone(phone.getText()));
					}
					contact.put("other", otherArray);
				}

				if (emails.size() > 0) {
					JSONArray emailArray = new JSONArray();
					for (Email email : emails) {
						emailArray.put(email.getValue());
					}
					contact.put("email", emailArray);
				}

				String contactStr = contact.toString();

				// Contact JSON wrapped into an [extra] tag
				String messageStr = "[extra ver=\"1\" type=\"contact\" len=\""
						+ contactStr.length() + "\"]" + contactStr + "[/extra]";

				ContactMessage message = new ContactMessage(partner_id,
						ProfileDataManager.getJID(), messageStr,
						2);

				MessagesProcessor.sendMessage(partner_id, message, true);

			} catch (Throwable th) {

			}
			
		}
	}
	
	private void sendLocalFile(String partner_id, String path)
	{
		// Paths that FilesProcessor.itIsVideo accepts go through the video sender; everything else
		// goes through the generic file sender.
		if(FilesProcessor.itIsVideo(path))
			FilesProcessor.sendVideo(path, partner_id);
		else
			FilesProcessor.sendFile(path, partner_id);
	}

	/**
	 * Copies the raw bytes of a media image into the images download folder and returns the new
	 * path, or null on any error. The extension comes from the MIME type through MimeTypeMap and
	 * falls back to ".jpg". For example, "IMG_1.png" with image/png becomes "IMG_1_<time>.png".
	 * Both streams are closed in finally, and errors while closing are ignored.
	 */
	private String spawnFileForImage(Uri mediaImageUri) {
		String result = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			ContentResolver resolver = TalkApplication.INSTANCE
					.getContentResolver();
			Cursor imageCursor = resolver.query(mediaImageUri, new String[] {
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.MIME_TYPE }, null, null, null);
			imageCursor.moveToFirst();

			String imageFileName = imageCursor
					.getString(imageCursor
							.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
			String imageFileExt = ".jpg";
			String imageFileMimetype = imageCursor
					.getString(imageCursor
							.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
			imageCursor.close();

			MimeTypeMap mime_type_map = MimeTypeMap.getSingleton();
			if (mime_type_map.hasMimeType(imageFileMimetype)) {
				String temp_ext = mime_type_map
						.getExtensionFromMimeType(imageFileMimetype);
				if (!StringUtils.isEmpty(temp_ext)) {
					imageFileExt = '.' + temp_ext;
				}
			}

			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Image mime type: " + imageFileMimetype);
			}

			imageFileName = FileUtils.getFileNameWithoutExt(imageFileName)
					+ '_' + TimeUtils.currentUTCNotAutoReset() + imageFileExt;

			inputStream = TalkApplication.INSTANCE.getContentResolver()
					.openInputStream(mediaImageUri);
			String filepath = FastResources.SD_IMAGES_DOWNLOADS_PATH
					+ imageFileName;
			fileOutputStream = new FileOutputStream(filepath);

			byte[] buffer = new byte[32 * 1024];
			int size;
			// Stops when read returns 0 or -1; each chunk is written with its exact length, so the
			// last partial buffer is not padded.
			while ((size = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, size);
			}

			result = filepath;
		} catch (Throwable th) {
			result = null;
			Log.d(TAG, "spawnFileForImage error", th);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable th) {
				}
				inputStream = null;
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Throwable th) {
				}
				fileOutputStream = null;
			}
		}
		return result;
	}

	/**
	 * Same copy as spawnFileForImage, but it always names the result "<base>_<time>.mp4" and
	 * writes into the video download folder. The display name is read through the Images column
	 * constant.
	 */
	private String spawnFileForVideo(Uri mediaImageUri) {
		String result = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			ContentResolver resolver = TalkApplication.INSTANCE
					.getContentResolver();
			Cursor imageCursor = resolver.query(mediaImageUri, new String[] {
					MediaStore.Images.Media.DISPLAY_NAME }, null, null, null);
			imageCursor.moveToFirst();

			String imageFileName = imageCursor
					.getString(imageCursor
							.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
			imageCursor.close();

			imageFileName = FileUtils.getFileNameWithoutExt(imageFileName)
					+ '_' + TimeUtils.currentUTCNotAutoReset() + ".mp4";

			inputStream = TalkApplication.INSTANCE.getContentResolver()
					.openInputStream(mediaImageUri);
			String filepath = FastResources.SD_VIDEO_DOWNLOADS_PATH
					+ imageFileName;
			fileOutputStream = new FileOutputStream(filepath);

			byte[] buffer = new byte[32 * 1024];
			int size;
			while ((size = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, size);
			}

			result = filepath;
		} catch (Throwable th) {
			result = null;
			Log.d(TAG, "spawnFileForVideo error", th);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable th) {
				}
				inputStream = null;
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Throwable th) {
				}
				fileOutputStream = null;
			}
		}
		return result;
	}

	/**
	 * Picks a name first, in its own try, and falls back to "<holder>_IMG_<time>" with an empty
	 * extension if the query fails. If the URI decodes as a bitmap, it is re-encoded as JPEG at
	 * quality 80 into the images folder with ".jpg". Otherwise the raw bytes are copied into the
	 * other-downloads folder with the original extension, so "doc.pdf" becomes "doc_<time>.pdf".
	 * Returns the path, or null on error.
	 */
	private String spawnFile(@NonNull Uri uri, @NonNull String holder) {
		String result = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			String extension = "";
			String filepath = "";
			String filename = "";
			Cursor imageCursor = null;
			try {
				ContentResolver resolver = TalkApplication.INSTANCE.getContentResolver();
				imageCursor = resolver.query(
						uri,
						new String[] {
								MediaStore.Images.Media.DISPLAY_NAME
						},
						null,
						null,
						null
				);
				imageCursor.moveToFirst();

				filename = imageCursor.getString(imageCursor
						.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				imageCursor.close();
				if (filename != null)
					filename = new File(filename).getName();

				extension = FileUtils.getFileNameExtension(filename, "");
				filename = FileUtils.getFileNameWithoutExt(filename)
						+ '_' + TimeUtils.currentUTCNotAutoReset();
			} catch (Throwable th) {
				filename = holder + "_IMG_" + TimeUtils.currentUTCNotAutoReset();
			} finally {
				if (imageCursor != null)
					imageCursor.close();
			}

			Bitmap bitmap = MediaStore.Images.Media.getBitmap(
					TalkApplication.INSTANCE.getContentResolver(), uri);

			if (bitmap != null) {
				Log.d(TAG, "Bitmap size: " + bitmap.getWidth() + "x"
						+ bitmap.getHeight());
				filepath = FastResources.SD_IMAGES_DOWNLOADS_PATH + filename + ".jpg";
				fileOutputStream = new FileOutputStream(filepath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
			} else {
				filepath = FastResources.SD_OTHER_DOWNLOADS_PATH + filename + "." + extension;
				inputStream = TalkApplication.INSTANCE.getContentResolver().openInputStream(uri);
				if (inputStream != null) {
					fileOutputStream = new FileOutputStream(filepath);
					MediaStoreUtils.copyStream(inputStream, fileOutputStream);
				} else {
					// A null stream from the resolver makes the method return null, so
					// continueAsFilePath sends nothing.
					filepath = null;
				}
			}
			result = filepath;
		} catch (Throwable th) {
			result = null;
			Log.d(TAG, "spawnFileFor '" + holder + "' error", th);
		} finally {
			MediaStoreUtils.closeStream(inputStream);
			inputStream = null;
			MediaStoreUtils.closeStream(fileOutputStream);
			fileOutputStream = null;
		}
		return result;
	}

	/**
	 * Parses the stream with ez-vcard and keeps only the first card. Any thrown error is logged
	 * and gives null, which makes sendContentUri skip the contact message.
	 */
	private VCard retrieveVCardData(Uri uri) {
		VCard result = null;

		InputStream inputStream = null;

		try {
			inputStream = TalkApplication.INSTANCE.getContentResolver()
					.openInputStream(uri);

			VCard parsedVcard = Ezvcard.parse(inputStream).first();
			result = parsedVcard;
		} catch (Throwable th) {
			Log.d(TAG, "retrieveVCardData error", th);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable th2) {
				}
				inputStream = null;
			}
		}
		return result;
	}
}
