/*
 * Mutable box for one value with synchronized get and set, though mObject itself is also public.
 */
package com.brarefen.im.utils;

public class ObjectHolder<T> {

	public T mObject;
	
	public ObjectHolder() {
		
	}
	
	public ObjectHolder(T object) {
		mObject = object;
	}
	
	public synchronized void set(T object) {
		mObject = object;
	}
	
	public synchronized T get() {
		return mObject;
	}
}
