package com.sun.javacard.impl;

import javacard.framework.Shareable;

import lorvozo.crypto.Cipher;

/**
 * Shareable interface for verifying DAP signatures of load file data blocks.
 */
public interface DAPVerifier extends Shareable {

	public boolean verifySignature(byte[] lfdb, byte[] signature_start,
			short signature_length);

	public Cipher uwarpCipheredLFDB();

	public byte getDapAlgorithm();

}
