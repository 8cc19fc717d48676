package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import javax.crypto.IllegalBlockSizeException;

import org.junit.Test;

public class LoginScriptsTest {

    /** The login handler catches only the crypto exceptions: text that is no cipher text must raise one of them. */
    @Test
    public void decryptRefusesMissingOrNonBase64Text() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateKey key = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
        for (String text : new String[]{null, "Secret1 (typed, not encrypted)"}) {
            try {
                LoginScripts.decrypt(text, key);
                fail("decrypted " + text);
            } catch (IllegalBlockSizeException expected) {
                // the handler then compares the text as sent
            }
        }
    }

    /** The TLS key file is PEM; the same key as DER bytes is read too. */
    @Test
    public void privateKeyIsReadFromPemAndDer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] der = pair.getPrivate().getEncoded();
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END PRIVATE KEY-----\n";
        assertEquals(pair.getPrivate(), LoginScripts.parsePrivateKey(pem.getBytes("US-ASCII")));
        assertEquals(pair.getPrivate(), LoginScripts.parsePrivateKey(der));
    }
}
