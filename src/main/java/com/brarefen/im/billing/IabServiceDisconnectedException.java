/*
 * A checked exception whose text reports that the in-app billing service disconnected.
 */
package com.brarefen.im.billing;

public class IabServiceDisconnectedException extends Exception {
    /**
     * The message is fixed, so every instance prints the same text whatever caused it.
     */
    public String toString() { return "In-app Billing service disconnected."; };
}
