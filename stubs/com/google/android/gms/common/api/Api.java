/*
 * Stand-in for Google Play services' Api: an API a GoogleApiClient is built with (Plus.API). A
 * client connects only when each of its APIs has an account signed in.
 */
package com.google.android.gms.common.api;

public abstract class Api {

	protected abstract boolean hasSignedInAccount();

	static boolean allSignedIn(Iterable<Api> apis) {
		for (Api api : apis)
			if (!api.hasSignedInAccount())
				return false;
		return true;
	}
}
