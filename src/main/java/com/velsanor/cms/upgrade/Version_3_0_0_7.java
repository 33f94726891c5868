package com.velsanor.cms.upgrade;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The 3.0.0.7 step of the version chain. It changed no table, so it only links 3.0.0.8 back to
 * 3.0.0.5.
 */
public class Version_3_0_0_7 extends Upgrade {

	Upgrade previous = null;

	@Override
	public int getMajorVersion() {
		return 3;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public int getSubminorVersion() {
		return 0;
	}

	@Override
	public int getBuildVersion() {
		return 7;
	}

	@Override
	public Collection<String> getReleaseNotes() {
		ArrayList<String> notes = new ArrayList<String>();

		notes.add("No database change");
		return notes;
	}

	@Override
	public String getUI() {
		return "/simplicis-cms.zip";
	}

	@Override
	public Upgrade getPreviousUpgrade() {
		if (previous == null) {
			previous = new Version_3_0_0_5();
		}
		return previous;
	}

	@Override
	public void upgrade() throws Exception {
		// no schema change in this step
	}
}
