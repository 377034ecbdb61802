/*
 * Stand-in for Google Play services' Google+ entry point (sign-in is not rebuilt here). No account
 * is signed in on this host, so a GoogleApiClient built with Plus.API fails to connect. A test may
 * hand it a signed-in user through setSignedInUser; then the client connects and PeopleApi /
 * AccountApi answer from that user.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	public static final class People {
		private People() {
		}

		/** The signed-in user, or null while the client is not connected. */
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.isConnected() ? sPerson : null;
		}
	}

	public static final class Account {
		private Account() {
		}

		/** The signed-in account's name (its e-mail), or null while the client is not connected. */
		public String getAccountName(GoogleApiClient client) {
			return client.isConnected() ? sAccountName : null;
		}
	}

	public static final Api API = new Api() {
		@Override
		protected boolean hasSignedInAccount() {
			return sPerson != null;
		}
	};

	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	public static final People PeopleApi = new People();

	public static final Account AccountApi = new Account();

	private static volatile Person sPerson;
	private static volatile String sAccountName;

	private Plus() {
	}

	/** Signs a user in on this host; a null givenName signs out. */
	public static void setSignedInUser(String givenName, String familyName, String imageUrl, String accountName) {
		sAccountName = givenName != null ? accountName : null;
		sPerson = givenName != null ? new Person(new Person.Name(givenName, familyName), new Person.Image(imageUrl)) : null;
	}
}
