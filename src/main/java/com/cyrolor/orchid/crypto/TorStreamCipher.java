package com.cyrolor.orchid.crypto;

import com.cyrolor.orchid.TorException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES in counter mode (128 or 256 bit key by its length), a zero IV when none is given; the
 *  key stream continues across calls. */
public final class TorStreamCipher {

	public final Cipher cipher;

	public TorStreamCipher(byte[] key, byte[] iv) {
		try {
			cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv == null ? new byte[16] : iv));
		} catch(GeneralSecurityException e) {
			throw new TorException(e);
		}
	}

	/** Encrypts (or decrypts) in place. */
	public void encrypt(byte[] data, int offset, int length) {
		try {
			cipher.update(data, offset, length, data, offset);
		} catch(GeneralSecurityException e) {
			throw new TorException(e);
		}
	}
}
