/*
 * Reads the comma separated file named by the first argument, one person per line as last name,
 * first name and optional email. It prints each row tab separated with a chosen user id and the
 * string of Token.getInstance(). Ids are tried from name patterns first, then from the email, then
 * from the name patterns with a number suffix starting at 2. Every chosen id goes into the static
 * map, so later rows skip it.
 */
package com.velsanor.cms.cmd;

import com.velsanor.cms.security.auth.Token;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class PasswordGenerator {
    private static HashMap<String,Object> uids = new HashMap<String,Object>();
    
    public static void main(String [] args) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[0])));
        String line;
        
        // i starts at 2 and counts every line read, blank ones included.
        for( int i=2; (line=reader.readLine()) != null; i++ ) {
            // A blank line names no one.
            if( line.trim().length() < 1 ) {
                continue;
            }
            // split drops trailing empty fields, so "Lee," yields one part and is treated as
            // having no first name.
            String [] parts = line.split(",");
            String uid = null;
            
            if( parts.length < 2 || parts[1].length() < 1 ) {
                uid = getUidByName(null, parts[0]);                
            }
            else uid = getUidByName(parts[1], parts[0]);
            
            if( uid == null && parts.length > 2 ) {
                uid = getUidByEmail(parts[2]);
            }
            // A row with no name and no usable email names no one.
            if( uid == null && parts[0].length() < 1 && (parts.length < 2 || parts[1].length() < 1) ) {
                continue;
            }
            // Tries suffixes 2, 3 and so on until some pattern is free: for "Lee,Ann" with alee,
            // annl, ann.lee, ann and lee all taken, suffix 2 gives alee2.
            for( int j=2; uid == null; ) {
                if( parts.length < 2 ) {                    
                    uid = getUidByName(null, parts[0], j);
                }
                else uid = getUidByName(parts[1], parts[0], j);
                j++;
            }
            uids.put(uid,i);
            System.out.println(parts[0] + "\t" + (parts.length > 1 ? parts[1] : "") + "\t" + (parts.length > 2 ? parts[2] : "") + "\t" + uid + "\t" + Token.getInstance().toString());
        }
    }
    
    /**
     * Uses the text before the @ when there is exactly one @, and otherwise the whole value,
     * lowercased; a result under 3 characters, or one already taken, gives null.
     */
    private static String getUidByEmail(String email) {
        String [] parts = email.split("@");
        String uid;
        
        if( parts != null && parts.length == 2 ) {
            uid = parts[0].toLowerCase();
        }
        else uid = email.toLowerCase();

        if( uid.length() < 3 ) {
            return null;
        }
        if( !uids.containsKey(uid) ) {
            return uid;
        }
        return null;
    }
    
    /**
     * Empty names count as absent, and names are lowercased with spaces turned into underscores;
     * first "Ann Marie" and last "Lee" try alee, ann_mariel, ann_marie.lee, ann_marie and lee in
     * that order, and the result is null if all are taken.
     */
    private static String getUidByName(String first, String last) {
        String uid;
        
        if( first != null && first.length() < 1 ) {
            first = null;
        }
        if( last != null && last.length() < 1 ) {
            last = null;
        }
        if( first != null ) {
            first = first.toLowerCase().replaceAll(" ", "_");
        }
        if( last != null ) {
            last = last.toLowerCase().replaceAll(" ", "_");
        }
        if( first != null && last != null ) {
            uid = (first.substring(0,1) + last).toLowerCase();
            if( !uids.containsKey(uid) ) {
                return uid;
            }
            uid = (first + last.substring(0,1));
            if( !uids.containsKey(uid) ) {
                return uid;
            }
            uid = (first + "." + last);
            if( !uids.containsKey(uid) ) {
                return uid;
            }
        }
        if( first != null ) {
            uid = first;
            if( !uids.containsKey(uid) ) {
                return uid;
            }
        }
        if( last != null ) {
            uid = last;
            if( !uids.containsKey(uid) ) {
                return uid;
            }
        }
        return null;
    }
    
    /**
     * Tries the same order with idx appended, so first "Ann", last "Lee" and idx 3 try alee3,
     * annl3, ann.lee3, ann3 and lee3.
     */
    private static String getUidByName(String first, String last, int idx) {
        String uid;
        
        if( first != null && first.length() < 1 ) {
            first = null;
        }
        if( last != null && last.length() < 1 ) {
            last = null;
        }
        if( first != null ) {
            first = first.toLowerCase().replaceAll(" ", "_");
        }
        if( last != null ) {
            last = last.toLowerCase().replaceAll(" ", "_");
        }
        if( first != null && last != null ) {
            uid = (first.substring(0,1) + last).toLowerCase() + idx;
            if( !uids.containsKey(uid) ) {
                return uid;
            }
            uid = (first + last.substring(0,1)).toLowerCase() + idx;
            if( !uids.containsKey(uid) ) {
                return uid;
            }
            uid = (first + "." + last).toLowerCase() + idx;
            if( !uids.containsKey(uid) ) {
                return uid;
            }
        }
        if( first != null ) {
            uid = first + idx;
            if( !uids.containsKey(uid) ) {
                return uid;
            }
        }
        if( last != null ) {
            uid = last + idx;
            if( !uids.containsKey(uid) ) {
                return uid;
            }
        }
        return null;
    }
}
