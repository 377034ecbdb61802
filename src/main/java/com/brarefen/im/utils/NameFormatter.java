/*
 * Builds contact names for sorting and display from two integer settings read through
 * SettingsManager: a sort mode and a display mode. The static block registers a change listener
 * and then loads both modes. The listener reloads them and sends a signal when either key changes,
 * so later calls use the new modes. Sort keys join name and family in sort order, while display
 * text puts them in display order, and the Spannable variants bold whichever part is the sort key.
 * The overloads taking an id first look up the name parts through NameTool.
 */
package com.brarefen.im.utils;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.settings.SettingsManager;

public class NameFormatter {

    private static final int SORT_MODE_NAME = 0;
    private static final int SORT_MODE_FAMILY = 1;

    private static final int DISPLAY_MODE_NAME = 0;
    private static final int DISPLAY_MODE_FAMILY = 1;

    /**
     * Defaults used only until the static block loads the settings. Any sort value other than 1
     * sorts by name.
     */
    private static int mSortMode = SORT_MODE_NAME;
    private static int mDisplayMode = DISPLAY_MODE_NAME;

    /**
     * Held in a static field, so the listener object stays reachable for as long as the class is
     * loaded.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the sorting and naming keys trigger a reload and signal 36 (clear() reports a
            // null key).
            if(FastResources.getString(R.string.ft_contacts_sorting_int).equals(key) || FastResources.getString(R.string.ft_contacts_naming_int).equals(key)    ) {
                updateFromSettings();
                Signals.sendSignal(Signals.SIGNAL_CONTACTS_DISPLAY_MODE_CHANGED);
            }
        }
    };

    static {
        // The listener is registered before the first load, so a change made between the two steps
        // still triggers a reload.
        SettingsManager.registerListener(mSettingsListener);
        updateFromSettings();
    }

    /**
     * Re-reads both modes without sending the signal that the listener sends.
     */
    public static void reset() {
        updateFromSettings();
    }

    private static void updateFromSettings() {
        // The settings hold the modes as strings, and parseInt throws if either is not a decimal
        // integer.
        mSortMode = Integer.parseInt(SettingsManager.getStringSetting(R.string.ft_contacts_sorting_int));
        mDisplayMode = Integer.parseInt(SettingsManager.getStringSetting(R.string.ft_contacts_naming_int));
    }

    /*** FOR SORTING */

    public static String getForSort(String id) {
        String[] vals = NameTool.getFullNameForChatAbility(id);
        return getForSort(vals[0], vals[1]);
    }

    /**
     * No separator is added: name "Ann" and family "Lee" give "AnnLee" when sorting by name and
     * "LeeAnn" when sorting by family.
     */
    public static String getForSort(String name, String family) {
        String result;
        switch(mSortMode) {
            default:
            case SORT_MODE_NAME:
                result = name + family;
                break;
            case SORT_MODE_FAMILY:
                result = family + name;
                break;
        }

        return result;
    }

    /*** FOR DISPLAY */

    public static CharSequence getForDisplay(String id) {
        String[] vals = NameTool.getFullNameForChatAbility(id);
        return getForDisplay(vals[0], vals[1]);
    }

    public static CharSequence getForDisplaySecure(String id) {
        String[] vals = NameTool.getFullNameForChatAbility(id, true);
        // Passes true to the lookup and shows the empty-name resource when it returns null. The
        // other id overloads do not check for null.
        return (vals == null) ? FastResources.getText(R.string.ft_empty_name) : getForDisplay(vals[0], vals[1]);
    }

    public static CharSequence getForDisplay(String name, String family) {
        CharSequence result;
        // With no family, the whole name is bold whatever the modes are.
        if(StringUtils.isEmpty(family)) {
            SpannableStringBuilder s = new SpannableStringBuilder(name);
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            result = s;
        } else {
            SpannableStringBuilder s = new SpannableStringBuilder();
            int span_index = 0;
            // The bold span always covers the part used as the sort key. For example, "Ann" and
            // "Lee" with name display and family sort give "Ann Lee", bold from 4 to 7.
            switch(mDisplayMode) {
                case DISPLAY_MODE_NAME:
                    switch(mSortMode) {
                        case NameFormatter.SORT_MODE_FAMILY:
                            s.append(name).append(' ').append(family);
                            span_index = name.length() + 1;
                            s.setSpan(new StyleSpan(Typeface.BOLD), span_index, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        case NameFormatter.SORT_MODE_NAME:
                        default:
                            s.append(name).append(' ').append(family);
                            s.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                    }
                    break;
                case DISPLAY_MODE_FAMILY:
                    switch(mSortMode) {
                        case NameFormatter.SORT_MODE_FAMILY:
                            s.append(family).append(' ').append(name);
                            s.setSpan(new StyleSpan(Typeface.BOLD), 0, family.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        case NameFormatter.SORT_MODE_NAME:
                        default:
                            s.append(family).append(' ').append(name);
                            // With family display and name sort, "Lee Ann" is bolded from
                            // family.length() + 1, that is 4 to 7, which covers "Ann".
                            s.setSpan(new StyleSpan(Typeface.BOLD), family.length() + 1, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                    }
                    break;
                default:
                    break;
            }

            result = s;
        }

        return result;
    }

    public static String getForDisplayString(String id) {
        String[] vals = NameTool.getFullNameForChatAbility(id);
        return getForDisplayString(vals[0], vals[1]);
    }

    public static String getForDisplayString(String[] vals) {
        return getForDisplayString(vals[0], vals[1]);
    }

    /**
     * Plain-text variant with no spans. An empty family returns name unchanged, so no trailing
     * space is added.
     */
    public static String getForDisplayString(String name, String family) {
        if(!StringUtils.isEmpty(family)) {
            StringBuilder s = new StringBuilder();
            switch(mDisplayMode) {
                case DISPLAY_MODE_NAME:
                    s.append(name).append(' ').append(family);
                    break;
                case DISPLAY_MODE_FAMILY:
                    s.append(family).append(' ').append(name);
                    break;
                default:
                    break;
            }

            name = s.toString();
        }

        return name;
    }

    /**
     * Orders the parts like getForDisplayString(name, family) but takes the array form. It returns
     * vals[0] when the family is empty.
     */
    public static String getForDisplay(String[] vals) {
        String result;
        if(StringUtils.isEmpty(vals[1])) {
            result = vals[0];
        } else {
            StringBuilder s = new StringBuilder();
            switch(mDisplayMode) {
                case DISPLAY_MODE_NAME:
                    s.append(vals[0]).append(' ').append(vals[1]);
                    break;
                case DISPLAY_MODE_FAMILY:
                    s.append(vals[1]).append(' ').append(vals[0]);
                    break;
                default:
                    break;
            }
            result = s.toString();
        }
        return result;
    }
}
