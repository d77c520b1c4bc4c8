package net.jalnero.junos.pulse.android.scan2;

import java.util.List;

/**
 * An app detection: the package, the hash of its manifest (appId), when it was found, its scores,
 * its state (active, removed) and the ids of the rules that matched it.
 */
public final class SpywareRecord {

    private String pkgName;
    private String appId;
    private long time;
    private double malwareScore;
    private double suspiciousScore;
    private double blackListScore;
    private int active = 1;
    private int removed;
    private String certRule;
    private long lastModified;
    private long fileLength;
    private List malwareIds;

    public SpywareRecord() {
    }

    /**
     * As ThreatDatabase stores and reads a record, getBlackListScore() is the suspicious score
     * (kept in the suspicious column) and getSuspiciousScore() the blacklist score (kept in the
     * blackList column): the scan's suspicious score is kept as the first and its blacklist
     * (prohibited app) score as the second.
     */
    public SpywareRecord(String pkgName, String appId, double suspicious, double malware, double blacklist,
            long time, List malwareIds) {
        this.pkgName = pkgName;
        this.appId = appId;
        this.blackListScore = suspicious;
        this.malwareScore = malware;
        this.suspiciousScore = blacklist;
        this.time = time;
        // the scan clears and reuses its list for the next app
        this.malwareIds = malwareIds == null ? null : new java.util.ArrayList(malwareIds);
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getMalwareScore() {
        return malwareScore;
    }

    public void setMalwareScore(double malwareScore) {
        this.malwareScore = malwareScore;
    }

    public double getSuspiciousScore() {
        return suspiciousScore;
    }

    public void setSuspiciousScore(double suspiciousScore) {
        this.suspiciousScore = suspiciousScore;
    }

    public double getBlackListScore() {
        return blackListScore;
    }

    public void setBlackListScore(double blackListScore) {
        this.blackListScore = blackListScore;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getRemoved() {
        return removed;
    }

    public void setRemoved(int removed) {
        this.removed = removed;
    }

    public String getCertRule() {
        return certRule;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public List getMalwareIds() {
        return malwareIds;
    }

    public void setMalwareIds(List malwareIds) {
        this.malwareIds = malwareIds;
    }
}
