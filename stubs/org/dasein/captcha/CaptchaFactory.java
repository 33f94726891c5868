// Stand-in for org.dasein.captcha.CaptchaFactory from the unshipped dasein captcha library.
package org.dasein.captcha;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dasein.persist.PersistenceException;

/**
 * Issues simple arithmetic questions and checks the answers. Challenges are kept in memory, expire
 * after ten minutes and can be answered once.
 */
public class CaptchaFactory {
    static private final long           EXPIRY  = 10L * 60L * 1000L;
    static private final CaptchaFactory factory = new CaptchaFactory();

    static public CaptchaFactory getInstance() {
        return factory;
    }

    /**
     * A question handed to a visitor; the form sends back getTokenKey() as tokenKey.
     */
    static public class Challenge {
        private final String tokenKey;
        private final String question;

        Challenge(String tokenKey, String question) {
            this.tokenKey = tokenKey;
            this.question = question;
        }

        public String getQuestion() {
            return question;
        }

        public String getTokenKey() {
            return tokenKey;
        }
    }

    /** expected answer and expiry time, by token */
    private final Map<String,long[]> pending = new ConcurrentHashMap<String,long[]>();
    private final SecureRandom       random  = new SecureRandom();

    private CaptchaFactory() { }

    /**
     * Issues a new question of the form "What is a plus b?" with a and b from 1 to 10.
     */
    public Challenge create() {
        long now = System.currentTimeMillis();
        int a = random.nextInt(10) + 1;
        int b = random.nextInt(10) + 1;
        String token = UUID.randomUUID().toString();

        for( Iterator<long[]> it = pending.values().iterator(); it.hasNext(); ) {
            if( it.next()[1] < now ) {
                it.remove();
            }
        }
        pending.put(token, new long[] { a + b, now + EXPIRY });
        return new Challenge(token, "What is " + a + " plus " + b + "?");
    }

    /**
     * Checks an answer and uses up the challenge, whatever the outcome.
     * @return true only for the right number given under a token issued, unused and unexpired
     */
    public boolean validateResponse(String tokenKey, String answer) throws PersistenceException {
        if( tokenKey == null ) {
            return false;
        }
        long[] expected = pending.remove(tokenKey);

        if( expected == null || answer == null || expected[1] < System.currentTimeMillis() ) {
            return false;
        }
        try {
            return Long.parseLong(answer.trim()) == expected[0];
        }
        catch( NumberFormatException e ) {
            return false;
        }
    }
}
