package com.evvevia.android_ex.billing;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Nonces for the requests whose answer comes back as signed purchase data (RESTORE_TRANSACTIONS,
 * GET_PURCHASE_INFORMATION). A nonce is known from its request until its answer arrives.
 */
public class NonceGenerator
{
	private static final SecureRandom random = new SecureRandom();
	/**
	 * A nonce leaves only through removeNonce; one whose answer never arrives stays for the life
	 * of the process.
	 */
	private static HashSet knownNonces = new HashSet();

	public static synchronized long generateNonce()
	{
		long nonce = random.nextLong();
		knownNonces.add(Long.valueOf(nonce));
		return nonce;
	}

	public static synchronized void removeNonce(long nonce)
	{
		knownNonces.remove(Long.valueOf(nonce));
	}

	public static synchronized boolean isNonceKnown(long nonce)
	{
		return knownNonces.contains(Long.valueOf(nonce));
	}
}
