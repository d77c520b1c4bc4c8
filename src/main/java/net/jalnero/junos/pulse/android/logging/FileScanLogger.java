/*
 * Writes the scan's three text logs (error, scan and report) as files under logDirectory and sends
 * console output to the standard streams. initializeWithMode zeroes the counters inherited from
 * ScanLogger, creates the result lists and either appends a "Scan started" header to each log or
 * recreates it. Results then accumulate through addResult until summarize splits them by
 * TypeRecord code into infected and reported lists. buildReports turns the counters and lists into
 * two text buffers, and writeLogs appends them and the summary line to the files. Each write
 * opens, writes and closes its own writer, and I/O failures are printed or sent to the Android log
 * instead of being thrown.
 */
package net.jalnero.junos.pulse.android.logging;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import net.jalnero.junos.pulse.android.filetype.TypeRecord;
import net.jalnero.junos.pulse.android.signature.SignatureBase;
import net.jalnero.junos.pulse.android.util.common.Stopwatch;

public final class FileScanLogger extends ScanLogger
{
  @Override
  public final void initialize()
  {
    // Recreates all three log files instead of appending to them.
    initializeWithMode(MODE_RESET);
  }

  @Override
  public final void initializeWithMode(int mode)
  {
    // New counters and lists replace the old ones on every call, so initializing again discards
    // results gathered so far.
    this.infectedCount = 0;
    this.scannedFiles = 0;
    this.scannedDirectories = 0;
    this.skippedFiles = 0;
    this.knownVirusCount = 0;

    this.elapsedTime = "unknown";

    this.results = new ArrayList();
    this.infectedFiles = new ArrayList();
    this.reportedFiles = new ArrayList();

    // An empty prefix makes the log names resolve as relative paths, because names are joined to
    // logDirectory by plain concatenation.
    if ((this.logDirectory == null) || (this.logDirectory.isEmpty())) {
      this.logDirectory = "";
    }
    // The result of mkdirs is ignored; if the directory cannot be made, later writes fail and are
    // caught inside each writing method.
    File logPath = new File(this.logDirectory);
    if (!logPath.exists()) {
      logPath.mkdirs();
    }
    // Only mode 1 (MODE_APPEND) appends; every other value, including unknown ones, falls to the
    // default and recreates the files.
    switch (mode)
    {
    case 1:
      appendLog(this.errorLogName);
      appendLog(this.scanLogName);
      appendLog(this.reportLogName);
      break;
    default:
      createLogFile(this.errorLogName);
      createLogFile(this.scanLogName);
      createLogFile(this.reportLogName);
    }
  }

  @Override
  public final void createLogFile(String fileName)
  {
    // logDirectory must end with a path separator for this join to work, e.g. "/sdcard/" +
    // "scan_log.txt".
    fileName = this.logDirectory + fileName;
    File file = new File(fileName);
    // Deleting first makes the file start empty; the header below is then written by a fresh
    // FileWriter that does not append.
    file.delete();
    FileWriter fileWriter = null;
    BufferedWriter bufWriter = null;
    try
    {
      if (!file.createNewFile()) {
        fileWriter = new FileWriter(fileName, false);
        bufWriter = new BufferedWriter(fileWriter);
        bufWriter.write("");
        bufWriter.flush();
      }

      // Writes a separator line and a start timestamp as the log's first content; closing the
      // writer in finally flushes it.
      bufWriter = new BufferedWriter(new FileWriter(fileName));
      bufWriter.write(this.lineSeparator);
      bufWriter.write("Scan started: " + Stopwatch.currentTimestamp());
    }
    catch (IOException e) 
	{
      System.out.println("log file error" + e.getMessage());
    } finally {
      if (bufWriter != null) {
        try {
          bufWriter.close();
        } catch (Exception e) {
          Log.d("","Error closing log file");
        }
      }if (fileWriter != null)
        try {
          fileWriter.close();
        } catch (Exception e) {
          Log.d("","Error closing log file");
        }
    }
  }

  @Override
  public final void logResult(String file, String result)
  {
    // A null result is recorded as "error", so each call adds exactly one timestamped line to the
    // error log, e.g. "app.apk - error".
    if (result == null) {
      appendErrorLog(file + " - error");
    } else {
      appendErrorLog(file + " - " + result);
    }
  }

  @Override
  public final void printScanLog()
  {
    // Needs buildReports to have run first, because scanLogText is only assigned there.
    System.out.println(this.scanLogText.toString());
  }

  @Override
  public final void appendLog(String fileName)
  {
    String path = this.logDirectory + fileName;
    File file = new File(path);
    // A log is kept and appended to only while it exists and is smaller than maxLogSize bytes;
    // with the default 1048576, a 2,000,000-byte scan log is recreated instead of growing.
    if ((file.exists()) && ((int)file.length() < this.maxLogSize)) {
      FileWriter fileWriter = null;
      try {
        fileWriter = new FileWriter(path, true);
        fileWriter.write(this.lineSeparator);
        fileWriter.write("Scan started: " + Stopwatch.currentTimestamp());
      }
      catch (IOException e) {
        System.out.println("log file error" + e.getMessage());
      } finally {
        if (fileWriter != null)
          try {
            fileWriter.close();
          } catch (Exception e) {
            Log.d("","Error closing log file");
          }
      }
    }
    else
    {
      createLogFile(fileName);
    }
  }

  @Override
  public final void summarize() {
    // Copies the static count set by SignatureLoader.load, which is active signatures plus
    // DenyList hashes.
    this.knownVirusCount = SignatureBase.signatureCount;
    // The summary ends in a colon and a space because buildReports and writeLogs append a
    // timestamp straight after it.
    this.summary = "Scan completed";
    if (this.completed)
      this.summary += " successfully: ";
    else {
      this.summary += " abnormally: ";
    }
    // Code 0 results count as infected and code 1 results as reported; any other code goes into
    // neither list. Results added after this call are not reflected in the counts.
    if (this.results != null) {
      for (int i = 0; i < this.results.size(); i++) {
        if (((TypeRecord)this.results.get(i)).getCode() == 0) {
          this.infectedFiles.add(this.results.get(i));
        } else if (((TypeRecord)this.results.get(i)).getCode() == 1) {
          this.reportedFiles.add(this.results.get(i));
        }
      }
      // Counts come from list sizes, so reportedFiles entries added earlier through
      // addReportedFile are included in reportedCount.
      this.infectedCount = this.infectedFiles.size();
      this.reportedCount = this.reportedFiles.size();
    }
  }

  @Override
  public final void printLine(String text)
  {
    System.out.println(text);
  }

  @Override
  public final void writeLogs()
  {
    // Each of the three files is appended to in its own try block, so a failure on one does not
    // stop the other two.
    BufferedWriter errWriter = null;
    BufferedWriter scanWriter = null;
    try {
      // Writes the text built by buildReports, so that method must run before this one.
      scanWriter = new BufferedWriter(new FileWriter(this.logDirectory + this.scanLogName, true));
      scanWriter.write(this.scanLogText.toString());
    } catch (Exception e) {
      Log.d("","Error writing scan log file");
    } finally {
      if (scanWriter != null) {
        try {
          scanWriter.close();
          scanWriter = null;
        } catch (Exception e) {
          Log.d("","Error closing scan log file");
        }
      }
    }
    try {
      scanWriter = new BufferedWriter(new FileWriter(this.logDirectory + this.reportLogName, true));
      scanWriter.write(this.reportText.toString());
    } catch (Exception e) {
      Log.d("","Error writing report log file");
    } finally {
      if (scanWriter != null)
        try {
          scanWriter.close();
        } catch (Exception e) {
          Log.d("","Error closing report log file");
        }
    }
    try
    {
      errWriter = new BufferedWriter(new FileWriter(this.logDirectory + this.errorLogName, true));
      // The error log gets only the summary and a timestamp here, after any per-file lines that
      // appendErrorLog wrote during the scan.
      errWriter.write(this.lineSeparator + this.summary + Stopwatch.currentTimestamp() + this.lineSeparator);
      errWriter.write(this.lineSeparator);
    } catch (Exception e) {
      Log.d("","Error writing error log file");
    } finally {
      if (errWriter != null)
        try {
          errWriter.close();
        } catch (Exception e) {
          Log.d("","Error closing error log file");
        }
    }
  }

  @Override
  public final void print(String text)
  {
    System.out.print(text);
  }

  @Override
  public final void buildReports() {
    // The statistics block is built once and used as the head of both reports.
    StringBuffer stats = new StringBuffer();
    stats.append(this.lineSeparator + "Elapsed time: " + this.elapsedTime);
    stats.append(this.lineSeparator + "Number of known viruses: " + this.knownVirusCount);
    stats.append(this.lineSeparator + "Scanned directories: " + this.scannedDirectories);
    stats.append(this.lineSeparator + "Scanned files: " + this.scannedFiles);
    stats.append(this.lineSeparator + "Skipped files: " + this.skippedFiles);

    this.scanLogText = new StringBuffer();
    this.scanLogText.append(stats);
    this.scanLogText.append(this.lineSeparator + "Infected files: " + this.infectedCount);
    this.scanLogText.append(this.lineSeparator + "Scan report:");
    // Loops are bounded by the counts set in summarize, which equal the list sizes at that moment.
    for (int i = 0; i < this.infectedCount; i++) {
      // Each infected file appears as "name -- description.".
      this.scanLogText.append(this.lineSeparator + ((TypeRecord)this.infectedFiles.get(i)).getName() + " -- " + ((TypeRecord)this.infectedFiles.get(i)).getDescription() + ".");
    }

    this.scanLogText.append(this.lineSeparator + this.summary + Stopwatch.currentTimestamp() + this.lineSeparator);
    this.scanLogText.append(this.lineSeparator);

    this.reportText = new StringBuffer();
    this.reportText.append(stats);
    this.reportText.append(this.lineSeparator + "Reported files: " + this.reportedCount);
    for (int i = 0; i < this.reportedCount; i++) {
      // Reported files use single dashes and add the record's status, e.g. "name - description -
      // status".
      this.reportText.append(this.lineSeparator + ((TypeRecord)this.reportedFiles.get(i)).getName() + " - " + ((TypeRecord)this.reportedFiles.get(i)).getDescription() + " - " + ((TypeRecord)this.reportedFiles.get(i)).getStatus());
    }

    this.reportText.append(this.lineSeparator + this.summary + Stopwatch.currentTimestamp() + this.lineSeparator);
    this.reportText.append(this.lineSeparator);
  }

  @Override
  public final void printError(String text)
  {
    System.err.println(text);
  }

  @Override
  public final void appendErrorLog(String msg)
  {
    FileWriter fileWriter = null;
    try {
      fileWriter = new FileWriter(this.logDirectory + this.errorLogName, true);
      // Each message is written on its own line as timestamp, tab, message. The file is reopened
      // in append mode on every call, so it grows until appendLog's size check or a reset
      // recreates it.
      fileWriter.write(this.lineSeparator + Stopwatch.currentTimestamp() + "\t" + msg);
    }
    catch (IOException e) {
      System.out.println("log file error" + e.getMessage());
    } finally {
      if (fileWriter != null)
        try {
          fileWriter.close();
        } catch (Exception e) {
          Log.d("","Error closing log file");
        }
    }
  }
}
