/*
 * Hands out IDs by taking the next raw value from the Dasein sequencer and throwing
 * SPACE_EXHAUSTED for any raw value above MAX_VALUE. It then adds a prefix made from the vendor
 * prefix times 10^15 plus the environment prefix times 10^14.
 */
package com.velsanor.cms.dao;

import com.velsanor.cms.Simplicis;

import org.dasein.persist.DaseinSequencer;
import org.dasein.persist.PersistenceException;

public class GeneralSequencer extends DaseinSequencer {
	public static final long MAX_VALUE = 99999999999999L;
	
	private long prefix = -1L;
	private final String SPACE_EXHAUSTED = "You have exhausted the ID generaqtion space for " + getName() + ". " +
		"Because this space supports " + MAX_VALUE + " unique ID's, it is likely " +
		"you have reached this situation erroneously. If you have actually " +
		"exhausted the ID space, you can get around the problem by resetting " +
		"your ID's and changing the environment code. If you have managed to " +
		"exhaust all environment codes, you can apply to Velsanor for a " + 
		"new unique vendor ID.";
	
	public GeneralSequencer() { }
	
	@Override
	public synchronized long next() throws PersistenceException {
		long prochaine = super.next();
		
		if( prochaine > MAX_VALUE ) {
			throw new PersistenceException(SPACE_EXHAUSTED);
		}
		// The prefix is computed on first use and cached, and next is synchronized so this setup
		// runs once. Example: vendor 3, environment 2 and raw value 42 give 3200000000000042.
		if( prefix == -1L ) {
			Simplicis sim = Simplicis.getInstance();
			
			prefix = ((long)sim.getVendorPrefix()) * 1000000000000000L;
			prefix += ((long)sim.getEnvironment().getPrefix()) * 100000000000000L;
		}
		return (prefix + prochaine);
	}
}
