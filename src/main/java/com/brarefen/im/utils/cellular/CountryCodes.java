/*
 * Holds the table of country ISO codes and dialing prefixes, loaded once from an asset when the
 * class initializes, and an adapter that lists it for picking and searching. Country names come
 * from a second, localized asset whose name is a string resource; getLocalizedCountries rereads it
 * on each call, and the adapter keeps its own copy. The adapter never changes the shared mCodes
 * list: it works on a copy that search replaces or filters, sorted by localized name.
 */
package com.brarefen.im.utils.cellular;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.interfaces.Searchable;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.media.MediaStoreUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryCodes {
    /**
     * Rows in asset order; mCodesMap maps each lowercased ISO to its numeric prefix for getPrefix.
     */
    private static final ArrayList<CountryCode> mCodes = new ArrayList<CountryCode>();
    private static final Map<String, Integer> mCodesMap = new HashMap<String, Integer>();

    static {
        BufferedReader reader = null;
        try {
            // Each line has the form "iso;code", so "RU;7" becomes iso "ru" with code 7; lines
            // starting with "//" are skipped.
            reader = new BufferedReader(new InputStreamReader(TalkApplication.INSTANCE.getAssets().open("CountryCodes/codes")));
            mCodes.clear();
            while (reader.ready()) {
                String line = reader.readLine();
                if (!line.startsWith("//")) {
                    String[] params = line.split(";");
                    CountryCode code = new CountryCode(params[0].toLowerCase(),
                                    Integer.parseInt(params[1]));
                    mCodesMap.put(code.mISO, code.mCode);
                    mCodes.add(code);
                }
            }
        } catch (Exception e) {
            // Any read or parse failure empties the list, so the adapter shows no rows, while map
            // entries added before the failure remain.
            mCodes.clear();
            e.printStackTrace();
        } finally {
            MediaStoreUtils.closeStream(reader);
        }
    }

    public static final String getActualCountryISO() {
        // Lowercased to match the keys of mCodesMap, so a default locale country of "US" becomes
        // "us".
        return Locale.getDefault().getCountry().toLowerCase();
    }

    public static final String getPrefix(String iso) {
        return "+"+String.valueOf(mCodesMap.get(iso));
    }

    /**
     * Returns localized country name insted of ISO
     */
    public static final String getLocalizedCountry(String iso) {
        // Rereads and parses the whole localized asset on every call and returns null for an ISO
        // that it does not list.
        return getLocalizedCountries().get(iso);
    }

    private static Map<String, String> getLocalizedCountries() {
        Map<String, String> result = new HashMap<String, String>();
        BufferedReader reader = null;
        try {
            // Lines have the form "iso;name"; empty and "//" lines are skipped, and the ISO is
            // lowercased to match the codes table.
            reader = new BufferedReader(new InputStreamReader(FastResources.getAssets().open(FastResources.getString(R.string.ft_actual_country_codes_asset_localized))));
            while (reader.ready()) {
                String line = reader.readLine();
                if (!StringUtils.isEmpty(line) && !line.startsWith("//")) {
                    String[] params = line.split(";");
                    result.put(params[0].toLowerCase(), params[1]);
                }
            }
        } catch (Exception e) {
            // A failure part way through the file yields an empty map rather than a partial one.
            result.clear();
            if (LOG.isLogEnabled()) {
                LOG.DO("CountryCodes", "Error while reading", e);
            }
        } finally {
            MediaStoreUtils.closeStream(reader);
        }
        return result;
    }

    public static class CountryCode {
        public final String mISO;
        public final int mCode;
        public final String mStringCode;
        public CountryCode(String iso, int code) {
            this.mISO = iso;
            this.mCode = code;
            // mStringCode is the text that search matches, so both "+4" and "4" find code 44.
            this.mStringCode = "+" + String.valueOf(code);
        }
    }

    /**
     * List of country codes for a picker, showing the prefix and localized name per row and
     * filtering them in place as the user types a search.
     */
    public static class CodesAdapter extends BaseAdapter implements Searchable, SectionListView.SectionProvider {

        private final Context mContext;
        private ArrayList<CountryCode> mLocalCodes;
        private Map<String, String> mLocalizedCountries;

        public CodesAdapter(Context context) {
            mContext = context;
            // Localized names must be loaded before sorting because the comparator reads them;
            // mComparator is a field initializer, so it already exists when this body runs.
            mLocalizedCountries = getLocalizedCountries();
            mLocalCodes = new ArrayList<CountryCode>(mCodes);
            Collections.sort(mLocalCodes, mComparator);
        }

        /**
         * Linear, case-insensitive scan that falls back to 0, the first row, when no ISO matches,
         * so a miss looks the same as a match at row 0.
         */
        public int indexForISO(String iso) {
            String s = iso.toLowerCase();
            int length = mLocalCodes.size();
            for (int i = 0; i<length; i++) {
                if (mLocalCodes.get(i).mISO.toLowerCase().equals(s)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Scans from the end, so when several countries share a prefix, such as code 7, the one
         * sorted last is returned; a missing or non-numeric code gives -1.
         */
        public int indexForCode(String code) {
            try {
                int code_val = Integer.parseInt(code);
                int length = mLocalCodes.size();
                for (int i = length-1; i>=0; i--) {
                    if (mLocalCodes.get(i).mCode == code_val) {
                        return i;
                    }
                }
            } catch (Throwable t) {
                //Ok
            }
            return -1;
        }

        @Override
        public int getCount() {
            return mLocalCodes.size();
        }

        @Override
        public CountryCode getItem(int index) {
            return mLocalCodes.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View cached_view, ViewGroup parent) {
            View view = cached_view;
            if (view==null) {
                view = View.inflate(mContext, R.layout.ft_country_code, null);
            }
            TextView code_label = (TextView) view.findViewById(R.id.ft_country_code);
            TextView name_label = (TextView) view.findViewById(R.id.ft_country_name);
            CountryCode code = getItem(position);
            String localized_country = mLocalizedCountries.get(getItem(position).mISO);
            code_label.setText("+" + code.mCode);
            name_label.setText(localized_country);
            return view;
        }

        /**
         * Orders rows by localized country name ignoring case, looking each ISO up in
         * mLocalizedCountries at compare time.
         */
        private Comparator<CountryCode> mComparator = new Comparator<CountryCode>() {

            @Override
            public int compare(CountryCode lhs, CountryCode rhs) {
                String localized_a = mLocalizedCountries.get(lhs.mISO);
                String localized_b = mLocalizedCountries.get(rhs.mISO);
                return localized_a.compareToIgnoreCase(localized_b);
            }
        };

        @Override
        public void onSearchStart() {
            // Search starts from an unsorted copy in asset order; sorting happens only once a tag
            // is applied or search stops.
            mLocalCodes = new ArrayList<CountryCode>(mCodes);
            notifyDataSetChanged();
        }

        @Override
        public void performSearch(String tag) {
            String s = tag.toLowerCase();
            // An empty tag restores the full list, sorted by name.
            if (StringUtils.isEmpty(s)) {
                mLocalCodes = new ArrayList<CountryCode>(mCodes);
                Collections.sort(mLocalCodes, mComparator);
                notifyDataSetChanged();
            } else {
                // Clearing in place touches only the adapter's copy; a row matches when its
                // "+code" text or lowercased name contains the tag, so "ger" matches "Germany".
                mLocalCodes.clear();
                for (CountryCode code: mCodes) {
                    String country_name = mLocalizedCountries.get(code.mISO).toLowerCase();
                    if (code.mStringCode.contains(s) || country_name.contains(s)) {
                        mLocalCodes.add(code);
                    }
                }
                Collections.sort(mLocalCodes, mComparator);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onSearchStop() {
            // Ending a search restores the full, sorted list.
            mLocalCodes = new ArrayList<CountryCode>(mCodes);
            Collections.sort(mLocalCodes, mComparator);
            notifyDataSetChanged();
        }

        @Override
        public boolean hasSections() {
            // Sections are off, so getSectionLabel, the first letter of the localized name, is the
            // only section data supplied.
            return false;
        }

        @Override
        public String getSectionLabel(int index) {
            return String.valueOf(mLocalizedCountries.get(getItem(index).mISO).charAt(0));
        }

        @Override
        public boolean itIsSection(int index) {
            return false;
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

    }
}
