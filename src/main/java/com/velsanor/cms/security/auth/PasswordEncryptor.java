/*
 * Turns a clear-text password into a Base64 string of its UTF-8 SHA digest, wrapping any failure
 * in EncryptionException.
 */
package com.velsanor.cms.security.auth;

import java.security.MessageDigest;


public class PasswordEncryptor {
	static public char[] encrypt(char[] clear) throws EncryptionException {
		MessageDigest md = null;

		try {
			String tmp = new String(clear);
			
			md = MessageDigest.getInstance("SHA");
			md.update(tmp.getBytes("UTF-8"));
			return (java.util.Base64.getEncoder().encodeToString(md.digest()).toCharArray());
		} catch (Exception e) {
			throw new EncryptionException(e);
		}	
	}
}
