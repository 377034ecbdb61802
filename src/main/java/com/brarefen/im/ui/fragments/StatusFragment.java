/*
 * Shows a sectioned list for choosing presence: a row with the current status that opens the
 * status dialog, a row that turns the status text off, and eleven preset status texts, each with a
 * radio mark and an edit button. The inner adapter rebuilds its rows from StatusManager in fill(),
 * which runs when the adapter is built and again on each user status or status text signal. Row
 * clicks map list positions to status text ids by subtracting 4, and the edit buttons apply the
 * same mapping to the position stored in their tag.
 */
package com.brarefen.im.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.presence.StatusTextManager;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.dialogs.StatusDialog;
import com.brarefen.im.ui.dialogs.StatusTextDialog;
import com.brarefen.im.utils.FastResources;

import java.util.ArrayList;

public class StatusFragment extends TalkFragment {
    
    private ListView mStatusList;
    private StatusList mStatusAdapter;

    public static StatusFragment getInstance() {

        return new StatusFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both signals change what fill() shows, so either one leads to a rebuild.
        super.onCreate(savedInstanceState, new int[]{Signals.SIGNAL_USER_STATUS_CHANGED, Signals.SIGNAL_USER_STATUS_TEXT_CHANGED});
    }

    @Override
    protected void onSignal(int signal, Object... args) {

        switch (signal) {
            case Signals.SIGNAL_USER_STATUS_CHANGED:
            case Signals.SIGNAL_USER_STATUS_TEXT_CHANGED:
                // The adapter is null before onCreateView and after onDestroy, when there is no
                // list to refill.
                if (mStatusAdapter != null)
                    mStatusAdapter.fill();
                break;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Detaches the adapter and drops both references, so signals arriving later find a null
        // adapter and do nothing.
        mStatusList.setAdapter(null);

        mStatusAdapter = null;
        mStatusList = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.ft_status_fragment, null);

        mStatusList = (ListView) layout.findViewById(R.id.ft_status_list);
        mStatusAdapter = new StatusList(inflater.getContext());
        mStatusList.setAdapter(mStatusAdapter);

        mStatusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View child, int position, long id) {

                // Dispatches on the item id set in fill(): 0 is the current-status row, and every
                // other id falls through to the position-based mapping.
                switch((int)id) {

                    case 0: // current status
                        StatusDialog.show((TalkActivity)getActivity());
                        break;

                    default:
                        // Text rows start at position 4, so position 4 maps to text 0 and position
                        // 14 to text 10, while the disable row at position 3 maps to -1.
                        int status_text_id = (position - 4);
                        // Values below -1 come only from positions 0 and 2, the two headers, which
                        // the adapter also marks as disabled.
                        if (status_text_id < -1)
                            break;

                        StatusManager.setUserStatusText(status_text_id);
                        break;
                }

            }
        });

        return layout;
    }

    /**
     * Opens the edit dialog for one preset text, seeded with its current wording; the dialog is
     * added through a new fragment transaction that show() commits.
     */
    private void doEditStatusText(int status_text_id) {

        FragmentTransaction t = getFragmentManager().beginTransaction();

        StatusTextDialog.getInstance(
                StatusTextManager.getStatusText(status_text_id),
                status_text_id).show(t, null);
    }

    /**
     * Adapter over a flat list of separators and rows; it also implements SectionProvider so
     * SectionListView can ask which positions are section headers.
     */
    private class StatusList extends BaseAdapter implements SectionListView.SectionProvider {

        /**
         * Cleared and refilled in place by fill(); the list object itself is never replaced.
         */
        private final ArrayList<ListItem> mList = new ArrayList<ListItem>();
        private Context mContext;

        private StatusList(Context context) {

            mContext = context;
            fill();
        }

        /**
         * Always builds 15 items: header, current status (id 0), header, disable row (id 1), then
         * texts 0 to 10 with ids 2 to 12, so for the disable and text rows the id is the position
         * minus 2.
         */
        private void fill() {

            mList.clear();

            int user_status = StatusManager.getUserStatus();
            int user_status_text_id = StatusManager.getUserStatusTextId();

            mList.add(new ListItem(R.string.ft_status_fragment_current_status_separator));
            mList.add(new ListItem(Status.getStatusIcon(user_status), Status.toLocalizedString(user_status), 0));
            mList.add(new ListItem(R.string.ft_status_fragment_status_text_separator));
            // Checked when the user has no status text set.
            mList.add(new ListItem((!StatusManager.isUserHasStatusText()), R.string.ft_status_fragment_disable_status_text, 1));

            // One listener serves all text rows: the button's tag holds the row position and
            // subtracting 4 gives the text index, e.g. tag 7 edits text 3.
            View.OnClickListener edit_listener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    doEditStatusText(((Integer)view.getTag())-4);
                }
            };

            // A text row is checked when its index equals the user's selected status text id.
            mList.add(new ListItem((user_status_text_id == 0), StatusTextManager.getStatusText(0), 2, edit_listener));
            mList.add(new ListItem((user_status_text_id == 1), StatusTextManager.getStatusText(1), 3, edit_listener));
            mList.add(new ListItem((user_status_text_id == 2), StatusTextManager.getStatusText(2), 4, edit_listener));
            mList.add(new ListItem((user_status_text_id == 3), StatusTextManager.getStatusText(3), 5, edit_listener));
            mList.add(new ListItem((user_status_text_id == 4), StatusTextManager.getStatusText(4), 6, edit_listener));
            mList.add(new ListItem((user_status_text_id == 5), StatusTextManager.getStatusText(5), 7, edit_listener));
            mList.add(new ListItem((user_status_text_id == 6), StatusTextManager.getStatusText(6), 8, edit_listener));
            mList.add(new ListItem((user_status_text_id == 7), StatusTextManager.getStatusText(7), 9, edit_listener));
            mList.add(new ListItem((user_status_text_id == 8), StatusTextManager.getStatusText(8), 10, edit_listener));
            mList.add(new ListItem((user_status_text_id == 9), StatusTextManager.getStatusText(9), 11, edit_listener));
            mList.add(new ListItem((user_status_text_id == 10), StatusTextManager.getStatusText(10), 12, edit_listener));

            // Makes the ListView redraw from the rebuilt list.
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {

            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            return !getItem(position).mItIsSeparator;
        }

        @Override
        public int getCount() {

            return mList.size();
        }

        @Override
        public ListItem getItem(int pos) {

            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {

            // Separators return -1, which onItemClick sends to the default branch and its position
            // guard.
            return getItem(pos).mId;
        }

        /**
         * Two view types keep separator and row layouts from being recycled into each other, which
         * getView relies on when it inflates only for a null view.
         */
        @Override
        public int getViewTypeCount() {

            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            return getItem(position).mItIsSeparator ? 1 : 0;
        }

        @Override
        public boolean hasSections() {

            return true;
        }

        @Override
        public boolean itIsSection(int index) {

            return getItem(index).mItIsSeparator;
        }

        /**
         * This and the following SectionProvider methods return fixed values: no label, zero for
         * the category setting and offset, and no custom section view.
         */
        @Override
        public String getSectionLabel(int index) {

            return null;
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
         * Both layouts must contain ft_name_label, since the name is set for every item; the other
         * views are looked up for all items but touched only for non-separator rows.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ListItem item = getItem(position);
            if(view == null)
                view = View.inflate(
                        mContext, (item.mItIsSeparator)? R.layout.ft_holo_labeled_list_separator_padd : R.layout.ft_status_item_layout, null);

            RadioButton check = (RadioButton)view.findViewById(R.id.ft_check);

            ImageView status_icon = (ImageView)view.findViewById(R.id.ft_status_icon);

            TextView name = (TextView)view.findViewById(R.id.ft_name_label);
            ImageButton edit_btn = (ImageButton)view.findViewById(R.id.ft_status_item_edit_btn);
            View edit_layout = view.findViewById(R.id.ft_status_item_edit_layout);

            name.setText(item.mName);

            // Every attribute is set again for each row because views are recycled; passing a null
            // listener clears one left by a previous row.
            if (!item.mItIsSeparator) {

                // Only rows with an edit listener need the position tag; rows without one hide the
                // edit area, so a stale tag is never read.
                if (item.mClickListener != null)
                    edit_btn.setTag(position);

                edit_layout.setVisibility(item.mClickListener != null ? View.VISIBLE : View.GONE);

                // The current-status row shows its icon and no radio; every other row shows a
                // radio and no icon.
                check.setVisibility(item.mStatusIcon == null ? View.VISIBLE : View.GONE);
                status_icon.setVisibility(item.mStatusIcon == null ? View.GONE : View.VISIBLE);

                edit_btn.setOnClickListener(item.mClickListener);

                check.setChecked(item.mChecked);
                status_icon.setImageDrawable(item.mStatusIcon);
            }

            return view;
        }

        private class ListItem {

            private String mName;
            private boolean mItIsSeparator;
            private int mId;
            private Drawable mStatusIcon;
            private boolean mChecked;
            private View.OnClickListener mClickListener;

            /**
             * Separator item: the label is upper-cased and the id is -1.
             */
            private ListItem(int translate_res_id) {

                mName = FastResources.getText(translate_res_id).toString();
                mItIsSeparator = true;
                mId = -1;

                mName = mName.toUpperCase();
            }

            /**
             * Row for the current status, drawn with its icon, unchecked and with no edit
             * listener.
             */
            private ListItem(Drawable status_icon, String name, int id) {

                mStatusIcon = status_icon;
                mName = name;
                mId = id;
            }

            private ListItem(boolean checked, int translate_res_id, int id) {

                mChecked = checked;
                mName = FastResources.getText(translate_res_id).toString();
                mId = id;
            }

            private ListItem(boolean checked, int translate_res_id, int id, View.OnClickListener click_listener) {

                mChecked = checked;
                mName = FastResources.getText(translate_res_id).toString();
                mClickListener = click_listener;
                mId = id;
            }

            private ListItem(boolean checked, String name, int id, View.OnClickListener click_listener) {

                mChecked = checked;
                mName = name;
                mClickListener = click_listener;
                mId = id;
            }
        }
    }
}
