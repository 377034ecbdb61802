/*
 * Shows a five-page swipeable introduction with dot indicators while login and the first contact
 * and chat history load, then swaps its progress view for a fading-in continue button once they
 * finish. launch stores a start time in settings, which checkForShowingContinue later reads to
 * report how many seconds passed before continue appeared, as a custom analytics event. A
 * self-reposting task advances the pager on a timer, and scroll-state changes reschedule it so a
 * drag pauses it. The signal ids passed to the base onCreate let app-state and splash-update
 * signals re-run the readiness check.
 */
package com.brarefen.im.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

public class SplashActivity extends TalkActivity {
	/**
	 * Delay in milliseconds between automatic page advances; the autoscroll task reposts itself
	 * with it, and an idle scroll state restarts the wait from zero.
	 */
	private static final long AUTOSCROLL_TIMEOUT = 8000;
	/**
	 * Latches once the continue button is revealed, so later signals don't repeat the reveal, the
	 * fade or the analytics event.
	 */
	private boolean mAnimationShowed;
	
	/**
	 * Starts the splash only when it is not already the topmost activity, so repeated calls don't
	 * stack copies; the timestamp stored here is the baseline for the seconds reported when
	 * continue appears.
	 */
	public static void launch(TalkActivity parent) {
		if (isDisplaying() == false) {
			Intent intent = new Intent(parent, SplashActivity.class);
			parent.startActivity(intent);
			SettingsManager.putLong("continue_timer_start", TimeUtils.currentUTC());
		}
	}
	
	/**
	 * Unlike launch, this always sends the intent and leaves the timer baseline unchanged;
	 * FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing instance in the task to the top instead of
	 * creating another.
	 */
	public static void bringToFront(TalkActivity parent) {
		Intent intent = new Intent(parent, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		parent.startActivity(intent);
	}
	
	/**
	 * Index of the shown page, 0 to 4, written both by the page listener and by the autoscroll
	 * task, so manual swipes and autoscroll share one position.
	 */
	private int mCurrentPage;
	// Advances to the next page, wrapping around after the last one
	private final MTTask mAutoscrollTask = new MTTask() {
		
		@Override
		public void execute() {
			mCurrentPage++;
			// Example: on page 4 the increment gives 5, which resets to 0, so the last page
			// scrolls back to the first.
			if (mCurrentPage > 4) {
				mCurrentPage = 0;
			}
			ViewPager pages = (ViewPager) findViewById(R.id.ft_splash_pages);
			pages.setCurrentItem(mCurrentPage, true);
			// Reposting keeps the cycle going until a drag or onDestroy removes the task.
			MT.post(this, AUTOSCROLL_TIMEOUT);
		}
	};
	
	@Override
	public void onCreate(Bundle instance_state) {
		// The array lists the signals delivered to onSignal; without them the continue check would
		// run only once, here.
		super.onCreate(instance_state, new int[] {Signals.SIGNAL_APP_STATE_CHANGED, Signals.SIGNAL_UPDATE_SPLASH_STATE});
		// When the inherited mLoadingInterrupted flag is set, no layout is inflated, so no view
		// lookups or autoscroll posts happen.
		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_splash_window);
			findViewById(R.id.ft_splash_continue_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MainActivity.mRunChatsCheck = true;
					finish();
					boolean is_vcard_name_present = ProfileDataManager.isVCardNamePresent();
					// The splash is recorded as displayed only when a vCard name is present;
					// otherwise that call is skipped.
					if (is_vcard_name_present) {
						FastResources.setSplashDisplayed();
					}
					if (LOG.isLogEnabled()) {
						LOG.DO("TalkApplication", "Splash displayed. VCard name present=" + is_vcard_name_present);
					}
					
					// Sent in every case after finish, whether or not the name was present.
					Signals.sendSignal(Signals.SIGNAL_PROFILE_STATUS_CHANGED);
				}
			});
			
			final ViewPager pages = (ViewPager) findViewById(R.id.ft_splash_pages);
			// Both dot drawables are loaded once and shared by all five indicators.
			final Drawable active_page = FastResources.getDrawable(R.drawable.ft_ic_splash_dot_active);
			final Drawable inactive_page = FastResources.getDrawable(R.drawable.ft_ic_splash_dot);
			final ImageView page_1_indicator = (ImageView) findViewById(R.id.ft_splash_dot_1);
			final ImageView page_2_indicator = (ImageView) findViewById(R.id.ft_splash_dot_2);
			final ImageView page_3_indicator = (ImageView) findViewById(R.id.ft_splash_dot_3);
			final ImageView page_4_indicator = (ImageView) findViewById(R.id.ft_splash_dot_4);
			final ImageView page_5_indicator = (ImageView) findViewById(R.id.ft_splash_dot_5);
			pages.setAdapter(new SplashAdapter());
			pages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int page) {
					mCurrentPage = page;
					// Every dot is reset first, then only the selected page's dot is set active;
					// an index outside 0 to 4 leaves all dots inactive.
					page_1_indicator.setImageDrawable(inactive_page);
					page_2_indicator.setImageDrawable(inactive_page);
					page_3_indicator.setImageDrawable(inactive_page);
					page_4_indicator.setImageDrawable(inactive_page);
					page_5_indicator.setImageDrawable(inactive_page);
					switch (mCurrentPage) {
						case 0:
							page_1_indicator.setImageDrawable(active_page);
							break;
						case 1:
							page_2_indicator.setImageDrawable(active_page);
							break;
						case 2:
							page_3_indicator.setImageDrawable(active_page);
							break;
						case 3:
							page_4_indicator.setImageDrawable(active_page);
							break;
						case 4:
							page_5_indicator.setImageDrawable(active_page);
							break;
						default:
							break;
					}
				}
				
				@Override
				public void onPageScrolled(int position, float position_offset, int position_offset_pixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					// Dragging cancels the pending advance; reaching idle, after a swipe or an
					// automatic scroll, removes and reposts it so the full wait restarts from the
					// last settle. The remove keeps one pending copy, since the task also reposts
					// itself. The settling state is ignored.
					switch (state) {
						case ViewPager.SCROLL_STATE_IDLE:
							MT.remove(mAutoscrollTask);
							MT.post(mAutoscrollTask, AUTOSCROLL_TIMEOUT);
							break;
						case ViewPager.SCROLL_STATE_DRAGGING:
							MT.remove(mAutoscrollTask);
							break;
					}
				}
			});
			
			// Checked once at creation in case login and history already finished before the
			// splash opened.
			checkForShowingContinue();
			MT.post(mAutoscrollTask, AUTOSCROLL_TIMEOUT);
		}
	}
	
	@Override
	public void onSignal(int signal, Object ... params) {
		super.onSignal(signal, params);
		switch (signal) {
			case Signals.SIGNAL_APP_STATE_CHANGED:
			case Signals.SIGNAL_UPDATE_SPLASH_STATE:
				checkForShowingContinue();
				break;
		}
	}

	/**
	 * Empty override: the back key is ignored, so the user cannot back out of the splash.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the task stops it from touching this activity's views after destroy.
		MT.remove(mAutoscrollTask);
		// The chat stack and roster signals, each with an extra 1000 argument, go out only when
		// isSavingState is false.
		if (isSavingState() == false) {
			Signals.sendSignal(Signals.SIGNAL_CHATS_STACK_CHANGED, 1000);
			Signals.sendSignal(Signals.SIGNAL_XMPP_ROSTER_UPDATED, 1000);
		}
	}
	
	private void checkForShowingContinue() {
		TalkApplication.AppState app_state = TalkApplication.getState();
		boolean contacts_initial_history_received = SettingsManager.getBooleanSetting("contacts_initial_history_received");
		boolean chats_initial_history_received = SettingsManager.getBooleanSetting("chats_initial_history_received");
		if (LOG.isLogEnabled()) {
			LOG.DO("SplashActivity", "Checking state: AppState=" + app_state.name() + 
					"   ProtoLogged=" + TalkProto.mProtoLoggedInCompletely + 
					"   ContactsHistory=" + contacts_initial_history_received +
					"   ChatsHistory=" + chats_initial_history_received);
		}
		// Continue is revealed only when the app is neither logging in nor in a failed startup
		// login, the protocol login completed, both initial history flags are stored as true, and
		// the reveal hasn't run yet.
		if (app_state != TalkApplication.AppState.LOGGING && 
				app_state != TalkApplication.AppState.STARTUP_LOGIN_FAILED && 
				TalkProto.mProtoLoggedInCompletely && 
				contacts_initial_history_received && 
				chats_initial_history_received && 
				!mAnimationShowed) {
			mAnimationShowed = true;
			findViewById(R.id.ft_splash_progress).setVisibility(View.GONE);
			findViewById(R.id.ft_splash_continue).setVisibility(View.VISIBLE);
			long time_now = TimeUtils.currentUTC();
			long continue_timer_start = SettingsManager.getLong("continue_timer_start");
			// The difference is divided by 1000 and truncated to int; for example a difference of
			// 12500 gives 12.
			int time_difference = (int) ((time_now - continue_timer_start) / 1000);
			CustomEventParams params = new CustomEventParams();
			params.putInteger("Seconds", time_difference);
			DevToDev.customEvent("Reg showed continue", params);
			
			// Fades the button from transparent to opaque over one second at a constant rate.
			AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
			aa.setDuration(1000);
			aa.setInterpolator(new LinearInterpolator());
			findViewById(R.id.ft_splash_continue_button).startAnimation(aa);
		}
	}
	
	/**
	 * Adds nothing to PagerTitleStrip beyond the two-argument constructor that XML inflation
	 * calls.
	 */
	public static class PagesIndicator extends PagerTitleStrip {
		public PagesIndicator(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}
	
	/**
	 * Supplies five pages, each inflated from its own layout on demand and removed when the pager
	 * destroys it; the inflated view is itself the key object, so isViewFromObject compares the
	 * two directly.
	 */
	private class SplashAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return 5;
	    }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
	    public Object instantiateItem(ViewGroup collection, int position) {
			View page = null;
			switch (position) {
				case 0:
					page = View.inflate(collection.getContext(), R.layout.ft_splash_page_1, null);
					collection.addView(page);
					break;
				case 1:
					page = View.inflate(collection.getContext(), R.layout.ft_splash_page_2, null);
					collection.addView(page);
					break;
				case 2:
					page = View.inflate(collection.getContext(), R.layout.ft_splash_page_3, null);
					collection.addView(page);
					break;
				case 3:
					page = View.inflate(collection.getContext(), R.layout.ft_splash_page_4, null);
					collection.addView(page);
					break;
				case 4:
					page = View.inflate(collection.getContext(), R.layout.ft_splash_page_5, null);
					collection.addView(page);
					break;
				default:
					break;
			}
			return page;
	    }

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
	        collection.removeView((View) view);
	    }

		@Override
		public CharSequence getPageTitle(int position) {
			// Empty titles keep any title strip blank.
			return "";
		}
	}
	
	/**
	 * True only when the topmost activity is a splash instance; launch relies on it to avoid
	 * duplicates.
	 */
	protected static boolean isDisplaying() {
		return TalkActivity.getTopmostActivity() instanceof SplashActivity;
	}

}
