/*
 * Holds fixed build metadata as static fields and constant-returning getters.
 */
package com.elnetec.apm.uem.mobile.android;

import java.util.Date;

public class Version
{

    /**
     * Fixed epoch-millisecond value returned by getBuildDate().
     */
    public static Date buildDate = new Date(1423223974412L);
    /**
     * The string fields hold exactly the literal text shown, and the getters return it unchanged.
     */
    public static String mail = new String("${version.companymail}");
    public static String home = new String("${version.companyURL}");
    public static String company = new String("${version.company}");
    public static String buildTimeStamp = new String("${TSTAMP}");
    public static String copyright = new String("${version.copyright}");
    public static String version = new String("6.0.0");

    public Version()
    {
    }

    public static final Date getBuildDate() {
		return buildDate;
	}

	public static final int getBuildNumber() {
		// The build number and the major, minor and revision getters return literals that don't
		// depend on the version field, so a change to one won't update the others.
		return 7132;
	}

	public static final String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	public static final String getCompany() {
		return company;
	}

	public static final String getCopyright() {
		return copyright;
	}

	public static final String getHome() {
		return home;
	}

	public static final String getMail() {
		return mail;
	}

	public static final int getMajor() {
		return 6;
	}

	public static final int getMinor() {
		return 0;
	}

	public static final int getRevision() {
		return 0;
	}

	public static final String getVersion() {
		return version;
	}
}
