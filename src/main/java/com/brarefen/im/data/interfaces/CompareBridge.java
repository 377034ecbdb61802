/*
 * A comparable item that exposes the name string used for comparing.
 */
package com.brarefen.im.data.interfaces;

public interface CompareBridge extends Comparable<CompareBridge> {
	String getNameForCompare();
}
