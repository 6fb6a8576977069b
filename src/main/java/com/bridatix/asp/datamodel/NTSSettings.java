/*
 * Holds connection settings: three server hosts, each with an int port that is 80 unless set, a
 * connect port kept as a String, a locale defaulting to en_US, and relay, allow3G and saveLog
 * flags. equals and hashCode define identity by the three hosts, compared without regard to case,
 * and their three ports only, so two instances that differ just in locale, flags or connect port
 * are equal and hash alike. hostHash supplies the case folding that keeps hashCode in step with
 * equals.
 */
package com.bridatix.asp.datamodel;

import org.apache.commons.lang3.StringUtils;

/**
 * POJO to store NTS settings
 */
public class NTSSettings {

    /**
     * allow3G and saveLog have setters but no getters; toString is their only reader in this
     * class.
     */
    private boolean allow3G;
    private String locale = "en_US";
    private boolean relay;
    private boolean saveLog;
    private String ntsTurnServer;
    private String ntsPresenceServer;
    private String ntsStunServer;
    /**
     * Unlike the three int ports it is a String, and it is left out of equals and hashCode.
     */
    private String ntsConnectPort;
    /**
     * Each port keeps its default of 80 whether or not its host is set; toString prints host:port,
     * e.g. null:80 for an unset host.
     */
    private int ntsTurnServerPort = 80;
    private int ntsPresenceServerPort = 80;
    private int ntsStunServerPort = 80;

    @Override
    public String toString() {
        return "NTSSettings[allow3G=" + allow3G +
                ", locale=" + locale +
                ", relay=" + relay +
                ", saveLog=" + saveLog +
                ", ntsTurnServer=" + ntsTurnServer + ":" + ntsTurnServerPort +
                ", ntsPresenceServer=" + ntsPresenceServer + ":" + ntsPresenceServerPort +
                ", ntsStunServer=" + ntsStunServer + ":" + ntsStunServerPort +
                ", ntsConectPort=" + ntsConnectPort + "]";
    }

    public void setAllow3G(boolean allow3G) {
        this.allow3G = allow3G;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isRelay() {
        return relay;
    }

    public void setRelay(boolean relay) {
        this.relay = relay;
    }

    public void setSaveLog(boolean saveLog) {
        this.saveLog = saveLog;
    }

    public String getNtsTurnServer() {
        return ntsTurnServer;
    }

    public void setNtsTurnServer(String ntsTurnServer) {
        this.ntsTurnServer = ntsTurnServer;
    }

    public String getNtsPresenceServer() {
        return ntsPresenceServer;
    }

    public void setNtsPresenceServer(String ntsPresenceServer) {
        this.ntsPresenceServer = ntsPresenceServer;
    }

    public String getNtsStunServer() {
        return ntsStunServer;
    }

    public void setNtsStunServer(String ntsStunServer) {
        this.ntsStunServer = ntsStunServer;
    }

    public String getNtsConnectPort() {
        return ntsConnectPort;
    }

    public void setNtsConnectPort(String ntsConnectPort) {
        this.ntsConnectPort = ntsConnectPort;
    }

    public int getNtsTurnServerPort() {
        return ntsTurnServerPort;
    }

    public void setNtsTurnServerPort(int ntsTurnServerPort) {
        this.ntsTurnServerPort = ntsTurnServerPort;
    }

    public int getNtsPresenceServerPort() {
        return ntsPresenceServerPort;
    }

    public void setNtsPresenceServerPort(int ntsPresenceServerPort) {
        this.ntsPresenceServerPort = ntsPresenceServerPort;
    }

    public int getNtsStunServerPort() {
        return ntsStunServerPort;
    }

    public void setNtsStunServerPort(int ntsStunServerPort) {
        this.ntsStunServerPort = ntsStunServerPort;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NTSSettings) {
            final NTSSettings that = (NTSSettings) o;
            // StringUtils.equalsIgnoreCase counts two nulls as equal and null against non-null as
            // unequal, so unset hosts match each other.
            return StringUtils.equalsIgnoreCase(that.getNtsPresenceServer(), this.getNtsPresenceServer()) &&
                    StringUtils.equalsIgnoreCase(that.getNtsStunServer(), this.getNtsStunServer()) &&
                    StringUtils.equalsIgnoreCase(that.getNtsTurnServer(), this.getNtsTurnServer()) &&
                    that.getNtsPresenceServerPort() == this.getNtsPresenceServerPort() &&
                    that.getNtsStunServerPort() == this.getNtsStunServerPort() &&
                    that.getNtsTurnServerPort() == this.getNtsTurnServerPort();
        }
        // Any other type, and null, since instanceof is false for null.
        return false;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals; hosts are hashed without regard to case.
        int result = hostHash(this.getNtsPresenceServer());
        result = 31 * result + hostHash(this.getNtsStunServer());
        result = 31 * result + hostHash(this.getNtsTurnServer());
        // Worked example for a fresh instance: the three null hosts leave result at 0, then
        // 31*0+80 = 80, 31*80+80 = 2560 and 31*2560+80 = 79440.
        result = 31 * result + this.getNtsPresenceServerPort();
        result = 31 * result + this.getNtsStunServerPort();
        result = 31 * result + this.getNtsTurnServerPort();
        return result;
    }

    /**
     * Null hashes to 0. Otherwise each code point is folded up then down before the usual
     * 31-multiply, so "Ab" and "aB" both give 97, then 31*97+98 = 3105; long hosts overflow and
     * wrap as int arithmetic does.
     */
    private static int hostHash(String host) {
        if (host == null) {
            return 0;
        }
        int h = 0;
        // Advances by the code point's width, so a surrogate pair is folded as one code point
        // rather than as two chars.
        for (int i = 0; i < host.length(); ) {
            final int cp = host.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }
}
