/*
 * Declares no members, so it acts only as a marker type.
 */
package com.brarefen.im.utils.smileys;

public interface SmileysAbility
{
}
