/*
 * Stand-in for the Twitter SDK's account service: verifyCredentials answers with the signed-in
 * user of the session (see TwitterCore.setSignedInUser), or fails as unauthorized.
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.User;

public interface AccountService {

	void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> cb);
}
