/*
 * Lets an object record and report whether it was delivered.
 */
package com.brarefen.im.data.interfaces;

public interface DeliverSupport {
	void setDelivered(boolean value);
	boolean isDelivered();
}
