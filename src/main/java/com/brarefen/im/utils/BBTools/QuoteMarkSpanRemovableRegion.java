/*
 * Declares no fields or methods, so an instance carries only its identity.
 */
package com.brarefen.im.utils.BBTools;

public class QuoteMarkSpanRemovableRegion {
}
