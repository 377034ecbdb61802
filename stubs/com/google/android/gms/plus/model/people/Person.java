/*
 * Stand-in for Google Play services' Google+ Person: the signed-in user's name and profile image
 * (see Plus.setSignedInUser).
 */
package com.google.android.gms.plus.model.people;

public final class Person {

	public static final class Name {
		private final String mGivenName;
		private final String mFamilyName;

		public Name(String givenName, String familyName) {
			mGivenName = givenName;
			mFamilyName = familyName;
		}

		public String getGivenName() {
			return mGivenName;
		}

		public String getFamilyName() {
			return mFamilyName;
		}
	}

	public static final class Image {
		private final String mUrl;

		public Image(String url) {
			mUrl = url;
		}

		public String getUrl() {
			return mUrl;
		}
	}

	private final Name mName;
	private final Image mImage;

	public Person(Name name, Image image) {
		mName = name;
		mImage = image;
	}

	public Name getName() {
		return mName;
	}

	public Image getImage() {
		return mImage;
	}
}
