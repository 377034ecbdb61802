/*
 * Shows the list of countries and returns the ISO code of the one the user taps. The caller passes
 * the current country's index so the list opens scrolled to it. Search text from the base class
 * filters the adapter.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brarefen.im.R;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.utils.cellular.CountryCodes;

public class SelectCountryActivity extends TalkActivity {

    public static final String EXTRA_CURRENT_COUNTRY_INDEX = "EXTRA_CURRENT_COUNTRY_INDEX";
    public static final String EXTRA_RESULT_COUNTRY_ISO_CODE = "EXTRA_RESULT_COUNTRY_ISO_CODE";

    /**
     * Fixed request code used by launch; callers match on it in onActivityResult.
     */
    public static final int REQUEST_CODE = 11;

    private CountryCodes.CodesAdapter mAdapter;

    public static void launch(Activity parent, int current_code_index) {
        Intent i = new Intent(parent, SelectCountryActivity.class);
        i.putExtra(EXTRA_CURRENT_COUNTRY_INDEX, current_code_index);
        parent.startActivityForResult(i, REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.ft_select_country_window);

        mAdapter = new CountryCodes.CodesAdapter(this);

        SectionListView list = (SectionListView) findViewById(R.id.ft_list);
        list.setAdapter(mAdapter);
        list.setScrollBarEnabled();

        int current_country_index = getIntent().getIntExtra(EXTRA_CURRENT_COUNTRY_INDEX, 0);
        // Index 0 is the default when the extra is absent, and it leaves the list at the top.
        if (current_country_index > 0) {
            list.setSelection(current_country_index);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter_view, View view, int i, long id) {
                CountryCodes.CountryCode code = mAdapter.getItem(i);

                Intent result = new Intent();
                // Only the ISO code is returned, under EXTRA_RESULT_COUNTRY_ISO_CODE, with
                // RESULT_OK.
                result.putExtra(EXTRA_RESULT_COUNTRY_ISO_CODE, code.mISO);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Search start and stop need no action here; only the search text is passed to the adapter.
     */
    @Override protected void onSearchStart() {}
    @Override protected void onSearchStop() {}
    @Override protected void onSearch(String text) { mAdapter.performSearch(text); }
}
