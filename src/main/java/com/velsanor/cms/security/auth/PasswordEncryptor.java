package com.velsanor.cms.security.auth;

import java.security.MessageDigest;

import sun.misc.BASE64Encoder;

public class PasswordEncryptor {
	static public char[] encrypt(char[] clear) throws EncryptionException {
		MessageDigest md = null;

		try {
			String tmp = new String(clear);
			
			md = MessageDigest.getInstance("SHA");
			md.update(tmp.getBytes("UTF-8"));
			return (new BASE64Encoder().encode(md.digest()).toCharArray());
		} catch (Exception e) {
			throw new EncryptionException(e);
		}	
	}
}
