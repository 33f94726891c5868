/*
 * Classifies an HTTP User-Agent header into integer browser and operating-system codes plus
 * version strings. A static initializer loads extra bot regexes from a classpath resource.
 * privateBrowserCode tests fixed markers in priority order, then those regexes, then MSIE.
 * getInstance hands out shared instances from a size-bounded cache, and getBrowserCode keeps a
 * second bounded cache of string-to-code results. Each instance lazily computes and memoizes its
 * browser, OS and version fields under its own lock, so isBot, isUnix, toString and the other
 * predicates reuse the first computation.
 */
package com.velsanor.cms.client;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class UserAgent implements Serializable {

	private static final long serialVersionUID = 3689630315488426288L;

	// Upper bound on the number of user agent strings held in each cache
	private static final int MAX_CACHED_AGENTS = 10000;

	// Instances of this bean
	private static final HashMap<String,UserAgent> agents = boundedCache();
	/**
	 * Key is the bot regex and value its name, so two config lines with the same regex keep the
	 * last name; filled once at class load and afterwards only read.
	 */
	private static final HashMap<String,String> bots = new HashMap<String,String>();

	/**
	 * Code 0 is also the UNKNOWN operating-system value, and no code is -1 because the instance
	 * fields use -1 to mean not yet computed.
	 */
	public static final int UNKNOWN = 0;
	public static final int INTERNET_EXPLORER = 1;
	public static final int SAFARI = 2;
	public static final int NETSCAPE = 3;
	public static final int FIREFOX = 4;
	public static final int MOZILLA = 5;
	public static final int OPERA = 6;
	public static final int OMNI = 7;
	public static final int KONQUEROR = 8;
	public static final int LYNX = 9;
	public static final int YAHOO = 10;
	public static final int GOOGLE = 11;
	public static final int JEEVES = 12;
	public static final int BOT = 13;
	public static final int KHTML = 14;
	public static final int BLACKBERRY = 15;
	public static final int MSN = 16;

	public static final int WINDOWS = 1;
	public static final int MACINTOSH = 2;
	public static final int LINUX = 3;
	public static final int FREE_BSD = 4;
	public static final int SOLARIS = 5;
	public static final int UNIX = 6;
	public static final int BLACKBERRY_OS = 7;


	static {
		/**
		 * We start by building up a list of known bots
		 */
		try {
			// The leading slash makes the path absolute from the classpath root.
			InputStream is = UserAgent.class.getResourceAsStream("/cms/bots.cfg");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line;
			while((line = reader.readLine()) != null) {
				line = line.trim();
				if( line.length() < 1 || line.startsWith("#") ) continue;
				// Each usable line is name=regex split at the first '=', so the regex may itself
				// contain '='; for example "Foo=.*FooBot.*" stores key ".*FooBot.*" with name
				// "Foo".
				int idx = line.indexOf("=");
				if( idx == -1 ) continue;
				String bot = line.substring(0,idx);
				String regex = line.substring(idx + 1);
				bots.put(regex,bot);
			}
			}
		}
		catch(FileNotFoundException e) { e.printStackTrace(); }
		catch(IOException e) { e.printStackTrace(); }
	}


	/**
	 * Static method to get browser type from agent string
	 *
	 * @param   ua  user agent string
	 * @return	browser code
	 */
	public static int getBrowserCode(String ua) {
		// Lookup and store use separate lock sections, so two threads may both compute a missing
		// code; the result is deterministic, so the second put just stores the same value. A null
		// agent is a legal HashMap key and is cached like any other.
		Integer cached;
		synchronized(browserMap) {
			cached = browserMap.get(ua);
		}
		if( cached != null ) return cached;
		int result = privateBrowserCode(ua);
		synchronized(browserMap) {
			browserMap.put(ua, result);
		}
		return result;
	}


	/**
	 * With accessOrder true, every get moves its entry to the end, which is why even reads are
	 * synchronized; after each put the least recently used entry is dropped once size exceeds
	 * MAX_CACHED_AGENTS.
	 */
	private static <V> HashMap<String,V> boundedCache() {
		return new LinkedHashMap<String,V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String,V> eldest) {
				return size() > MAX_CACHED_AGENTS;
			}
		};
	}


	/**
	 * The first matching test wins, so order decides the code: a Chrome string containing both
	 * "KHTML" and "Safari/537.36" returns SAFARI because the Safari test runs first.
	 */
	private static int privateBrowserCode(String ua) {
		// All three empty forms give UNKNOWN, which isBot then reports as a bot.
		if( ua == null || ua.equals("") || ua.equals("-") ) return UNKNOWN;
		if( ua.matches(".*[Bb][Oo][Tt].*") || ua.matches(".*[Cc]rawler.*") || ua.matches(".*[Ss]pider.*") ) return BOT;
		if( ua.matches(".*msnbot.*") ) return MSN;
		if( ua.matches(".*Firefox.*") ) return FIREFOX;
		if( ua.matches(".*Safari.*") ) return SAFARI;
		if( ua.matches(".*Netscape.*") ) return NETSCAPE;
		if( ua.matches(".*Opera.*") ) return OPERA;
		if( ua.matches(".*Slurp.*") ) return YAHOO;
		if( ua.matches(".*Googlebot.*") || ua.matches(".*Mediapartners-Google.*") ) return GOOGLE;
		if( ua.matches(".*Ask Jeeves.*") ) return JEEVES;
		if( ua.matches(".*Konqueror.*") ) return KONQUEROR;
		if( ua.matches(".*KHTML.*") ) return KHTML;
		if( ua.matches(".*BlackBerry.*") ) return BLACKBERRY;
		// WebKit agents say "like Gecko", so they are kept out of MOZILLA here.
		if( ua.matches(".*Gecko.*") && ! ua.matches(".*like Gecko.*") ) return MOZILLA;
		// String.matches anchors both ends, so the "WebTrends" test only hits a string that is
		// exactly "WebTrends".
		if( ua.matches(".*Bot.*") || ua.matches(".*bot.*") || ua.matches(".*RPT-HTTPClient.*")
				|| ua.matches("WebTrends") || ua.matches(".*pider.*") || ua.matches(".*rawler.*")) return BOT;
		// Each configured regex must match the whole agent string and is compiled afresh on every
		// call.
		for( Map.Entry<String,String> bot : bots.entrySet() ) {
			if( ua.matches(bot.getKey()) ) return BOT;
		}
		// MSIE is tested last, so "MSIE 6.0; Windows NT 5.1; Opera 8.0" returns OPERA.
		if( ua.matches(".*MSIE.*") ) return INTERNET_EXPLORER;
		return UNKNOWN;
	}


	/**
	 * Codes without a pattern fall to default and yield an empty string. The leading greedy .*
	 * makes find capture after the last occurrence of the marker: P_MSIE on "compatible; MSIE 6.0;
	 * Windows NT 5.1" gives "6.0".
	 */
	public static String getBrowserVersionString(int bc,String ua) {
		Pattern p;
		switch(bc) {
			case INTERNET_EXPLORER:
				p = P_MSIE;
				break;
			case SAFARI:
				p = P_SAFARI;
				break;
			case NETSCAPE:
				p = P_NETSCAPE;
				break;
			case FIREFOX:
				p = P_FIREFOX;
				break;
			case OPERA:
				p = P_OPERA;
				break;
			case OMNI:
				p = P_OMNI;
				break;
			case KONQUEROR:
				p = P_KONQUEROR;
				break;
			case LYNX:
				p = P_LYNX;
				break;
			case GOOGLE:
				p = P_GOOGLE;
				break;
			case BLACKBERRY:
				p = P_BLACKBERRY;
				break;
			default:
				return "";
		}
		Matcher m = p.matcher(ua);
		if( ! m.find() ) return "";
		String v = m.group(1);
		return (v == null) ? "" : v;
	}


	/**
	 * Static method to create or obtain UserAgent for a given User-Agent string
	 *
	 * @param   req   The User-Agent string
	 * @return	UserAgent instance for this agent string
	 */
	public static UserAgent getInstance(String req) {
		// Check, create and put share one lock, so concurrent callers with the same string get the
		// same instance while it stays cached; after eviction a later call builds a new one.
		synchronized(agents) {
			if( agents.containsKey(req) ) return agents.get(req);
			UserAgent ua = new UserAgent(req);
			agents.put(req,ua);
			return ua;
		}
	}


	/**
	 * Static method to create or obtain UserAgent for a given HttpServletRequest
	 *
	 * @param   req Request being processed
	 * @return	UserAgent instance for this agent string
	 */
	public static UserAgent getInstance(HttpServletRequest req) {
		// A missing header yields null, which is cached under the null key, gets UNKNOWN and
		// counts as a bot.
		return getInstance(req.getHeader("User-Agent"));
	}



	/**
	 * First match wins, so a string holding both "Linux" and "Mac OS" is LINUX, and any string
	 * containing "Sun" is SOLARIS.
	 */
	public static int getOperatingSystemCode(String ua) {
		if( ua == null                    ) return UNKNOWN;
		if( ua.matches(".*Windows.*"    ) ) return WINDOWS;
		if( ua.matches(".*Linux.*"      ) ) return LINUX;
		if( ua.matches(".*Mac OS.*")  || ua.matches(".*Mac_PowerPC.*")) return MACINTOSH;
		if( ua.matches(".*Solaris.*"  ) || ua.matches(".*Sun.*")) return SOLARIS;
		if( ua.matches(".*BlackBerry.*") ) return BLACKBERRY_OS;
		return UNKNOWN;
	}


	public static String getOperatingSystemVersionString(int osc,String ua) {
		switch(osc) {
			// Captures spaces, dots and word characters after "Windows ", stopping at ';' or ')':
			// "(Windows NT 10.0; Win64)" gives "NT 10.0".
			case WINDOWS: {
				Matcher m = P_WINDOWS.matcher(ua);
				if( ! m.find() ) return "";
				String v = m.group(1);
				return (v == null) ? "" : v;
			}
			case MACINTOSH:
				// There is no break, so a Mac string without "Mac OS X" falls into default and
				// returns an empty string.
				if( ua.matches(".*Mac OS X.*") ) return "X";
			default:
				return "";
		}
	}


	/**
	 * Assigned in the static block below; static initializers run in textual order, so it is set
	 * before class loading finishes.
	 */
	private static HashMap<String,Integer> browserMap;


	static {
		browserMap = boundedCache();
	}


	// The http user-agent string
	private String agent = null;


	// Browser code
	private int browser = -1;


	// Browser version
	private String browserVersion = null;


	// Cached operating system code
	private int system = -1;


	// Cached operating system version
	private String systemVersion = null;


	/**
	 * Constructor
	 *
	 * @param ua http agent string
	 */
	public UserAgent(String ua) {
		this.agent = ua;
	}


	/**
	 * Get the current http user agent
	 *
	 * @return		User Agent string
	 */
	public String getAgent() {
		return agent;
	}


	/**
	 * Get the browser code
	 *
	 * @return		Browser code
	 */
	synchronized public int getBrowser() {
		// getBrowserCode never returns -1, so the code is computed at most once per instance; this
		// lock is held while getBrowserCode takes the browserMap lock.
		if( browser == -1 ) browser = getBrowserCode(agent);
		return browser;
	}


	/**
	 * Get the browser name
	 *
	 * @return		Browser name
	 */
	public String getBrowserName() {
		// KHTML and MSN have no case here, so they are named "Unknown".
		switch(this.getBrowser()) {
			case INTERNET_EXPLORER: {
				return "Internet Explorer";
			}
			case SAFARI: {
				return "Safari";
			}
			case NETSCAPE: {
				return "Netscape";
			}
			case FIREFOX: {
				return "Firefox";
			}
			case MOZILLA: {
				return "Mozilla";
			}
			case OPERA: {
				return "Opera";
			}
			case OMNI: {
				return "OmniWeb";
			}
			case KONQUEROR: {
				return "Konqueror";
			}
			case LYNX: {
				return "Lynx";
			}
			case YAHOO: {
				return "Yahoo Slurp";
			}
			case GOOGLE: {
				return "Googlebot";
			}
			case JEEVES: {
				return "Ask Jeeves";
			}
			case BLACKBERRY: {
				return "BlackBerry";
			}
			case BOT: {
				return "Unknown Bot";
			}
			default:
				return "Unknown";
		}
	}


	/**
	 * Get the browser version
	 *
	 * @return		Browser version string
	 */
	synchronized public String getBrowserVersion() {
		// getBrowser is reentrant on the same monitor; the static helper never returns null, so
		// null reliably means not yet computed.
		if( browserVersion == null ) browserVersion = getBrowserVersionString(getBrowser(),agent);
		return browserVersion;
	}


	/**
	 * Get the operating system code
	 *
	 * @return		Operating system code
	 */
	synchronized public int getOperatingSystem() {
		// The code is computed once, as in getBrowser.
		if( system == -1 ) system = getOperatingSystemCode(agent);
		return system;
	}


	/**
	 * Get the operating system name
	 *
	 * @return		Operating system name
	 */
	public String getOperatingSystemName() {
		switch(getOperatingSystem()) {
			case WINDOWS: {
				return "Windows";
			}
			case MACINTOSH: {
				return "Mac OS";
			}
			case LINUX: {
				return "Linux";
			}
			case FREE_BSD: {
				return "Free BSD";
			}
			case SOLARIS: {
				return "Solaris";
			}
			case BLACKBERRY_OS: {
				return "BlackBerry";
			}
			case UNIX: {
				return "Unix";
			}
			default:
				return "Unknown";
		}
	}


	/**
	 * Get the operating system version
	 *
	 * @return		Operating system version string
	 */
	synchronized public String getOperatingSystemVersion() {
		// getOperatingSystemVersionString never returns null, so the value is computed once.
		if( systemVersion == null ) systemVersion = getOperatingSystemVersionString(getOperatingSystem(),agent);
		return systemVersion;
	}


	/**
	 * Test for whether this agent is a bot or not
	 *
	 * @return	TRUE if and only if this agent is a bot.
	 */
	public boolean isBot() {
		int b = getBrowser();
		// Only the empty forms of UNKNOWN count as bots; a non-empty unrecognized string does not.
		if( b == UNKNOWN && (agent == null || agent.equals("") || agent.equals("-")) ) return true;
		return ((b == GOOGLE) || (b == YAHOO) || (b == JEEVES) || (b == BOT) || (b == MSN));
		}


	public boolean isHandheld() {
		// Only BLACKBERRY_OS counts as handheld.
		switch(getOperatingSystem()){
			case BLACKBERRY_OS:
				return true;
			default:
				return false;
		}
	}


	public boolean isInternetExplorer() {
		return (getBrowser() == INTERNET_EXPLORER);
	}


	public boolean isKhtml() {
		int b = getBrowser();
		// These are the codes grouped as KHTML-family.
		return ((b == SAFARI) || (b == KONQUEROR) || (b == KHTML) || (b == OMNI));
	}


	public boolean isMac() {
		return (this.getOperatingSystem() == MACINTOSH);
	}


	public boolean isNetscape() {
		return (this.getBrowser() == NETSCAPE);
	}


	public boolean isNetscapeLike() {
		// Anything not IE, not a bot and not Lynx qualifies, including a non-empty unrecognized
		// agent.
		return ( ! isInternetExplorer() && ! isBot() && getBrowser() != LYNX);
	}


	public boolean isSafari() {
		return (this.getBrowser() == SAFARI);
	}


	public boolean isUnix() {
		int os = getOperatingSystem();
		// UNKNOWN and Windows are false, Mac only when its version is "X", and every other
		// recognized OS is true.
		if( os == UNKNOWN || os == WINDOWS ) return false;
		if( os == MACINTOSH ) {
			String v = getOperatingSystemVersion();
			if( v.startsWith("X") ) return true;
		}
		else return true;
		return false;
	}


	public boolean isWindows() {
		return ( getOperatingSystem() == WINDOWS );
	}


	public boolean isWindowsNT() {
		if( ! isWindows() ) return false;
		// The version comes from P_WINDOWS, so "Windows NT 5.1" gives "NT 5.1" and true, while
		// "Windows 98" gives "98" and false.
		String v = getOperatingSystemVersion();
		return v.matches(".*NT.*");
	}


	public String toString() {
		String osv = getOperatingSystemVersion();
		String bv = getBrowserVersion();
		// Empty versions add no space: IE on "MSIE 6.0; Windows NT 5.1" gives "Internet Explorer
		// 6.0/Windows NT 5.1", and an unmatched bot gives "Unknown Bot/Unknown".
		if (osv.length() > 0) osv = " " + osv;
		if (bv.length() > 0) bv = " " + bv;
		return getBrowserName() + bv + "/" + getOperatingSystemName() + osv;
	}


	/**
	 * Group 1 may match nothing, so "Firefox/beta" yields an empty version.
	 */
	private static final Pattern P_FIREFOX = Pattern.compile(".*Firefox/([\\d\\.]*).*");
	private static final Pattern P_GOOGLE = Pattern.compile(".*Googlebot/([\\d\\.]*).*");
	private static final Pattern P_KONQUEROR = Pattern.compile(".*Konqueror/([\\w\\d\\.]*).*");
	private static final Pattern P_LYNX = Pattern.compile(".*Lynx/([\\w\\d\\.]*).*");
	private static final Pattern P_MSIE = Pattern.compile(".*MSIE ([\\d\\.]*).*");
	private static final Pattern P_NETSCAPE = Pattern.compile(".*Netscape/([\\d\\.]*).*");
	private static final Pattern P_OMNI = Pattern.compile(".*OmniWeb/v([\\d\\.]*).*");
	private static final Pattern P_OPERA = Pattern.compile(".*Opera ([\\d\\.]*).*");
	private static final Pattern P_SAFARI = Pattern.compile(".*Safari/([\\d\\.]*).*");
	/**
	 * The greedy .* after "BlackBerry" makes the capture start after the last '/' that follows it,
	 * so the result may be empty or come from a later token.
	 */
	private static final Pattern P_BLACKBERRY = Pattern.compile(".*BlackBerry.*/([\\d\\.]*).*");
	private static final Pattern P_WINDOWS = Pattern.compile(".*Windows ([ \\.\\w\\d]*).*");


}
