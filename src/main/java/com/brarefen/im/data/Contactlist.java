/*
 * Builds the contact lists behind the app's list screens. Each ContactsAdapter merges the
 * messenger roster with phone-book entries on its own HandlerThread and exposes the result as a
 * BaseAdapter. Signals call build(), which coalesces requests into one posted fill task.
 * buildImpl() computes the list and swaps it into mUiSafe under that list's lock, then posts
 * buildFinal() through MT. buildFinal() copies mUiSafe into mBuffer, applies the search filter and
 * section labels, and notifies observers. In friends mode only roster contacts are listed; in all
 * mode, unmatched phone-book contacts are added and letter separators inserted.
 */
package com.brarefen.im.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.interfaces.CompareBridge;
import com.brarefen.im.data.interfaces.Searchable;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.activities.SplashActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two shared adapters are created when the class is first used; factories make more. Each adapter
 * owns a builder thread and a signal registration until recycle() is called.
 */
public class Contactlist {
    // service contacts section
    public final static String SERVICE_CONTACT = "0001@4talk.im";

    // view types
    public final static int VIEW_TYPE_CONTACT = 0;
    /**
     * Values returned by the items' getItemViewType(); separators of both label classes report
     * VIEW_TYPE_LABEL_SEPARATOR.
     */
    public final static int VIEW_TYPE_TALK_CONTACT = 1;
    public final static int VIEW_TYPE_LABEL_SEPARATOR = 2;
    public final static int VIEW_TYPE_XMPP_MUC = 3;

    /**
     * Returned by getViewTypeCount(); every item's view type must stay below this value for the
     * list view to recycle rows.
     */
    public final static int VIEW_TYPES_COUNT = 5;

    // innitialize 
    public static void init() {
    }


    // SECTION : public contacts lists
    private final static ContactsAdapter mFriendsAdapter = new Contactlist.ContactsAdapter(true);
    /**
     * Both shared adapters start their builder threads and register their signal catchers during
     * class initialisation, not in init().
     */
    private final static ContactsAdapter mAllAdapter = new Contactlist.ContactsAdapter(false);

    static public final ContactsAdapter asOnlineContactsMain() {
        return mFriendsAdapter;
    }
    static public final ContactsAdapter asAllContactsMain() {
        return mAllAdapter;
    }
    /**
     * Each call starts a new thread and signal registration, so the caller must call recycle()
     * when done with it.
     */
    static public final ContactsAdapter asNewOnlineContacts() {
        return new ContactsAdapter(true);
    }
    static public final ContactsAdapter asNewAllContacts() {
        return new ContactsAdapter(false);
    }

    // main base adapter
    public static class ContactsAdapter extends BaseAdapter implements Searchable, SectionListView.SectionProvider {
        /**
         * The latest built list, before filtering and separators. Its monitor also guards
         * mSearchHashes and the writes to mFilter.
         */
        private final ArrayList<AdapterRenderable> mUiSafe = new ArrayList<AdapterRenderable>();
        private boolean mShowServiceContact = true;
        /**
         * Maps a roster JID to the search hash of its matching phone-book contact; it is filled
         * only in friends mode.
         */
        private final Map<String, String> mSearchHashes = new HashMap<String, String>();
        private String mFilter;
        /**
         * The list the adapter methods read. buildFinal() rebuilds it from mUiSafe, then filters
         * it and adds separators.
         */
        private final ArrayList<AdapterRenderable> mBuffer = new ArrayList<AdapterRenderable>();
        public boolean mParamShowUnreaded = true;

        private final Handler mBuilderThread;
        private final boolean mItIsFriends;

        private final static long DELICATE_UPDATE_DELAY = 2000 / Runtime.getRuntime().availableProcessors();

        /**
         * Stays false from build() until the fill task ends, so signals that arrive in between
         * post nothing; the trailing buildImpl() covers them.
         */
        private boolean mCanPostUpdates = true;
        private Signals.SignalCatcher mSignalCatcher;

        /**
         * Starts a dedicated HandlerThread so list building never runs on the thread that delivers
         * the signals.
         */
        private ContactsAdapter(boolean it_is_friends) {
            final HandlerThread handler_thread = new HandlerThread("Contacts builder");
            handler_thread.start();
            mBuilderThread = new Handler(handler_thread.getLooper());
            mSignalCatcher = new Signals.SignalCatcher() {
                @Override
                public void onSignal(int code, Object... args) {
                    switch (code) {
                        case Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED:
                        case Signals.SIGNAL_PHONEBOOK_SYNC_RESULT:
                        case Signals.SIGNAL_XMPP_ROSTER_UPDATED:
                        case Signals.SIGNAL_XMPP_CONTACT_UPDATED:
                        case Signals.SIGNAL_XMPP_VCARD_UPDATED:
                        case Signals.SIGNAL_CONTACTS_DISPLAY_MODE_CHANGED:
                        case Signals.SIGNAL_SYSTEM_TIME_TICK:
                        case Signals.SIGNAL_ONLINE_TIME_DB_UPDATED:
                        case Signals.SIGNAL_DEVICE_LOCALE_CHANGED:
                        case Signals.SIGNAL_FRIEND_REQUESTS_UPDATED:
                        case Signals.SIGNAL_PRIVACY_UPDATED:
                        case Signals.SIGNAL_TALK_CONTACT_UPDATED:
                            // While SplashActivity is on top, these signals cause no rebuild at
                            // all; the next signal after it goes away does.
                            if (!(TalkActivity.getTopmostActivity() instanceof SplashActivity))
                                build();
                            break;
                    }
                }
            };

            Signals.addCatcher(mSignalCatcher, 
                    Signals.SIGNAL_PHONEBOOK_SYNC_RESULT,
                    Signals.SIGNAL_XMPP_ROSTER_UPDATED,
                    Signals.SIGNAL_XMPP_CONTACT_UPDATED, 
                    Signals.SIGNAL_TALK_CONTACT_UPDATED, 
                    Signals.SIGNAL_PRIVACY_UPDATED, 
                    Signals.SIGNAL_XMPP_VCARD_UPDATED, 
                    Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED, 
                    Signals.SIGNAL_CONTACTS_DISPLAY_MODE_CHANGED, 
                    Signals.SIGNAL_SYSTEM_TIME_TICK, 
                    Signals.SIGNAL_ONLINE_TIME_DB_UPDATED, 
                    Signals.SIGNAL_DEVICE_LOCALE_CHANGED,
                    Signals.SIGNAL_FRIEND_REQUESTS_UPDATED);

            // Queues a first build at once, so the adapter fills without waiting for a signal.
            build();
            mItIsFriends = it_is_friends;
        }

        /**
         * Runs on the builder thread. It builds once, blocks for 750 ms while further build()
         * calls are dropped, then queues one more buildImpl() to pick up changes from that window,
         * and only then reopens posting.
         */
        private MTTask mFillTask = new MTTask() {
            @Override
            public void execute() {
                buildImpl();

                // wait for inner updates completed
                try {
                    // Interruption is swallowed; the trailing build is queued either way.
                    Thread.sleep(750);
                } catch (Throwable e) {
                }

                // post another delicate update
                mBuilderThread.post(new MTTask() {
                    @Override
                    public void execute() {
                        buildImpl();
                    }
                });

                // allow for updates posting
                mCanPostUpdates = true;
            }
        };

        /**
         * Rebuilds only when the value actually changes.
         */
        public void setParamShowUnreaded(boolean value) {
            if (mParamShowUnreaded != value) {
                mParamShowUnreaded = value;
                build();
            }
        }

        /**
         * Rebuilds on every call, even when the value is unchanged.
         */
        public void setServiceContactVisibility(boolean value) {
            mShowServiceContact = value;
            build();
        }

        /**
         * After this the adapter stops reacting to signals. Once the looper quits, later posts to
         * the builder thread are not run, so the adapter keeps whatever mBuffer holds.
         */
        public void recycle() {
            Signals.removeCatcher(mSignalCatcher);
            mUiSafe.clear();
            mBuffer.clear();
            try {
                mBuilderThread.getLooper().quit();
            } catch (Throwable e) {
            }
        }


        /**
         * Scratch lists reused by each buildImpl() run on the builder thread and emptied in its
         * finally block, so no run sees leftovers from an earlier one.
         */
        private ArrayList<TalkContacts.TalkContact> mRoster = new ArrayList<TalkContacts.TalkContact>();
        private ArrayList<TalkContacts.TalkContact.TalkContactInfo> mFinalRoster = new ArrayList<TalkContacts.TalkContact.TalkContactInfo>();
        private ArrayList<CompareBridge> mSorted = new ArrayList<CompareBridge>();

        /**
         * For example, ten signals in quick succession post one fill task; the nine after the
         * first find the gate closed.
         */
        private final void build() {
            if (mCanPostUpdates) {
                mCanPostUpdates = false;
                mBuilderThread.post(mFillTask);
            }
        }

        private final void buildImpl() {
            long now = SystemClock.elapsedRealtime();

            // locals, because of public calls
            final ArrayList<TalkContacts.TalkContact> roster = mRoster;
            final ArrayList<TalkContacts.TalkContact.TalkContactInfo> final_roster = mFinalRoster;
            final ArrayList<CompareBridge> sorted = mSorted;
        

            // Everything computed here goes into locals, so mUiSafe and mSearchHashes change only
            // in the synchronized swap below.
            try {
                String filter = mFilter;
                if (!StringUtils.isEmpty(filter)) {}

                final Map<String, String> search_hashes = new HashMap<String, String>();

                // Fills the reused roster list with the current messenger contacts.
                TalkContacts.grabContacts(roster);

                // local contacts
                final List<PhoneBookContact> temp_local = PhoneBookCache.getAll();

                
                // Ignored JIDs are read once per build and checked for each roster entry.
                final Set<String> ignored = TalkContacts.getIgnoredJids();

                // merge
                for (int i = 0; i < roster.size(); i++) {
                    // Each roster contact is matched against the phone-book snapshot, and that
                    // snapshot shrinks in all mode.
                    final TalkContacts.TalkContact talk_contact = roster.get(i);

                    // When the service contact is hidden, it is skipped before the ignored check
                    // and the phone-book matching.
                    if (mShowServiceContact) ; 
                    else {
                        if (talk_contact.getJID().equals(SERVICE_CONTACT))
                            continue;
                    }

                    final String jid = talk_contact.getJID();

                    // An ignored contact is not listed, but it still goes through the phone-book
                    // match below, so in all mode its matching phone entries are removed as well.
                    if (!ignored.contains(jid)) {
                        final_roster.add(talk_contact.asInfo());
                    }

                    // lookup for local contact
                    for (int j = 0; j < temp_local.size(); j++) {

                        final PhoneBookContact contact = temp_local.get(j);
                        // A phone entry matches when it carries this JID, or when one of its phone
                        // numbers equals the JID's name part.
                        if (contact.hasJid(jid) || contact.hasPhone(JID.getNameFromFullID(jid))) {
                            // In all mode a matched phone entry is removed, so the person appears
                            // once, as the roster entry. The j-- keeps the index on the element
                            // that slid into place; with entries [a, b] and a matching, j returns
                            // to 0 and b is checked next. In friends mode the entry stays, and its
                            // search hash is recorded under the JID. If several entries match, the
                            // last one's hash is kept.
                            if (!mItIsFriends) {
                                temp_local.remove(j);
                                j--;
                            } else
                                search_hashes.put(talk_contact.getJID(), contact.buildSearchHash());
                        }
                    }
                }

                // separate local contacts
                if (!mItIsFriends) {
                    // Only phone entries that matched no roster contact remain here; they are
                    // listed as plain phone-book contacts.
                    for (int i = 0; i < temp_local.size(); i++) {
                        final PhoneBookContact.ContactInfo info = temp_local.get(i).asInfo();
                        sorted.add(info);
                    }
                }

                // result  to return
                final ArrayList<AdapterRenderable> result_a = new ArrayList<AdapterRenderable>();

                // sort
                if (mItIsFriends) {
                    // friends mode
                    Collections.sort(final_roster, TalkContacts.TalkContact.TalkContactInfo.SortComparator.getInstance());
                    result_a.addAll(final_roster);
                } else {
                    // total contact list
                    sorted.addAll(final_roster);
                    // The natural ordering of CompareBridge interleaves roster and phone-book
                    // entries in one sequence.
                    Collections.sort(sorted);

                    // The raw cast lets the CompareBridge list be added as AdapterRenderable
                    // items; each element added above is one of the two info types.
                    result_a.addAll((Collection<? extends AdapterRenderable>) (Collection) sorted);
                }

                // atomic publish
                synchronized (mUiSafe) {
                    // The clear and refill happen under one lock, so buildFinal() never copies a
                    // half-built list or hashes from another build.
                    mUiSafe.clear();
                    mSearchHashes.clear();
                    mUiSafe.addAll(result_a);
                    mSearchHashes.putAll(search_hashes);
                }

            } catch (Throwable t) {

                // A failed build is only logged; the finally block still empties the scratch
                // lists, and buildFinal() is still posted, republishing the previous mUiSafe.
                LOG.DO("ContactsAdapter", "Build error", t);
            } finally {

                // Emptying the lists here keeps them small between builds and ready for the next
                // run.
                roster.clear();
                final_roster.clear();
                sorted.clear();
            }

            // buildFinal() is handed to MT rather than run here, so mBuffer and
            // notifyDataSetChanged() are driven from MT's thread.
            MT.post(new MTTask() {
                @Override
                public void execute() {
                    buildFinal();
                }
            });

            return;

        }

        /**
         * Recomputes mBuffer from mUiSafe and the current mFilter. It can be called without a
         * rebuild, as performSearch() does.
         */
        private final void buildFinal() {

            // final transform for output tools
            synchronized (mUiSafe) {
                // mBuffer is replaced wholesale, so earlier filtering and separators never add up
                // across calls.
                mBuffer.clear();
                mBuffer.addAll(mUiSafe);

                // search
                if (!StringUtils.isEmpty(mFilter)) {
                    // premitive searching
                    String filter = mFilter;

                    ArrayList<AdapterRenderable> list = mBuffer;
                    for (int i = 0; i < list.size(); i++) {
                        AdapterRenderable item = list.get(i);

                        boolean match = false;

                        if (item instanceof TalkContacts.TalkContact.TalkContactInfo) {
                            TalkContacts.TalkContact.TalkContactInfo info = (TalkContacts.TalkContact.TalkContactInfo)item;

                            match = info.matches(filter);

                            if (!match) {
                                // A filter that contains this exact character sequence is matched
                                // only by info.matches(), never against the phone-book hashes.
                                if (filter.indexOf("/%#$/") < 0) {
                                    final String search_hash = mSearchHashes.get(info.getJID());
                                    if (search_hash != null) {
                                        // This is a case-sensitive substring test of the raw
                                        // filter against the stored hash.
                                        match = search_hash.indexOf(filter) >= 0;
                                    }
                                }
                            }

                        } else if (item instanceof PhoneBookContact.ContactInfo) {
                            PhoneBookContact.ContactInfo info = (PhoneBookContact.ContactInfo) item;
                            match = info.matches(filter);
                        }

                        // A non-matching item is removed and the index stepped back, so the
                        // element that shifted into its slot is tested next.
                        if (!match) {
                            list.remove(i);
                            i -= 1;
                        }

                    }// for
                } // search

                // Separators are added after filtering, so letters whose contacts were all
                // filtered out get no header.
                insertIndexers();
            }
            // Observers are notified outside the lock, after mBuffer is complete.
            notifyDataSetChanged();

        }

        /**
         * Used only in all mode. It assumes mBuffer is sorted, so items with the same uppercased
         * first letter are adjacent. For [Anna, Bob] it yields [A, Anna, B, Bob]: "#" goes first,
         * then the A header is inserted and the "#" before it dropped. For [1st, Anna] it yields
         * [#, 1st, A, Anna].
         */
        private void insertIndexers() {
            // do decomposition of the indexing
            if (!mItIsFriends) {
                final ArrayList<AdapterRenderable> list = mBuffer;
                if (list.size() > 0) {
                    // The "#" header survives only when the first item does not start with a
                    // letter; otherwise the first letter header replaces it.
                    list.add(0, new LabelSeparatorPadd("#"));
                }
                char last_char = 0;
                for (int i = 0; i < list.size(); i++) {
                    final AdapterRenderable item = list.get(i);
                    final char c = Character.toUpperCase(item.firstCharOfName());

                    // Uppercasing puts "anna" and "Anna" under one header. Digits and symbols
                    // never open a section, so they stay under the preceding header.
                    if (Character.isLetter(c) && last_char != c) {
                        list.add(i, new LabelSeparatorPadd(String.valueOf(c)));

                        // drop a separator that directly precedes the new one
                        if (i > 0 && list.get(i - 1) instanceof LabelSeparatorPadd) {
                            // Dropping the earlier separator leaves no header with an empty
                            // section; i is moved back to point at the new one.
                            list.remove(i - 1);
                            i -= 1;
                        }
                        // This step plus the loop's increment skip the item just labelled, so it
                        // is not tested a second time against last_char.
                        i += 1;
                        last_char = c;
                    }

                } // indexing
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Each item decides for itself; both separator classes return false, so headers cannot be
         * clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPES_COUNT;
        }

        /**
         * Uses the item's own type, so separators and contacts get separate recycled views.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemViewType();
        }

        /**
         * Counts mBuffer, the filtered list with separators, not the raw build result.
         */
        @Override
        public int getCount() {
            return mBuffer.size();
        }

        @Override
        public AdapterRenderable getItem(int index) {
            return mBuffer.get(index);
        }

        /**
         * The id is just the position, so ids do not follow an item when the list is rebuilt.
         */
        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View cached_view, ViewGroup parent) {
            AdapterRenderable item = getItem(position);
            // Items inflate with the application context and receive this adapter as their last
            // argument.
            return item.getView(TalkApplication.INSTANCE, position, cached_view, parent, this);

        }

        @Override
        public void performSearch(String tag) {
            synchronized (mUiSafe) {
                mFilter = tag;
            }
            buildFinal();
        }

        @Override
        public boolean hasSections() {
            // Sections exist only in all mode, the mode in which insertIndexers() adds separator
            // rows.
            return !mItIsFriends;
        }

        @Override
        public View getSectionView(int position, View cached_view, ViewGroup parent) {
            return null;
        }

        @Override
        public boolean itIsSection(int index) {
            // A row is a section only when its item reports the separator view type.
            return getItem(index).getItemViewType() == VIEW_TYPE_LABEL_SEPARATOR;
        }

        @Override
        public void onSearchStart() {
        }

        @Override
        public void onSearchStop() {
            // Clearing the filter makes buildFinal() restore the full list, with its separators.
            performSearch(null);
        }

        @Override
        public String getSectionLabel(int index) {
            // Friends mode returns the item's first character as the label; all mode returns null.
            return !mItIsFriends ? null : String.valueOf(getItem(index).firstCharOfName());
        }

        @Override
        public int useCategoriesFromAdapter() {
            return 0;
        }

        @Override
        public int getCategoryTopOffset() {
            return 0;
        }


    } // base adapter



}// class
