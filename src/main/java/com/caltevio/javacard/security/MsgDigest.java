/*
 * Extends MessageDigest with a total-length getter and a length accumulator.
 */
package com.caltevio.javacard.security;

import javacard.security.MessageDigest;

public abstract class MsgDigest extends MessageDigest{
	public abstract short getTotalLen();
	protected abstract void addLen(short inLength) ;
}
