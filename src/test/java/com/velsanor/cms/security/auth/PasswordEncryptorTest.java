package com.velsanor.cms.security.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PasswordEncryptorTest {
    /**
     * The installer seeds the admin with this credential for "password"; sign-in compares against it.
     */
    @Test
    public void encryptsAsTheSeededCredential() throws Exception {
        assertEquals("W6ph5Mm5Pz8GgiULbPgzG37mj9g=", new String(PasswordEncryptor.encrypt("password".toCharArray())));
    }
}
