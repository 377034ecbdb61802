/*
 * Lets the user pick up to MAX_USERS_COUNT contacts for a new group chat and then sends the
 * request that creates it. Each chosen contact appears as a chip span at the start of the search
 * field, and any text typed after the chips filters the contact list. The adapter gathers contacts
 * on the "adapter_builders" queue, then posts a second task that rebuilds the sectioned rows. That
 * rebuild may apply checks queued from saved state or from the launch extras. Tapping rows or
 * deleting chips changes the adapter's checked list, and updateName redraws the chips and the
 * count subtitle from that list. Accepting opens the topic screen. Its result re-syncs the checks
 * and, when OK with users, sends the chat-create method with the topic and the JIDs.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.LabelSeparatorPadd;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.interfaces.SearchableItem;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Method;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkPacket;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.controls.StatusView;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

/**
 * Shared screen state. mAdapter owns the contacts and the checked set. mMaxCountReached records
 * whether the checked count equals MAX_USERS_COUNT and blocks new checks. mScrollToUser is used
 * once, after the next rebuild.
 */
public class CreateMucActivity extends TalkActivity {
	/**
	 * Cap on chosen participants. It is shown as the denominator of the subtitle, e.g. "3/50", and
	 * reaching it sets mMaxCountReached.
	 */
	private static final int MAX_USERS_COUNT = 50;
	private List mAdapter;
	private EditText mUsersSearch;
	private SectionListView mList;
	/**
	 * JIDs from the "initial_users" extra. This is null when the screen was launched without it.
	 */
	private String[] mInitialUsers;
	/**
	 * Kept in the instance state bundle, so after a restore the limit still applies before the
	 * list has been rebuilt.
	 */
	private boolean mMaxCountReached;
	/**
	 * JID to scroll to once the next rebuild finishes. It is then set to null so that later
	 * rebuilds do not jump.
	 */
	private String mScrollToUser;

	/**
	 * Draws one placeholder character of the search field as a chip: a background drawable with
	 * the contact's name at 80% of the field's text size. mId ties the chip back to a checked
	 * user, so the text watcher can tell which chips were deleted.
	 */
	private static class MySpan extends ReplacementSpan {
		private Drawable mBack;
		private RectF mPadding, mMargin;
		private String mCustomText;
		private String mId;

		/**
		 * Padding is 5dp on each side and margins are scaled by density. The margin sits on the
		 * trailing side: right in LTR, left in RTL. It is 2dp between chips and 7dp after the last
		 * chip, to separate it from typed text. At density 2 that gives 10px padding and a 4px or
		 * 14px margin.
		 */
		private MySpan(Context ctx, String id, String name, boolean last) {
			mCustomText = name;
			mId = id;
			float density = ctx.getResources().getDisplayMetrics().density;
			RectF padding = new RectF(), margin = new RectF();
			padding.right = 5;
			padding.left = 5;
			padding.bottom = 4;
			padding.top = 4;
			padding.left *= (double) density;
			padding.right *= (double) density;
			padding.top *= (double) density;
			padding.bottom *= (double) density;
			if (FastResources.itIsRTL()) {
				if (!last) {
					margin.left = 2;
				} else {
					margin.left = 7;
				}
			} else {
				if (!last) {
					margin.right = 2;
				} else {
					margin.right = 7;
				}
			}
			margin.left *= (double) density;
			margin.right *= (double) density;
			mPadding = padding;
			mMargin = margin;
			mBack = ctx.getResources().getDrawable(R.drawable.ft_in_text_mucuser_back);
		}

		/**
		 * Measures the name at 0.8 of the paint's size and then restores that size, so the text
		 * drawn after the chip keeps its font. With a 60px-wide name in LTR at density 2 and not
		 * last, the width is 0+10+60+10+4 = 84. fm is left untouched, so the line height follows
		 * the field's own font.
		 */
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			RectF padding = mPadding, margin = mMargin;
			float source = paint.getTextSize();
			paint.setTextSize(source * 0.8F);
			float metric = paint.measureText(mCustomText);
			paint.setTextSize(source);
			return (int) (margin.left + padding.left + metric + padding.right + margin.right);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			RectF padding = mPadding, margin = mMargin;
			canvas.save();
			// Shifting by margin.left puts the RTL gap before the chip. save/restore undoes the
			// shift for the spans that follow.
			canvas.translate(margin.left, 0);
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			// The background spans the ascent-to-descent band of the full-size font at baseline y.
			// The smaller name is then raised by 5% of the original size.
			int back_top = y + fm.ascent;
			int back_bottom = y + fm.descent;
			float source_font_size = paint.getTextSize();
			float y_offset = source_font_size * 0.05F;
			paint.setTextSize(source_font_size * 0.8F);
			int width =
			    (int) (padding.left + paint.measureText(mCustomText) + padding.right);
			Drawable back = mBack;
			paint.getFontMetricsInt();
			// The bounds cover only padding plus text. The reserved margin.right from getSize
			// stays blank after the chip.
			back.setBounds((int) x, back_top, (int) (width + x), back_bottom);
			back.draw(canvas);
			paint.setColor(0xFFFFFFFF);
			canvas.drawText(mCustomText, x + padding.left, y - y_offset, paint);
			canvas.restore();
			// Restores the caller's text size so that later spans and text are measured and drawn
			// at the field's size.
			paint.setTextSize(source_font_size);
		}
	}

	/**
	 * The passed JIDs start out checked, and on a first create the list scrolls to the first of
	 * them.
	 */
	public static void launch(Activity parent, String[] initial_users) {
		Intent i = new Intent(parent, CreateMucActivity.class);
		i.putExtra("initial_users", initial_users);
		parent.startActivity(i);
	}

	/**
	 * mList holds the displayed rows: separators plus users. mNotFiltered holds the users from the
	 * last rebuild without separators, already narrowed by the filter. mChecked is the selection,
	 * and mCheckedRestored holds JIDs waiting for the next rebuild. mList also serves as the lock
	 * for mChecked and mCheckedRestored.
	 */
	@SuppressWarnings("hiding")
	private class List extends BaseAdapter implements SectionListView.SectionProvider {
		private ArrayList<AdapterRenderable> mList = new ArrayList<AdapterRenderable>();
		private ArrayList<User> mChecked = new ArrayList<User>();
		private ArrayList<User> mNotFiltered = new ArrayList<User>();
		private ArrayList<String> mCheckedRestored = new ArrayList<String>();
		private volatile String mFilter;

		/**
		 * Only queues the JIDs. The next refillImpl consumes them and replaces mChecked with the
		 * matching contacts.
		 */
		private void setCheckedRestored(String[] checked) {
			synchronized (mList) {
				for (String id : checked) {
					mCheckedRestored.add(id);
				}
			}
		}

		private void setFilter(String filter) {
			// A change that is not real triggers no rebuild: both null, both empty per
			// StringUtils.isEmpty, or equal ignoring case. For example, going from "Ab" to "ab" is
			// ignored.
			if ((mFilter == null && filter == null) || (StringUtils.isEmpty(mFilter) && StringUtils.isEmpty(filter)) || (mFilter != null && mFilter.equalsIgnoreCase(filter))) {
				return;
			}
			mFilter = filter;
			refill(-1, false);
		}

		/**
		 * Moves contact gathering off the caller onto the "adapter_builders" queue.
		 * update_name_and_count is passed through so the chips are redrawn after the rebuild.
		 */
		private void refill(final int signal_code, final boolean update_name_and_count) {
			MT.post("adapter_builders", new MTTask() {
				@Override
				public void execute() {
					refillImpl(update_name_and_count);
				}
			});
		}

		/**
		 * Skips the user's own JID and one fixed JID, and wraps every other contact in a User.
		 * Queued JIDs are matched before filtering, so a preselected contact hidden by the filter
		 * is still checked. Matches are sorted by sort name, ignoring case, and handed to a second
		 * posted task.
		 */
		private void refillImpl(final boolean update_name_and_count) {
			ArrayList<TalkContacts.TalkContact> contacts = new ArrayList<TalkContacts.TalkContact>();
			TalkContacts.grabContacts(contacts);
			final ArrayList<User> contacts_infos = new ArrayList<User>();
			String filter = mFilter;
			ArrayList<User> should_be_checked = null;
			ArrayList<String> checked_restored;
			// Copying and clearing under the lock applies each queued JID once, even if
			// setCheckedRestored runs at the same moment.
			synchronized (mList) {
				checked_restored = (ArrayList<String>) mCheckedRestored.clone();
				mCheckedRestored.clear();
			}
			final boolean filtering = !StringUtils.isEmpty(filter);
			User user;
			for (TalkContacts.TalkContact contact : contacts) {
				if (ProfileDataManager.getJID().equals(contact.getJID()) || contact.getJID().equals("0001@im-service.example")) {
					continue;
				}
				user = new User(contact.asInfo());
				if (checked_restored.contains(user.mId)) {
					if (should_be_checked == null) {
						should_be_checked = new ArrayList<User>();
					}
					should_be_checked.add(user);
				}

				if (filtering && !user.matches(filter)) {
					continue;
				}
				contacts_infos.add(user);
			}
			Collections.sort(contacts_infos);
			final ArrayList<User> should_be_checked_wrap = should_be_checked;
			MT.post(new MTTask() {
				@Override
				public void execute() {
					// mChecked is replaced only when queued JIDs matched contacts; otherwise the
					// current selection survives the rebuild. Old User objects still match new
					// ones because equality is by JID.
					if (should_be_checked_wrap != null) {
						mChecked.clear();
						mChecked.addAll(should_be_checked_wrap);
					}
					mNotFiltered.clear();
					mList.clear();
					if (contacts_infos.size() > 0) {
						// The first header is the search label while filtering, otherwise "#". If
						// the first user starts with a letter, the loop below drops this "#"
						// because it is left empty.
						mList.add(new LabelSeparatorPadd(filtering ? FastResources.getString(R.string.ft_create_muc_window_search_category) : "#"));
					}
					mNotFiltered.addAll(contacts_infos);
					mList.addAll(contacts_infos);
					if (!filtering) {
						// insert a letter separator before each new first letter, dropping separators left empty
						char cur_char;
						char last_header_char = '\0';
						for (int i = 0; i < mList.size(); ++i) {
							AdapterRenderable item = mList.get(i);
							cur_char = item.firstCharOfName();
							cur_char = Character.toUpperCase(cur_char);
							// Trace for [#, Anna, Bob]. At i=1, 'A' is inserted, giving [#, A,
							// Anna, Bob]. The empty "#" before it is removed, giving [A, Anna,
							// Bob] with i=0. The two increments move to Bob at i=2, where 'B' is
							// inserted, giving [A, Anna, B, Bob].
							if (Character.isLetter(cur_char) && last_header_char != cur_char) {
								mList.add(i, new LabelSeparatorPadd(String.valueOf(cur_char)));
								if (i > 0 && mList.get(i - 1) instanceof LabelSeparatorPadd) {
									mList.remove(i - 1);
									--i;
								}
								last_header_char = cur_char;
								++i;
							}
						}
					}
					if (update_name_and_count) {
						// Redraws the chips, keeping the typed text, before the list is notified,
						// so both show the same selection.
						updateName(false, false);
					}
					notifyDataSetChanged();
					if (mScrollToUser != null) {
						// The row is found by JID through User.equals(String) and placed 30dp
						// (density-scaled) below the top of the list.
						CreateMucActivity.this.mList.setSelectionFromTop(getUserIndex(mScrollToUser), FastResources.intByDensity(30));
						mScrollToUser = null;
					}
				}
			});
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Separator rows cannot be clicked, and SectionListView treats them as section
			// headers.
			return !(getItem(position) instanceof LabelSeparatorPadd);
		}

		@Override
		public boolean itIsSection(int position) {
			return getItem(position) instanceof LabelSeparatorPadd;
		}

		/**
		 * Identity is the JID. equals accepts another User or a bare JID String, which is what
		 * lets mChecked.contains work across rebuilds and getUserIndex look users up by JID.
		 */
		private class User implements Comparable<User>, AdapterRenderable, SearchableItem {
			private String mId;
			private String mSortName;
			private TalkContacts.TalkContact.TalkContactInfo mInfo;
			private CharSequence mDisplayName;

			private User(TalkContacts.TalkContact.TalkContactInfo info) {
				mInfo = info;
				mId = info.getJID();
				mSortName = info.getSortName();
				mDisplayName = info.getDisplayName();
			}

			public String getID() {
				return mId;
			}

			@Override
			public int hashCode() {
				return mId.hashCode();
			}

			@Override
			public boolean equals(Object o) {
				if (o instanceof String) {
					return mId.equals(o);
				} else if (o instanceof User) {
					return mId.equals(((User) o).mId);
				} else {
					return false;
				}
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			@Override
			public char firstCharOfName() {
				// Requires a non-empty sort name; charAt(0) on an empty string throws
				// StringIndexOutOfBoundsException.
				return mSortName.charAt(0);
			}

			@Override
			public int getItemViewType() {
				return 0;
			}

			/**
			 * Reuses the cached row when one is given. The checkbox is made non-focusable so the
			 * list still receives row clicks. Offline contacts last seen on mobile get a mobile
			 * icon. For them, the "last online" text replaces the localized status only when the
			 * time is non-zero and the text is not empty.
			 */
			@Override
			public View getView(Context context, int position, View cached_view, View categ_view, Object additional_data) {
				View view = cached_view;
				if (view == null) {
					view = View.inflate(context, R.layout.ft_muc_create_item, null);
				}
				AvatarViewer avatar = (AvatarViewer) view.findViewById(R.id.ft_avatar);
				StatusView status = (StatusView) view.findViewById(R.id.ft_status);
				TextView name = (TextView) view.findViewById(R.id.ft_name);
				CheckBox check = (CheckBox) view.findViewById(R.id.ft_check);
				TextView status_text = (TextView) view.findViewById(R.id.ft_status_text_label);
				String jid = mInfo.getJID();
				boolean checked = mChecked.contains(User.this);
				avatar.setPartnerId(jid, false, false);
				name.setText(mDisplayName);
				check.setFocusable(false);
				check.setChecked(checked);
				name.setTextColor(checked ? 0xFF3593D6 : 0xFF000000);
				int user_status = mInfo.getStatus();
				if (user_status == TalkStatus.SRV_STATUS_OFFLINE) {
					boolean was_online_from_mobile = mInfo.wasOnlineFromMobile();
					long last_online_time = mInfo.getLastOnlineTime();
					String special_status =
					    last_online_time == 0 ? null : TalkContacts
					        .getStatusTextForContacts(last_online_time);
					if (was_online_from_mobile) {
						status.setImageResource(R.drawable.ft_ic_status_offline_mobile);
					} else {
						status.setStatus(user_status);
					}
					if (StringUtils.isEmpty(special_status)) {
						status_text.setText(Status.toLocalizedString(user_status));
					} else {
						status_text.setText(special_status);
					}
				} else {
					status.setStatus(user_status);
					status_text.setText(Status.toLocalizedString(user_status));
				}
				return view;
			}

			@Override
			public int compareTo(User another) {
				// Case-insensitive, so "anna" and "Anna" sort together. This matches the
				// uppercased letter headers.
				return mSortName.compareToIgnoreCase(another.mSortName);
			}

			@Override
			public boolean matches(String filter) {
				// A case-insensitive substring search on the display name, not the sort name. For
				// example, "NN" matches "Anna".
				return mDisplayName.toString().toLowerCase().contains(filter.toLowerCase());
			}
		}

		/**
		 * Returns the live list, not a copy. The text watcher copies it before toggling while it
		 * iterates.
		 */
		private ArrayList<User> getChecked() {
			return mChecked;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public AdapterRenderable getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getItemViewType();
		}

		@Override
		public View getView(int position, View cached_view, ViewGroup parent) {
			// The parent is passed as categ_view and the adapter as additional_data.
			return getItem(position).getView(CreateMucActivity.this, position, cached_view, parent, List.this);
		}

		@Override
		public boolean hasSections() {
			return true;
		}

		@Override
		public String getSectionLabel(int position) {
			// Uses the raw first character, without the uppercasing the letter headers apply.
			return String.valueOf(getItem(position).firstCharOfName());
		}

		@Override
		public int useCategoriesFromAdapter() {
			return 0;
		}

		@Override
		public int getCategoryTopOffset() {
			return 0;
		}

		@Override
		public View getSectionView(int position, View cached_view, ViewGroup parent) {
			return null;
		}

		/**
		 * Unchecking always works. Checking is skipped when disallow_cancel is true, and the click
		 * handler passes mMaxCountReached there, so at the limit a tap can only uncheck.
		 */
		private void toggleCheck(User item, boolean disallow_cancel) {
			synchronized (mList) {
				if (mChecked.contains(item)) {
					mChecked.remove(item);
				} else if (!disallow_cancel) {
					mChecked.add(item);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Makes mChecked agree with the users returned by the topic screen, but only for users in
		 * mNotFiltered. Checked users hidden by the current filter keep their state. Users are
		 * added in list order, not in the returned order.
		 */
		private void checkUsers(CreateMucThemeActivity.WrapContainer[] choosed_users) {
			for (User user : mNotFiltered) {
				boolean found = false;
				synchronized (mList) {
					for (CreateMucThemeActivity.WrapContainer chosen : choosed_users) {
						if (user.getID().equals(chosen.mId)) {
							found = true;
							if (!mChecked.contains(user)) {
								mChecked.add(user);
							}
							break;
						}
					}
					if (!found) {
						mChecked.remove(user);
					}
				}
			}
			notifyDataSetChanged();
		}



		private boolean isChecked(String jid) {
			for (User u : mChecked) {
				if (u.mId.equals(jid)) {
					return true;
				}
			}
			return false;
		}


		/**
		 * Toggles every user in mNotFiltered with that JID. A JID outside the current filtered set
		 * is ignored.
		 */
		private void toggleCheck(String jid, boolean disallow_cancel) {
			for (User u : mNotFiltered) {
				if (u.getID().equals(jid)) {
					toggleCheck(u, disallow_cancel);
				}
			}
		}

		private int getUserIndex(String user) {
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).equals(user)) {
					return i;
				}
			}
			// -1 means the JID is not among the displayed rows.
			return -1;
		}
	}

	/**
	 * findViews creates the adapter before anything is queued on it. Saved state takes precedence
	 * over the launch extras. mInitialUsers must be non-empty, since element 0 becomes the scroll
	 * target. The early updateName shows 0/50 and disables Next; the refill then redraws the chips
	 * once the queued checks are applied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInitialUsers = getIntent().getStringArrayExtra("initial_users");
		setContentView(R.layout.ft_muc_create_window);
		findViews(savedInstanceState != null);
		if (savedInstanceState != null) {
			String[] checked_restored = savedInstanceState.getStringArray("checked");
			mMaxCountReached = savedInstanceState.getBoolean("max_count_reached");
			if (checked_restored != null) {
				mAdapter.setCheckedRestored(checked_restored);
			}
		} else if (mInitialUsers != null) {
			mAdapter.setCheckedRestored(mInitialUsers);
			updateName(false, true);
			if (savedInstanceState == null) {
				mScrollToUser = mInitialUsers[0];
			}
		}
		updateName(false, true);
		mAdapter.refill(-1, true);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Only the JIDs are saved. onCreate queues them with setCheckedRestored, and the next
		// rebuild turns them back into checked users.
		ArrayList<List.User> checked = mAdapter.getChecked();
		String[] checked_jids = new String[checked.size()];
		int x = 0;
		for (List.User user : checked) {
			checked_jids[x++] = user.getID();
		}
		state.putStringArray("checked", checked_jids);
		state.putBoolean("max_count_reached", mMaxCountReached);
	}

	private void accept() {
		if (mAdapter != null) {
			ArrayList<List.User> checked = mAdapter.getChecked();
			CreateMucThemeActivity.WrapContainer[] wrappers = new CreateMucThemeActivity.WrapContainer[checked.size()];
			int i = 0;
			for (List.User user : checked) {
				// Each wrapper carries the user's status data so the topic screen can display the
				// selection. The third argument is always null here.
				wrappers[i++] =
				    new CreateMucThemeActivity.WrapContainer(user.mId, user.mInfo.getStatus(), null, user.mInfo.wasOnlineFromMobile(), user.mInfo.getLastOnlineTime());
			}
			CreateMucThemeActivity.launch(this, wrappers);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 12 are handled. The checks are re-synced from the returned
		// users even when the result is not OK.
		if (requestCode == 12) {
			Parcelable[] users = data.getParcelableArrayExtra("checked_users");
			final String topic = data.getStringExtra("topic");
			CreateMucThemeActivity.WrapContainer[] choosed_users = new CreateMucThemeActivity.WrapContainer[users.length];
			int i = 0;
			for (Parcelable parcelable : users) {
				choosed_users[i++] = new CreateMucThemeActivity.WrapContainer(parcelable);
			}
			mAdapter.checkUsers(choosed_users);
			if (choosed_users.length <= 0 || resultCode != RESULT_OK) {
				// Canceled, or no users came back: the chips are redrawn from the checks with the
				// typed text dropped, the limit flag is recomputed, and the screen stays open.
				updateName(false, true);
				if (mAdapter.getChecked().size() == MAX_USERS_COUNT) {
					mMaxCountReached = true;
				} else {
					mMaxCountReached = false;
				}
				return;
			}
			ArrayList<List.User> lst = mAdapter.getChecked();
			if (lst.size() == 0) {
				ToastHelper.showLong(R.string.ft_muc_room_create_error1);
				return;
			}
			// The topic is trimmed, so the extra is expected to be non-null.
			final String tm = topic.trim();
			String[] jids = new String[lst.size()];
			int u = 0;
			for (List.User uid : lst) {
				jids[u++] = uid.getID();
			}
			// Without a connection the request is not sent: a toast is shown and the screen
			// closes.
			if (!LongPollConnection.isConnected()) {
				ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
				finish();
				return;
			}
			Method method = new Method(Addresses.getMethodChatCreate());
			method.putArgument("topic", tm);
			JSONArray user_jids = new JSONArray();
			for (String jid : jids) {
				user_jids.put(jid);
			}
			method.putArgument("userJids", user_jids);
			// On success the reply's "chatJid" is opened right away when a room with that JID
			// exists; otherwise it is marked to open automatically. An empty JID is only logged.
			// finish and the error toast go through runOnUiThread, which works from any thread. A
			// failure hides the progress indicator so the user can retry.
			method.execute(new Method.Callback() {
				
				@Override
				public void onResult(TalkPacket answer) {
					if (answer.itIsOk()) {
						String chat_jid = answer.getData().optString("chatJid");
						if(StringUtils.isEmpty(chat_jid)) {
							if(LOG.isLogEnabled()) {
								LOG.DO("CreateMucActivity", "Create room result received, but chat jid is empty");
							}
						}
						if(Rooms.hasRoomWithJid(chat_jid)) {
							MainActivity.launch(chat_jid);
						} else {
							Rooms.putRoomToBeAutoOpened(chat_jid);
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								finish();
						}});
						
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ToastHelper.showLong(R.string.ft_muc_room_create_error2);
								hideIndProgress();
						}});
						
					}
				}
			});
			// Progress is shown after execute is dispatched. Only the failure branch hides it;
			// success finishes the screen instead.
			showIndProgress();
		}
	}

	private void findViews(final boolean restored) {
		findViewById(R.id.ft_action_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		// Next stays disabled until updateName sees at least one checked user.
		findViewById(R.id.ft_action_next).setEnabled(false);
		mList = (SectionListView) findViewById(R.id.ft_list);
		mList.setUseFloatingCategories(true);
		mList.setScrollBarEnabled();
		mUsersSearch = (EditText) findViewById(R.id.ft_search_input);
		mUsersSearch.setLineSpacing(FastResources.floatByDensity(2), 1);
		// The search icon goes at the end of the hint in RTL and at the start in LTR. Of the two
		// spaces, one is replaced by the ImageSpan and the other separates the icon from the
		// words.
		if (FastResources.itIsRTL()) {
			SpannableStringBuilder buf =
			    new SpannableStringBuilder(FastResources.getString(R.string.ft_create_muc_window_search_hint));
			buf.append("  ");
			Drawable search_icon =
			    FastResources.getDrawable(R.drawable.ft_ic_in_text_search_icon);
			search_icon.setBounds(0, 0, search_icon.getIntrinsicWidth(),
			    search_icon.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(search_icon, ImageSpan.ALIGN_BOTTOM);
			buf.setSpan(span, buf.length() - 1, buf.length(),
			    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mUsersSearch.setHint(buf);
		} else {
			SpannableStringBuilder buf = new SpannableStringBuilder("  ");
			Drawable search_icon =
			    FastResources.getDrawable(R.drawable.ft_ic_in_text_search_icon);
			search_icon.setBounds(0, 0, search_icon.getIntrinsicWidth(),
			    search_icon.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(search_icon, ImageSpan.ALIGN_BOTTOM);
			buf.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			buf.append(FastResources.getString(R.string.ft_create_muc_window_search_hint));
			mUsersSearch.setHint(buf);
		}
		// mLastLength lets the watcher tell deletions from insertions. If the chips are no longer
		// contiguous from index 0, for example after typing between chips, the field is rebuilt
		// from the checked set. If they are contiguous and the text shrank, users whose chip has
		// vanished are unchecked. Rebuilding with setText calls this watcher again. The new text
		// has one leading chip per checked user, so that nested call finds nothing to change.
		mUsersSearch.addTextChangedListener(new TextWatcher() {
			private int mLastLength = 0;

			@Override
			public void afterTextChanged(Editable e) {
				int new_length = e.length();
				boolean length_reduced;
				if (mLastLength > new_length) {
					length_reduced = true;
				} else {
					length_reduced = false;
				}
				mLastLength = new_length;
				if (mAdapter != null) {
					List adapter = mAdapter;
					adapter.setFilter(extractTypedText(e));
					if (!checkSpansIsMonolith(e)) {
						updateName(false, false);
					} else if (length_reduced) {
						// For example, "..ab" with the "ab" and one more character deleted leaves
						// one chip, so the user of the removed chip is unchecked.
						MySpan[] now_checked =
						    e.getSpans(0, e.length(), MySpan.class);
						ArrayList<List.User> was_checked = new ArrayList<List.User>(adapter.getChecked());
						boolean need_update = false;
						for (int i = 0; i < was_checked.size(); ++i) {
							List.User u = was_checked.get(i);
							boolean found = false;
							for (MySpan ms : now_checked) {
								if (u.mId.equals(ms.mId)) {
									found = true;
									break;
								}
							}
							if (!found) {
								adapter.toggleCheck(u, false);
								need_update = true;
							}
						}
						if (need_update) {
							// Only the title is refreshed here. The remaining chips are already
							// correct, and calling setText again would re-enter this watcher.
							updateName(true, false);
						}
						if (mAdapter.getChecked().size() == MAX_USERS_COUNT) {
							mMaxCountReached = true;
						} else {
							mMaxCountReached = false;
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			    int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			    int count) {
			}
		});
		mAdapter = new List();
		mList.setAdapter(mAdapter);
		// Header rows are ignored. At the limit, tapping an unchecked user only shows a toast.
		// Otherwise the tap toggles the user, the typed text is dropped when a user is newly
		// checked, and the limit flag is recomputed from the checked count.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			    long id) {
				Object o = parent.getAdapter().getItem(position);
				if (!(o instanceof List.User)) {
					return;
				}
				final List.User menu = (List.User) o;
				boolean in_list = mAdapter.isChecked(menu.mId);
				if (mMaxCountReached && !in_list) {
					ToastHelper.showLong(R.string.ft_muc_users_limit_reached);
					return;
				}
				mAdapter.toggleCheck(menu, mMaxCountReached);
				updateName(false, !in_list);
				if (mAdapter.getChecked().size() == MAX_USERS_COUNT) {
					mMaxCountReached = true;
				} else {
					mMaxCountReached = false;
				}
			}
		});
	}

	/**
	 * Sorts the chips by start and returns true when the first starts at 0 and each next one
	 * starts where the previous ends. Spans [0,1] and [1,2] pass, while [0,1] and [2,3] fail. No
	 * chips also returns true.
	 */
	private boolean checkSpansIsMonolith(final Editable editable) {
		MySpan[] spans = editable.getSpans(0, editable.length(), MySpan.class);
		Comparator<MySpan> comp = new Comparator<MySpan>() {
			@Override
			public int compare(MySpan mySpan, MySpan mySpan2) {
				return editable.getSpanStart(mySpan) < editable.getSpanStart(mySpan2) ? -1
				    : editable.getSpanStart(mySpan) > editable.getSpanStart(mySpan2) ? 1
				        : 0;
			}
		};
		ArrayList<MySpan> list = new ArrayList<MySpan>();
		for (MySpan span : spans) {
			list.add(span);
		}
		Collections.sort(list, comp);
		MySpan last_span = null;
		for (MySpan span : list) {
			if (last_span != null) {
				if (editable.getSpanEnd(last_span) != editable
				    .getSpanStart(span)) {
					return false;
				}
			} else {
				if (editable.getSpanStart(span) != 0) {
					return false;
				}
			}
			last_span = span;
		}
		return true;
	}

	/**
	 * Returns the text after the furthest chip end, or the whole text when there are no chips. For
	 * example, "..ann" becomes "ann".
	 */
	private static String extractTypedText(Editable e) {
		MySpan[] spans = e.getSpans(0, e.length(), MySpan.class);
		int max_index = 0;
		for (MySpan span : spans) {
			int end_index = e.getSpanEnd(span);
			if (end_index > max_index) {
				max_index = end_index;
			}
		}
		return max_index == 0 ? e.toString() : e.toString().substring(max_index);
	}

	/**
	 * Sets the subtitle to "count/50" and enables Next when the count is above zero;
	 * only_win_title stops there. Otherwise the field is rebuilt with one '.' per checked user,
	 * each covered by a MySpan, and the last span is flagged for the wider margin. The typed
	 * suffix is kept unless delete_last_span is true, and the cursor is moved to the end.
	 */
	private void updateName(boolean only_win_title, boolean delete_last_span) {
		if (mAdapter != null) {
			ArrayList<List.User> checked = mAdapter.getChecked();
			int checked_count = checked.size();
			setWindowSubtitle(StringUtils.intToString(checked_count) + "/" + StringUtils.intToString(MAX_USERS_COUNT));
			findViewById(R.id.ft_action_next).setEnabled(checked_count > 0);
			if (only_win_title) {
				return;
			}
			String prev_typed = extractTypedText(mUsersSearch.getText());
			if (checked_count == 0) {
				// With nothing checked the field holds only the typed text, with no placeholder
				// characters.
				mUsersSearch.setText(prev_typed);
				mUsersSearch.setSelection(mUsersSearch.length());
			} else {
				SpannableStringBuilder buf = new SpannableStringBuilder();
				int indexer = 0;
				for (List.User info : checked) {
					buf.append('.');
					String id = info.getID();
					String full_name = NameFormatter.getForDisplayString(id);
					buf.setSpan(new MySpan(this, id, full_name, checked_count == (indexer + 1)), indexer, indexer + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					++indexer;
				}
				if (!delete_last_span) {
					buf.append(prev_typed);
				}
				mUsersSearch.setText(buf);
				mUsersSearch.setSelection(mUsersSearch.length());
			}
		}
	}

	public interface OnUsersChoosedListener {
		public void onUsersChoosed(String topic, String... users);
	}

	@Override
	protected void onSignal(int signal_code, Object... data) {
		// Phonebook sync and vCard updates rebuild the list and redraw the chips, since display
		// names may change. Roster updates rebuild the list only.
		switch (signal_code) {
			case Signals.SIGNAL_PHONEBOOK_SYNC_RESULT:
			case Signals.SIGNAL_XMPP_VCARD_UPDATED:
				mAdapter.refill(signal_code, true);
				break;
			case Signals.SIGNAL_XMPP_ROSTER_UPDATED:
				mAdapter.refill(signal_code, false);
				break;

			default:
				break;
		}
	}
}
