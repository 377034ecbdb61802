/*
 * Base fragment that, when given signal codes, subscribes to Signals and forwards matching signals
 * to onSignal until it is destroyed. It tracks whether its state has been saved since the last
 * resume. It also keeps an indeterminate progress dialog whose wanted visibility is stored in the
 * Bundle, so the dialog comes back after recreation. Its keyboard and saving-state helpers cast
 * the host to TalkActivity, so the host must be one.
 */
package com.brarefen.im.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.brarefen.im.data.Signals;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.RootLayout;
import com.brarefen.im.ui.dialogs.IndProgressDialog;
import com.brarefen.im.utils.LOG;

public class TalkFragment extends Fragment {
    private int[] mRequiredSignals;
    private Signals.SignalCatcher mSignalCatcher;
    private boolean mIsSavingState;
    private boolean mIsDestroyed;

    /**
     * A catcher is registered only when codes were given; with null or empty codes, no catcher
     * exists.
     */
    private void processRequiredSignals() {
        if (mRequiredSignals != null && mRequiredSignals.length > 0) {
            mSignalCatcher = new Signals.SignalCatcher() {
                @Override
                public void onSignal(int code, Object... args) {
                    // Signals that arrive after onDestroy are dropped.
                    if (!mIsDestroyed)
                        TalkFragment.this.onSignal(code, args);
                }
            };
            Signals.addCatcher(mSignalCatcher, mRequiredSignals);
        }
    }

    /**
     * Subclasses that want signals call this instead of onCreate(Bundle), and the codes must be
     * set before processRequiredSignals runs. Its super.onCreate reaches Fragment's onCreate, not
     * the one-argument override, so registration happens only once.
     */
    public void onCreate(Bundle savedInstanceState, int[] required_signals) {
        mRequiredSignals = required_signals;
        super.onCreate(savedInstanceState);
        processRequiredSignals();
        if (savedInstanceState != null)
            mIndProgressVisible = savedInstanceState.getBoolean("ind_progress_visible");
    }

    /**
     * The plain form registers a catcher only if mRequiredSignals was set earlier; otherwise none
     * is registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processRequiredSignals();
        if (savedInstanceState != null)
            mIndProgressVisible = savedInstanceState.getBoolean("ind_progress_visible");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the catcher is removed, so a signal that still arrives is ignored.
        mIsDestroyed = true;
        Signals.removeCatcher(mSignalCatcher);
        mSignalCatcher = null;
        // Errors from dismissing the dialog are ignored, and the reference is cleared either way.
        if (mIndProgress != null) {
            try {
                mIndProgress.dismiss();
            } catch (Throwable t) {}
            mIndProgress = null;
        }
    }

    protected void onSignal(int code, Object... args) {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a restore, the wanted visibility is back from the Bundle but no dialog exists yet,
        // so one is created if needed.
        if (savedInstanceState != null)
            checkForIndProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ind_progress_visible", mIndProgressVisible);
        // Read through isFragmentSavingState. onResume sets it back to false.
        mIsSavingState = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsSavingState = false;
    }

    public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public View findViewFromRootById(int id) {
        return ((TalkActivity)getActivity()).findViewById(id);
    }

    public void setKeyboardListener(RootLayout.OnKeyboardShownListener listener) {
        ((TalkActivity)getActivity()).setKeyboardListener(listener);
    }

    public boolean isKeyboardShown() {
        return ((TalkActivity)getActivity()).isKeyboardShown();
    }

    public int getKeyboardHeight() {
        return ((TalkActivity)getActivity()).getKeyboardHeight();
    }

    public int getLastSavedKeyboardHeight(boolean limit_by_screen_height) {
        return ((TalkActivity)getActivity()).getLastSavedKeyboardHeight(limit_by_screen_height);
    }

    /**
     * Shortcut for TalkActivity.isSavingState()
     *
     * @return whether the host activity is saving its state.
     */
    public boolean isSavingState() {
        // Unlike isFragmentSavingState, this asks the host activity rather than reading this
        // fragment's flag.
        return ((TalkActivity)getActivity()).isSavingState();
    }

    public boolean isFragmentSavingState() {
        return mIsSavingState;
    }

    public boolean isFragmentDestroyed() {
        return mIsDestroyed;
    }

    private IndProgressDialog mIndProgress;
    private boolean mIndProgressVisible;

    /**
     * Show indeterminate progress dialog.
     */
    protected void showIndProgress() {
        // Repeated calls do nothing once the wanted state already matches.
        if (!mIndProgressVisible) {
            mIndProgressVisible = true;
            checkForIndProgressDialog();
        }
    }

    /**
     * Hide indeterminate progress dialog.
     */
    protected void hideIndProgress() {
        if (mIndProgressVisible) {
            mIndProgressVisible = false;
            checkForIndProgressDialog();
        }
    }

    /**
     * Create or remove indeterminate progress dialog depending on current indprogress state.
     */
    private void checkForIndProgressDialog() {
        // Acts only when the wanted and actual states differ. For example, wanted visible with no
        // dialog, or with one no longer showing, creates a new dialog; wanted hidden with a
        // showing dialog dismisses it. Any old dialog is dismissed before a new one is shown.
        if ((!mIndProgressVisible || (mIndProgress == null) || !mIndProgress.isShowing()) &&
                (mIndProgressVisible || ((mIndProgress != null) && mIndProgress.isShowing()))){
            if (mIndProgress != null) {
                try {
                    mIndProgress.dismiss();
                } catch (Throwable t) {}
            }
            if (mIndProgressVisible) {
                mIndProgress = new IndProgressDialog((TalkActivity)getActivity(), null);
                mIndProgress.show();
            }
        }
    }

    @Override
    public void finalize() {
        // Only logs the collected instance; nothing is released here.
        LOG.DO("TalkComponent", "Finalized " + this);
    }
}
