/*
 * Holds the state shared by a scan logger: counters updated during a scan, the raw and sorted
 * result lists, the report buffers, and the log file names, directory and size limit. Subclasses
 * supply the file and console output, while the final methods here only read or update these
 * fields. The lists stay null until a subclass creates them during initialization, so addResult
 * and addReportedFile need initializeWithMode to have run.
 */
package net.jalnero.junos.pulse.android.logging;

import java.util.List;

import net.jalnero.junos.pulse.android.filetype.TypeRecord;

public abstract class ScanLogger
{
  /**
   * Mode codes for initializeWithMode; FileScanLogger treats only 1 as append.
   */
  protected static final int MODE_RESET = 0;
  protected static final int MODE_APPEND = 1;
  protected int scannedFiles;

  protected int scannedDirectories;

  protected int skippedFiles;

  protected int infectedCount;

  protected int reportedCount;

  protected int knownVirusCount;

  protected String scanStatus;

  protected String elapsedTime;

  protected boolean completed;

  /**
   * Running total from addBytesScanned, stored as a long so that totals beyond the int range still
   * fit.
   */
  protected long bytesScanned;

  /**
   * TypeRecord results in arrival order, filled by addResult and split up by summarize.
   */
  protected List results;

  protected List infectedFiles;

  protected List reportedFiles;

  /**
   * Set by summarize; buildReports and writeLogs append a timestamp straight after it.
   */
  protected String summary;

  protected StringBuffer reportText;

  protected StringBuffer scanLogText;

  protected final String fieldSeparator = "\t";

  protected final String lineSeparator = System.getProperty("line.separator");

  protected String errorLogName = "error_log.txt";

  protected String scanLogName = "scan_log.txt";

  protected String reportLogName = "report_log.txt";

  /**
   * File names are joined to this value by plain concatenation, so it needs its trailing slash.
   */
  protected String logDirectory = "/sdcard/";

  /**
   * Size limit in bytes (1048576, i.e. 1 MiB); once a log reaches it, appendLog recreates the log
   * instead of appending.
   */
  protected int maxLogSize = 1048576;

  private static String getVersion()
  {
    return "5.1.0718";
  }

  private String getLogDirectory()
  {
    return this.logDirectory;
  }

  public final long addBytesScanned(long l) {
    // Returns the new running total, e.g. adding 1000 and then 500 returns 1500.
    return this.bytesScanned += l;
  }

  public abstract void initialize();

  public abstract void initializeWithMode(int i);

  public abstract void createLogFile(String str);

  public abstract void logResult(String str1, String str2);

  public final void addResult(TypeRecord result) {
    this.results.add(result);
  }

  public abstract void printScanLog();

  public final void setMaxLogSize(int size) {
    this.maxLogSize = size;
  }

  public abstract void appendLog(String str);

  /**
   * Adds straight to the sorted list without going through results; summarize later sets
   * reportedCount from this list's size.
   */
  public final void addReportedFile(TypeRecord typeRecord) {
    this.reportedFiles.add(typeRecord);
  }

  public abstract void summarize();

  public abstract void printLine(String str);

  public abstract void writeLogs();

  public abstract void print(String str);

  public abstract void buildReports();

  public abstract void printError(String str);

  /**
   * Returns the list held in the field itself, so callers see later changes and can also change
   * it.
   */
  public final List getInfectedFiles() {
    return this.infectedFiles;
  }

  public abstract void appendErrorLog(String str);

  public final List getReportedFiles() {
    return this.reportedFiles;
  }

  public final void setElapsedTime(String timerStr) {
    this.elapsedTime = timerStr;
  }

  /**
   * Stays zero until summarize runs after initialization.
   */
  public final int getInfectedCount() {
    return this.infectedCount;
  }

  public final void setLogDirectory(String logDir) {
    this.logDirectory = logDir;
  }

  public final int getScannedDirectories() {
    return this.scannedDirectories;
  }

  public final void setScanLogName(String logName) {
    this.scanLogName = logName;
  }

  public final int getScannedFiles() {
    return this.scannedFiles;
  }

  public final void setErrorLogName(String logName) {
    this.errorLogName = logName;
  }

  public final int getSkippedFiles() {
    return this.skippedFiles;
  }

  public final void setReportLogName(String logName) {
    this.reportLogName = logName;
  }

  public final boolean isCompleted() {
    return this.completed;
  }

  public final String getScanLogName() {
    return this.scanLogName;
  }

  public final String getErrorLogName() {
    return this.errorLogName;
  }

  public final String getReportLogName() {
    return this.reportLogName;
  }

  public final int getReportedCount() {
    return this.reportedCount;
  }

  public final int getMaxLogSize() {
    return this.maxLogSize;
  }

  public final long getScannedMegabytes()
  {
    // Integer division rounds down: 3,500,000 bytes gives 3.
    return this.bytesScanned / 1048576L;
  }

  public final void markCompleted()
  {
    this.completed = true;
  }

  public final void incrementScannedDirectories() {
    this.scannedDirectories += 1;
  }

  public final void incrementScannedFiles() {
    this.scannedFiles += 1;
  }

  public final void incrementSkippedFiles() {
    this.skippedFiles += 1;
  }
}
