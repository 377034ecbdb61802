/*
 * Stand-in for the devtodev analytics SDK's session end kinds (the one the app reports).
 */
package com.devtodev.core.data.consts;

public enum EndSessionEvent {
	Closed
}
