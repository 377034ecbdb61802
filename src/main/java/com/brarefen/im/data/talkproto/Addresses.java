/*
 * Supplies the server hosts and the full URLs of the chat API methods, reading each host from
 * SettingsManager at call time with a built-in default. Every method getter goes through
 * getNewApiAddress, so changing the "api_host" setting redirects all method URLs at their next
 * call. The files, maps, new and www hosts are separate settings, and no method URL here uses
 * them. The public root is the only value this class also writes, through setPublicRoot, and
 * getWwwHost derives its default from it.
 */
package com.brarefen.im.data.talkproto;

import com.brarefen.im.settings.SettingsManager;

/**
 * Every method URL is the API base (https:// + the API host + "/") with a relative path appended.
 * Each getter builds a new string on every call. The hosts are settings (host or host:port) with
 * the vendor hosts as defaults, so the app can be pointed at another server.
 */
public class Addresses
{

	public final static boolean CT = true;

	/**
	 * Settings key shared by getPublicRoot and setPublicRoot, so the value written is the value
	 * read back.
	 */
	private final static String PUBLIC_ROOT = "public_root_domain";

	// secured connections. The trailing "/" is required, because method paths are concatenated
	// with no separator.
	public static String getNewApiAddress()
	{
		return "https://" + getApiDevHost() + "/";
	}

	private static final String API_SERVER = "api.chatvendor.example";

	private static final String API_BASE_DOMAIN = "chatvendor.example";

	// main server for users
	public static String getApiDevHost()
	{
		// Passes API_SERVER as the default and reads the setting again on every URL build, so no
		// host is cached.
		return SettingsManager.getStringSetting("api_host", API_SERVER);
	}

	private static final String NEW_SERVER = "new.chatvendor.example";

	public static String getNewHost()
	{
		// A setting separate from the API host; none of the method URLs below are built from it.
		return SettingsManager.getStringSetting("new_host", NEW_SERVER);
	}

	// static map images, asked over plain HTTP
	private static final String MAPS_SERVER = "maps.googleapis.com";

	public static String getMapsHost()
	{
		// Returns just the host, with no scheme or slash added, unlike the API base.
		return SettingsManager.getStringSetting("maps_host", MAPS_SERVER);
	}

	// files server for users
	private static final String FILES_SERVER = "files.chatvendor.example";

	public static String getFilesDevHost()
	{
		// Like the maps host, this host is returned bare, without a scheme or a trailing slash.
		return SettingsManager.getStringSetting("files_host", FILES_SERVER);
	}
	
	public static String getPublicRoot()
	{
		// The default here is a literal rather than a constant; this value also feeds the default
		// of getWwwHost.
		return SettingsManager.getStringSetting(PUBLIC_ROOT, "imvendor.example");
	}
	
	/**
	 * The public web site: "www." and the public root, unless a setting names its host.
	 */
	public static String getWwwHost()
	{
		return SettingsManager.getStringSetting("www_host", "www." + getPublicRoot());
	}

	public static void setPublicRoot(String root)
	{
		// Nothing is cached, so getPublicRoot and getWwwHost see the new root at their next call.
		SettingsManager.putString(PUBLIC_ROOT, root);
	}

	private final static String METHOD_LOGOUT = "logOut";

	public static String getMethodLogout()
	{
		// The base is read again on every call, so a host change between two calls yields
		// different URLs.
		return getNewApiAddress().concat(METHOD_LOGOUT);
	}

	private static final String METHOD_LOGIN = "logIn";

	public static String getMethodLogin()
	{
		return getNewApiAddress().concat(METHOD_LOGIN);
	}

	private static final String METHOD_POLL_EVENTS = "pollEvents";

	public static String getMethodPollEvents()
	{
		return getNewApiAddress().concat(METHOD_POLL_EVENTS);
	}

	private static final String METHOD_OFFLINE_EVENTS = "offlineEvents";

	public static String getMethodOfflineEvents()
	{
		return getNewApiAddress().concat(METHOD_OFFLINE_EVENTS);
	}

	private static final String METHOD_GET_VCARDS = "getVcards";

	public static String getMethodGetVCards()
	{
		return getNewApiAddress().concat(METHOD_GET_VCARDS);
	}

	private static final String METHOD_CHANGE_NAME = "changeName";

	public static String getMethodChangeName()
	{
		return getNewApiAddress().concat(METHOD_CHANGE_NAME);
	}

	private static final String METHOD_EXECUTE = "execute";

	public static String getMethodExecute()
	{
		return getNewApiAddress().concat(METHOD_EXECUTE);
	}

	private static final String METHOD_GET_HISTORY = "message/history";

	public static String getMethodGetHistory()
	{
		return getNewApiAddress().concat(METHOD_GET_HISTORY);
	}

	private static final String METHOD_CHANGE_STATUS = "changeStatus";

	public static String getMethodChangeStatus()
	{
		return getNewApiAddress().concat(METHOD_CHANGE_STATUS);
	}

	private static final String METHOD_SEND_MESSAGE = "message/send";

	public static String getMethodSendMessage()
	{
		return getNewApiAddress().concat(METHOD_SEND_MESSAGE);
	}

	private static final String METHOD_NOTIFY_DELIVERED = "message/notifyDelivered";

	public static String getMethodNotifyDelivered()
	{
		return getNewApiAddress().concat(METHOD_NOTIFY_DELIVERED);
	}

	private static final String METHOD_NOTIFY_READ = "message/notifyRead";

	public static String getMethodNotifyRead()
	{
		return getNewApiAddress().concat(METHOD_NOTIFY_READ);
	}

	private static final String METHOD_MESSAGE_REMOVE = "message/remove";

	public static String getMethodMessageRemove()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_REMOVE);
	}

	private static final String METHOD_MESSAGE_REMOVEGROUP = "message/removeGroup";

	public static String getMethodMessageRemoveGroup()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_REMOVEGROUP);
	}

	private static final String METHOD_PRIVACY_MANAGE = "privacy/manage";

	public static String getMethodPrivacyManage()
	{
		return getNewApiAddress().concat(METHOD_PRIVACY_MANAGE);
	}

	private static final String METHOD_MESSAGE_NOTIFY_TYPING = "message/notifyTyping";

	public static String getMethodMessageNotifyTyping()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_NOTIFY_TYPING);
	}

	/**
	 * The roster paths share a prefix, but each getter joins its full path to the base on its own.
	 */
	private static final String METHOD_MESSAGE_ROSTER_INVITE = "roster/invite";

	public static String getMethodRosterInvite()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_ROSTER_INVITE);
	}

	private static final String METHOD_MESSAGE_ROSTER_INVITE_AFF = "roster/inviteAffirmative";

	public static String getMethodRosterInviteAff()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_ROSTER_INVITE_AFF);
	}

	private static final String METHOD_MESSAGE_ROSTER_INVITE_NEG = "roster/inviteNegative";

	public static String getMethodRosterInviteNeg()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_ROSTER_INVITE_NEG);
	}

	private static final String METHOD_MESSAGE_ROSTER_CANCEL = "roster/cancel";

	public static String getMethodRosterCancel()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_ROSTER_CANCEL);
	}

	private static final String METHOD_MESSAGE_ROSTER_EDIT = "roster/edit";

	public static String getMethodRosterEdit()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_ROSTER_EDIT);
	}

	private static final String METHOD_MESSAGE_CHAT_CREATE = "chat/create";

	public static String getMethodChatCreate()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_CHAT_CREATE);
	}

	private static final String METHOD_MESSAGE_CHAT_MODIFY = "chat/modify";

	public static String getMethodChatModify()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_CHAT_MODIFY);
	}

	private static final String METHOD_MESSAGE_CHAT_EDIT = "chat/edit";

	public static String getMethodChatEdit()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_CHAT_EDIT);
	}

	/**
	 * Offline and online are two distinct paths rather than one path with a parameter, so each
	 * state change goes to its own URL.
	 */
	private static final String METHOD_MESSAGE_CHAT_OFFLINE = "chat/offline";

	public static String getMethodChatOffline()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_CHAT_OFFLINE);
	}

	private static final String METHOD_MESSAGE_CHAT_ONLINE = "chat/online";

	public static String getMethodChatOnline()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_CHAT_ONLINE);
	}

	/**
	 * Sits at the API root: the path has no "message/" segment, despite the constant's prefix.
	 */
	private static final String METHOD_MESSAGE_DEVICES_INFO = "devicesInfo";

	public static String getMethodDevicesInfo()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_DEVICES_INFO);
	}

	private static final String METHOD_MESSAGE_SET_TOKEN = "setToken";

	public static String getMethodSetToken()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_SET_TOKEN);
	}

	private static final String METHOD_MESSAGE_LISTENED = "message/listened";

	/**
	 * Adding a method means a path constant plus a getter that concatenates it onto
	 * getNewApiAddress().
	 */
	public static String getMethodMessageListened()
	{
		return getNewApiAddress().concat(METHOD_MESSAGE_LISTENED);
	}

}
