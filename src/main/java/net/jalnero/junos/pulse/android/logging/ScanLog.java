/*
 * Static facade that forwards every call to one shared ScanLogger, so code such as SignatureLoader
 * can log without holding a logger reference. setLogger must be called first: until then the field
 * is null and any forwarding method fails with a NullPointerException. Only some wrappers are
 * public; the private ones cannot be reached from other classes.
 */
package net.jalnero.junos.pulse.android.logging;

import java.util.List;

import net.jalnero.junos.pulse.android.filetype.TypeRecord;

public final class ScanLog
{
  /**
   * Shared by all callers. Replacing it through setLogger redirects later calls, but the counters
   * and lists stay with the old logger object.
   */
  private static ScanLogger logger = null;
  /**
   * Values passed to initializeWithMode: 0 recreates the log files and 1 appends to those under
   * the size limit, matching the constants in ScanLogger.
   */
  public static int MODE_RESET = 0;
  public static int MODE_APPEND = 1;

  private static void appendLog(String fileName)
  {
    logger.appendLog(fileName);
  }

  public static void printLine(String text)
  {
    logger.printLine(text);
  }

  private static void print(String text)
  {
    logger.print(text);
  }

  private static void printError(String text)
  {
    logger.printError(text);
  }

  private static void createLogFile(String name)
  {
    logger.createLogFile(name);
  }

  private static String getVersion()
  {
    return "5.1.0718";
  }

  private static int getScannedDirectories()
  {
    return logger.getScannedDirectories();
  }

  private static String getErrorLogName()
  {
    return logger.getErrorLogName();
  }

  private static String getLogDirectory()
  {
    return logger.logDirectory;
  }

  private static long getScannedMegabytes()
  {
    return logger.getScannedMegabytes();
  }

  private static List getReportedFiles()
  {
    return logger.getReportedFiles();
  }

  private static int getReportedCount()
  {
    return logger.getReportedCount();
  }

  private static String getReportLogName()
  {
    return logger.getReportLogName();
  }

  private static void setMaxLogSize(int size)
  {
    logger.setMaxLogSize(size);
  }

  private static String getScanLogName()
  {
    return logger.getScanLogName();
  }

  private static boolean isCompleted()
  {
    return logger.isCompleted();
  }

  private static void incrementScannedDirectories()
  {
    logger.incrementScannedDirectories();
  }

  private static int getMaxLogSize()
  {
    return logger.getMaxLogSize();
  }

  private static void printScanLog()
  {
    logger.printScanLog();
  }

  private static void addReportedFile(TypeRecord record)
  {
    logger.addReportedFile(record);
  }

  /**
   * Call this after the scan finishes and before buildReports, which reads the summary and the
   * counts set here.
   */
  public static void summarize()
  {
    logger.summarize();
  }

  public static void appendErrorLog(String msg)
  {
    logger.appendErrorLog(msg);
  }

  /**
   * With FileScanLogger this writes one line to the error log, and a null result is written as
   * "error".
   */
  public static void logResult(String file, String result)
  {
    logger.logResult(file, result);
  }

  /**
   * Must come before any other call. There is no null check, so passing null returns the facade to
   * its unset state.
   */
  public static void setLogger(ScanLogger newLogger)
  {
    logger = newLogger;
  }

  private static void initialize()
  {
    logger.initialize();
  }

  /**
   * Starts a scan session on the current logger. Call it before addResult, because the result
   * lists are created during initialization.
   */
  public static void initializeWithMode(int mode)
  {
    logger.initializeWithMode(mode);
  }

  /**
   * Adds to the logger's raw results; only summarize sorts them into infected and reported lists.
   */
  public static void addResult(TypeRecord record)
  {
    logger.addResult(record);
  }

  public static void addBytesScanned(long bytes)
  {
    logger.addBytesScanned(bytes);
  }

  /**
   * Writes the buffers from buildReports, so the order is summarize, then buildReports, then
   * writeLogs.
   */
  public static void writeLogs()
  {
    logger.writeLogs();
  }

  public static void buildReports()
  {
    logger.buildReports();
  }

  public static List getInfectedFiles()
  {
    return logger.getInfectedFiles();
  }

  public static void setElapsedTime(String timerStr)
  {
    logger.setElapsedTime(timerStr);
  }

  public static int getInfectedCount()
  {
    return logger.getInfectedCount();
  }

  /**
   * File names are joined to this directory by concatenation, so the value should end with a
   * separator.
   */
  public static void setLogDirectory(String logDir)
  {
    logger.setLogDirectory(logDir);
  }

  public static void markCompleted()
  {
    logger.markCompleted();
  }

  public static void setScanLogName(String logName)
  {
    logger.setScanLogName(logName);
  }

  public static int getScannedFiles()
  {
    return logger.getScannedFiles();
  }

  public static void incrementScannedFiles()
  {
    logger.incrementScannedFiles();
  }

  public static void setErrorLogName(String logName)
  {
    logger.setErrorLogName(logName);
  }

  public static int getSkippedFiles()
  {
    return logger.getSkippedFiles();
  }

  public static void incrementSkippedFiles()
  {
    logger.incrementSkippedFiles();
  }

  public static void setReportLogName(String logName)
  {
    logger.setReportLogName(logName);
  }
}
