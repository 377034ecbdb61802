/*
 * Enables or disables an app component by class through PackageManager. The change runs as an MT
 * task and passes DONT_KILL_APP so the app process keeps running.
 */
package com.brarefen.im.utils;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

public class ComponentSwitcher {

 	/**
 	 * synchronized covers only the posting. The setting itself runs later inside the MT task, so
 	 * the method returns before the component's state has changed.
 	 */
 	public static synchronized void enableComponent(final Class<?> clazz) { 		
		MT.post(new MTTask() {			
			@Override
			public void execute() {
				ComponentName component = new ComponentName(TalkApplication.INSTANCE, clazz);
				TalkApplication.INSTANCE.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		});
	}
	
	public static synchronized void disableComponent(final Class<?> clazz) {
		MT.post(new MTTask() {
			@Override
			public void execute() {
				ComponentName component = new ComponentName(TalkApplication.INSTANCE, clazz);
				TalkApplication.INSTANCE.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		});

	}
}
