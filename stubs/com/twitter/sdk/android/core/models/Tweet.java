/*
 * Stand-in for the Twitter SDK's Tweet model (the app only names the type).
 */
package com.twitter.sdk.android.core.models;

public class Tweet {
}
