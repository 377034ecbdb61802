/*
 * Shows the contacts the user ignores as an alphabetical list with letter headers, where each row
 * has a button to stop ignoring that contact. TalkActivity.onCreate receives
 * SIGNAL_PRIVACY_UPDATED, so onSignal can refill the list. findViews builds IgnoredAdapter, and
 * fill rebuilds its rows from TalkContacts.getIgnoredInfos(), first at start and then again on
 * every privacy signal. The adapter's mItems list mixes Item rows with LabelSeparatorPadd headers.
 * SectionListView reads the same list through the SectionProvider methods to draw its floating
 * categories.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.LabelSeparatorPadd;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class IgnoredListActivity extends TalkActivity {
    public static void launch(Activity parent) {
        Intent i = new Intent(parent, IgnoredListActivity.class);
        parent.startActivity(i);
    }

    private IgnoredAdapter mAdapter;

    @Override
    public void onCreate(Bundle state) {
        // Passes SIGNAL_PRIVACY_UPDATED, the one signal onSignal reacts to.
        super.onCreate(state, new int[]{Signals.SIGNAL_PRIVACY_UPDATED});

        // If loading was interrupted, the layout and adapter are never set up and mAdapter stays
        // null.
        if (mLoadingInterrupted) {
            return;
        }

        setContentView(R.layout.ft_ignored_list_window);

        findViews();
    }

    @Override
    protected void onSignal(int signal_id, Object... args) {
        switch (signal_id) {
            case Signals.SIGNAL_PRIVACY_UPDATED:
                // mAdapter is still null when onCreate returned early before findViews.
                if (mAdapter != null) {
                    mAdapter.fill();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void findViews() {
        SectionListView list_control = (SectionListView) findViewById(R.id.ft_list);
        // fill runs before the adapter is attached, so the list shows the current ignored contacts
        // at once.
        mAdapter = new IgnoredAdapter();
        mAdapter.fill();
        list_control.setAdapter(mAdapter);
        list_control.setUseFloatingCategories(true);
        list_control.setScrollBarEnabled();
    }

    /**
     * Rows are the sorted ignored contacts with separator rows between them. A position indexes
     * mItems for both the BaseAdapter methods and the section methods.
     */
    private class IgnoredAdapter extends BaseAdapter implements SectionListView.SectionProvider {
        /**
         * One ignored contact: its full ID, the key it is sorted and grouped by, and the text
         * shown as its name.
         */
        private class Item implements AdapterRenderable, Comparable<Item> {
            private String mId;
            private String mSortName;
            private CharSequence mDisplayName;

            private Item(String id, String sort_name, CharSequence display_name) {
                mId = id;
                mSortName = sort_name;
                mDisplayName = display_name;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            @Override
            public char firstCharOfName() {
                // Needs a non-empty sort name, since charAt(0) throws on an empty string. The
                // character comes back as stored; fill upper-cases it for grouping.
                return mSortName.charAt(0);
            }

            @Override
            public int getItemViewType() {
                return 0;
            }

            @Override
            public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
                View v = cached_view;

                if (v == null) {
                    // Inflated against the application context with no parent. A recycled view
                    // keeps its old click listener until it is replaced below.
                    v = View.inflate(TalkApplication.INSTANCE, R.layout.ft_ignored_list_item, null);
                }

                Item item = (Item) mItems.get(position);
                final String jid = item.mId;

                AvatarViewer avatar = (AvatarViewer) v.findViewById(R.id.ft_avatar);
                TextView name = (TextView) v.findViewById(R.id.ft_name);
                TextView phone = (TextView) v.findViewById(R.id.ft_phone);

                avatar.setPartnerId(jid, false, false);
                name.setText(mDisplayName);
                // The phone line is the name part of the full ID, run through the phone formatter.
                phone.setText(PhoneFormatter.formatPhone(JID.getNameFromFullID(jid)));

                // Set on every bind, so a recycled row's button acts on the contact it now shows.
                // When offline, only a toast appears. When online, setFree is called for this jid,
                // and the row leaves the list only when fill runs again, for example on the next
                // privacy signal.
                v.findViewById(R.id.ft_remove_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!LongPollConnection.isConnected()) {
                            ToastHelper.showShort(R.string.ft_error_internet_is_unavailable);
                        } else {
                            TalkContacts.setFree(jid);
                        }
                    }
                });

                return v;
            }

            @Override
            public int compareTo(Item another) {
                // Case-insensitive, so 'anna' and 'Alex' sort next to each other and, once fill
                // upper-cases the initial, share the 'A' header.
                return mSortName.compareToIgnoreCase(another.mSortName);
            }
        }

        private final ArrayList<AdapterRenderable> mItems = new ArrayList<AdapterRenderable>();

        /**
         * Rebuilds mItems from scratch. It sorts the contacts, puts a '#' header first, then
         * inserts a letter header before the first item of each new upper-case initial. Example
         * with sort names '+7 900', 'anna', 'Bob': [#, +7 900, anna, Bob] becomes [#, +7 900, A,
         * anna, B, Bob]. Items whose initial is not a letter stay under '#'.
         */
        private void fill() {
            Set<TalkContacts.PrivacyInfo> ignored_infos = TalkContacts.getIgnoredInfos();
            ArrayList<Item> items = new ArrayList<Item>();

            for (TalkContacts.PrivacyInfo info : ignored_infos) {
                items.add(new Item(info.mJID, info.getSortName(), info.getDisplayName()));
            }

            Collections.sort(items);

            mItems.clear();
            mItems.addAll(items);

            // Headers are added only to a non-empty list, so with no ignored contacts the adapter
            // has zero rows.
            if (items.size() > 0) {
                mItems.add(0, new LabelSeparatorPadd("#"));
            }

            char last_char = '\0';

            for (int i = 0; i < mItems.size(); i++) {
                AdapterRenderable item = mItems.get(i);
                char c = Character.toUpperCase(item.firstCharOfName());

                // After a header is inserted at i, the current item sits at i + 1.
                if (Character.isLetter(c) && last_char != c) {
                    mItems.add(i, new LabelSeparatorPadd(String.valueOf(c)));

                    // A header right before the new one means the previous section is empty, for
                    // example the leading '#' when the first name starts with a letter. That
                    // header is removed and i steps back to the new header's index. Example: [#,
                    // anna] becomes [#, A, anna], then [A, anna].
                    if (i > 0 && (mItems.get(i - 1) instanceof LabelSeparatorPadd)) {
                        mItems.remove(i - 1);
                        --i;
                    }

                    last_char = c;
                    // Skips over the inserted header so that the loop's own increment moves past
                    // the item that caused it.
                    ++i;
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only separator rows are disabled for clicks.
            return !(getItem(position) instanceof LabelSeparatorPadd);
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every view type a row can return; Item returns 0.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemViewType();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public AdapterRenderable getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View cached_view, ViewGroup parent) {
            return getItem(position).getView(TalkApplication.INSTANCE, position, cached_view, parent, this);
        }

        @Override
        public boolean hasSections() {
            return true;
        }

        @Override
        public String getSectionLabel(int index) {
            return String.valueOf(getItem(index).firstCharOfName());
        }

        @Override
        public boolean itIsSection(int index) {
            return getItem(index) instanceof LabelSeparatorPadd;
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
        public View getSectionView(int index, View cached_view, ViewGroup parent) {
            return null;
        }
    }

}
