/*
 * Stand-in for the Twitter SDK's TwitterApiClient, bound to a session. The account service answers
 * from the signed-in user (TwitterCore.setSignedInUser); the Twitter API itself is not reachable
 * from this host, so every call of a service from getService fails through its Callback.
 */
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TwitterApiClient {


	private final TwitterSession mSession;

	public TwitterApiClient(TwitterSession session) {
		mSession = session;
	}

	public AccountService getAccountService() {
		return new AccountService() {
			@Override
			public void verifyCredentials(Boolean includeEntities, Boolean skipStatus, final Callback<User> cb) {
				final User user = TwitterCore.getSignedInUser();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (user != null && mSession != null && user.id == mSession.getUserId())
							cb.success(new Result<User>(user));
						else
							cb.failure(new TwitterAuthException("Session is not authorized"));
					}
				});
			}
		};
	}

	protected <T> T getService(Class<T> service) {
		return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getDeclaringClass() == Object.class)
					return method.getName().equals("equals") ? proxy == args[0]
							: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : service.getName();
				final Callback<?> cb = args != null && args.length > 0 && args[args.length - 1] instanceof Callback
						? (Callback<?>) args[args.length - 1] : null;
				if (cb != null)
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							cb.failure(new TwitterException("Twitter API is not reachable from this host"));
						}
					});
				return null;
			}
		}));
	}
}
