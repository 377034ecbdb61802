/*
 * Stand-in for Fabric's Kit: a component handed to Fabric.with (here only the Twitter kit).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
