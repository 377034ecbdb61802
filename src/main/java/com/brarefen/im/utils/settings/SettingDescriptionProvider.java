/*
 * Base for turning the setting stored under an id into display text.
 */
package com.brarefen.im.utils.settings;

public abstract class SettingDescriptionProvider {
	protected String mSettingId;
	
	public SettingDescriptionProvider(String setting_id) {
		mSettingId = setting_id;
	}
	
	public abstract String getDescription();	
}
