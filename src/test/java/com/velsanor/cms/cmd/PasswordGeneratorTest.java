/*
 * Runs the generator's main on a temporary file of people, captures what it prints and checks each
 * printed row: last name, first name, email, the chosen user id and a token, separated by tabs.
 */
package com.velsanor.cms.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The command line tool that turns a list of people (last,first,email) into user ids and tokens.
 */
public class PasswordGeneratorTest {
    @Test
    public void eachPersonGetsAFreeUidAndAToken() throws Exception {
        File csv = File.createTempFile("people", ".csv");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;

        // six Ann Lees, then one with a free email name, one without first name
        Files.writeString(csv.toPath(), "Lee,Ann,ann@example.com\nLee,Ann\nLee,Ann\nLee,Ann\nLee,Ann\nLee,Ann,zed@example.com\nLee,Ann,al@example.com\nVan Dyke\n");
        // Output goes to a buffer, and the finally restores the real stdout even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            PasswordGenerator.main(new String[] { csv.getPath() });
        }
        finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString("UTF-8").split("\n");
        // The expected user ids in input order, one for each printed line.
        String[] uids = { "alee", "annl", "ann.lee", "ann", "lee", "zed", "alee2", "van_dyke" };
        Set<String> tokens = new HashSet<String>();

        assertEquals(uids.length, lines.length);
        for( int i=0; i<lines.length; i++ ) {
            String[] cols = lines[i].split("\t");

            assertEquals(lines[i], uids[i], cols[3]);
            // A token is 32 lowercase hex digits, and add returns false on a repeat, so each token
            // must be new.
            assertTrue(lines[i], cols[4].matches("[0-9a-f]{32}") && tokens.add(cols[4]));
        }
        assertEquals("Lee\tAnn\tzed@example.com\tzed", lines[5].substring(0, lines[5].lastIndexOf('\t')));
    }
}
