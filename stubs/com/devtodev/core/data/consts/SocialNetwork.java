/*
 * Stand-in for the devtodev analytics SDK's social network constants (the ones the app names).
 */
package com.devtodev.core.data.consts;

public enum SocialNetwork {
	Facebook, Twitter, GooglePlus, Vk
}
