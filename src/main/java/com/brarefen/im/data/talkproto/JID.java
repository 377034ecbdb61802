/*
 * Holds a chat address with its resource part removed, and offers static helpers that split full
 * IDs of the form name@server/resource. A null input gives the text "null" from most helpers and
 * from the constructor (the resource helper gives ""). Equality and hashing use only the stripped
 * address.
 */
package com.brarefen.im.data.talkproto;

import com.brarefen.im.utils.StringUtils;

public class JID
{
	private String mJID;

	public JID(String fullID)
	{
		mJID = getJIDFromFullID(fullID);
	}

	@Override
	public synchronized JID clone()
	{
		return new JID(this.mJID);
	}

	public final String getJID()
	{
		return mJID;
	}

	public final static String getNameFromFullID(String ID)
	{
		if (ID == null)
		{
			return "null";
		}
		return StringUtils.split(ID, "@")[0];
	}

	public final static String getServerFromFullID(String ID)
	{
		String result;
		if (ID == null)
		{
			result = "null";
		}
		else
		{
			int idx = ID.indexOf("@");
			if (idx >= 0)
			{
				// Everything after the first "@" is kept, resource included: "a@s/r" gives "s/r",
				// and with no "@" the whole ID is returned.
				result = ID.substring(idx + 1, ID.length());
			}
			else
			{
				result = ID;
			}
		}
		return result;
	}

	public final static String getJIDFromFullID(String ID)
	{
		if (ID == null)
		{
			return "null";
		}
		return StringUtils.split(ID, "/")[0];
	}

	public final static String getResourceFromFullID(String ID)
	{
		String result;
		if (ID == null)
		{
			result = "";
		}
		else
		{
			int idx = ID.indexOf("/");
			if (idx < 0)
			{
				result = "";
			}
			else
			{
				// For "a@s/r" the result is "r"; an ID with no "/" has an empty resource.
				result = ID.substring(idx + 1, ID.length());
			}
		}
		return result;
	}

	public final static String concat(String id, String resource)
	{
		// Reverses the split: the "/" and resource are added only when isZeroLength rejects the
		// resource, otherwise the id comes back unchanged.
		if (!StringUtils.isZeroLength(resource))
		{
			return id + "/" + resource;
		}
		return id;
	}

	public final static boolean itIsServer(String id)
	{
		// Throws NullPointerException on null, unlike the other helpers.
		return !id.contains("@");
	}

	@Override
	public boolean equals(Object another)
	{
		boolean equals;
		if (another instanceof JID)
		{
			equals = this.mJID.equals(((JID) another).mJID);

		}
		else if (another instanceof String)
		{
			String s_another = (String) another;
			int slash_index = s_another.indexOf('/');
			// Only the part before the first "/" is compared, so "a@s/phone" matches a JID built
			// from "a@s"; with a slash at index 0 or no slash, the whole string is compared.
			if (slash_index > 0)
			{
				equals = StringUtils.lightCompareIgnoreCase(this.mJID, s_another, 0, slash_index);
			}
			else
			{
				equals = StringUtils.lightCompareIgnoreCase(this.mJID, s_another, 0, s_another.length());
			}
		}
		else
		{
			equals = false;
		}

		return equals;
	}

	@Override
	public int hashCode()
	{
		return mJID.hashCode();
	}

	private static final String CONFERENCE = "@conference.im-service.example";

	public static boolean itIsConference(String jid)
	{
		return StringUtils.isEmpty(jid) ? false : jid.contains(CONFERENCE);
	}

}
