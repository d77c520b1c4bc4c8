/*
 * Implements a scan logger that sends text to a Handler and keeps plain-text log files under
 * logDirectory. printLine, print, printError and printScanLog post messages with what codes 0, 0,
 * 3 and 2, each carrying its text under the key "msg". The file methods maintain an error log, a
 * scan log and a report log. A scan relies on call order: initializeWithMode resets counters and
 * starts the logs, summarize sorts results into infected and reported lists, buildReports turns
 * those counts and lists into texts, and writeLogs or printScanLog emits the texts.
 */
package net.jalnero.junos.pulse.android.scan.storage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import net.jalnero.junos.pulse.android.filetype.TypeRecord;
import net.jalnero.junos.pulse.android.logging.ScanLogger;
import net.jalnero.junos.pulse.android.signature.SignatureBase;
import net.jalnero.junos.pulse.android.util.common.Stopwatch;

public final class ScanReportLogger extends ScanLogger
{
	// handler that receives the log messages
	private final Handler handler;

	// ctor
	public ScanReportLogger(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public final void initialize()
	{
		// Mode 0 takes the overwrite branch, so each log is recreated with a fresh header.
		initializeWithMode(0);
	}

	// resets the counters and creates or appends the error and scan logs
	@Override
	public final void initializeWithMode(int mode)
	{
		// reset report parameters
		infectedCount = 0;
		scannedFiles = 0;
		scannedDirectories = 0;
		skippedFiles = 0;
		knownVirusCount = 0;
		elapsedTime = "unknown";
		// Fresh lists mean summarize never counts results left over from an earlier scan.
		results = new ArrayList();
		infectedFiles = new ArrayList();
		reportedFiles = new ArrayList();

		// Only mode 1 appends; any other value, including 0, recreates both files.
		switch (mode)
		{
		case 1:
			// append
			appendLog(errorLogName);
			appendLog(scanLogName);
			break;
		default:
			// overwrite
			createLogFile(errorLogName);
			createLogFile(scanLogName);
			break;
		}
	}

	// erases the log file and writes a new scan header
	@Override
	public final void createLogFile(String filename)
	{
		File logDir = new File(logDirectory);

		if (!logDir.exists())
		{
			logDir.mkdirs();
		}

		// The path is plain concatenation, so logDirectory has to end with a separator.
		String logPath = logDirectory + filename;
		File logFile = new File(logPath);

		logFile.delete();

		BufferedWriter scanBuffer = null;
		BufferedWriter logBuffer = null;
		try
		{

			// createNewFile returns false when a file still exists at the path after the delete
			// attempt.
			if (logFile.createNewFile())
			{
				scanBuffer = null;
			}
			else
			{
				// the old file could not be removed: truncate it
				scanBuffer = new BufferedWriter(new FileWriter(logPath, false));

				scanBuffer.write("");
				scanBuffer.flush();
			}

			// append log
			logBuffer = new BufferedWriter(new FileWriter(logPath, true));
			// Written after the file is empty or new, so each recreated log begins with this
			// header line.
			logBuffer.write("Scan started: " + Stopwatch.currentTimestamp() + lineSeparator);

		}
		catch (IOException e)
		{
			// Failures only go to logcat; the method never throws to the caller.
			Log.d("SecurityShield", "log file error" + e.getMessage());
		}
		finally
		{

			if (logBuffer != null)
			{
				try
				{
					logBuffer.close();
				}
				catch (Exception e)
				{
					Log.d("", "Error closing log file");
				}
			}

			if (scanBuffer != null)
			{
				try
				{
					scanBuffer.close();
				}
				catch (Exception e)
				{
					Log.d("", "Error closing log file");
				}
			}
		}
	}

	@Override
	public final void logResult(String path, String message)
	{
		// Goes through appendErrorLog, so the line becomes timestamp, tab, path, tab, message.
		appendErrorLog(path + "\t" + message);
	}

	// print the final scan results
	@Override
	public final void printScanLog()
	{
		// what code 2 marks the final scan text; it sends scanLogText as built by buildReports.
		Message msg = handler.obtainMessage(2);
		Bundle mdata = msg.getData();
		mdata.putString("msg", scanLogText.toString());
		handler.sendMessage(msg);
	}

	// Appends to the result log - If the file doesn't exist or has reached a
	// threshold, a new file will be created.
	@Override
	public final void appendLog(String filename)
	{

		File logDir = new File(logDirectory);

		if (!logDir.exists())
		{
			logDir.mkdirs();
		}

		String path = logDirectory + filename;
		File file = new File(path);

		// A missing file, or one whose length has reached maxLogSize bytes, is recreated rather
		// than appended to.
		if (!file.exists() || (int) file.length() >= maxLogSize)
		{
			createLogFile(filename);
			// createLogFile has already written the header, so returning here avoids a second one.
			return;
		}

		BufferedWriter writer = null;
		try
		{
			// append = true
			writer = new BufferedWriter(new FileWriter(path, true));
			// The leading separator puts the new header on its own line after the previous scan's
			// text.
			writer.write(lineSeparator + "Scan started: " + Stopwatch.currentTimestamp() + lineSeparator);
		}
		catch (IOException e)
		{
			Log.d("SecurityShield", "log file error" + e.getMessage());
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
					Log.d("", "Error closing log file");
				}
			}
		}

	}

	@Override
	public final void summarize()
	{
		// The count of known signatures is taken at summary time from SignatureBase.
		knownVirusCount = SignatureBase.signatureCount;
		summary = "Scan completed";

		if (completed)
			summary = summary.concat(" successfully. ");
		else
			summary = summary.concat(" abnormally. ");

		if (results != null)
		{
			for (int i = 0; i < results.size(); i++)
			{
				// Code 0 marks an infected file and code 1 a reported one; records with any other
				// code go into neither list.
				if (((TypeRecord) results.get(i)).getCode() == 0)
					infectedFiles.add(results.get(i));
				else if (((TypeRecord) results.get(i)).getCode() == 1)
					reportedFiles.add(results.get(i));
			}

			// The counts change only when results is non-null; otherwise earlier values remain.
			infectedCount = infectedFiles.size();
			reportedCount = reportedFiles.size();
		}
	}

	@Override
	public final void printLine(String text)
	{
		// what code 0 is used both here and through print, which adds no other formatting.
		Message msg = handler.obtainMessage(0);
		Bundle mdata = msg.getData();
		mdata.putString("msg", text);
		handler.sendMessage(msg);
	}

	@Override
	public final void print(String text)
	{
		printLine(text);
	}

	@Override
	public final void writeLogs()
	{
		// Each file is written in its own try block with a broad handler, so a failure on one
		// still lets the next be written; all three are opened in append mode.
		BufferedWriter scanLog = null;
		BufferedWriter reportLog = null;
		BufferedWriter errorLog = null;

		try
		{
			scanLog = new BufferedWriter(new FileWriter(logDirectory + scanLogName, true));

			scanLog.write(scanLogText.toString());
		}
		catch (Exception e)
		{
			Log.d("SecurityShield", "slog" + e.getMessage());
		}
		finally
		{
			if (scanLog != null)
			{
				try
				{
					scanLog.close();
					scanLog = null;
				}
				catch (Exception e)
				{
					Log.d("", "Error closing log file");
				}
			}
		}

		try
		{
			reportLog = new BufferedWriter(new FileWriter(logDirectory + reportLogName, true));
			reportLog.write(reportText.toString());
		}
		catch (Exception e)
		{
			Log.d("SecurityShield", "rlog" + e.getMessage());
		}
		finally
		{
			if (reportLog != null)
			{
				try
				{
					reportLog.close();
				}
				catch (Exception e)
				{
					Log.d("", "Error closing log file");

				}
			}
		}

		try
		{

			errorLog = new BufferedWriter(new FileWriter(logDirectory + errorLogName, true));
			// The error log receives only the summary line, not the file lists.
			errorLog.write(summary + lineSeparator);

		}
		catch (Exception e)
		{
			Log.d("SecurityShield", "elog" + e.getMessage());
		}
		finally
		{
			if (errorLog != null)
			{
				try
				{
					errorLog.close();
				}
				catch (Exception e)
				{
					Log.d("", "Error closing log file");
				}
			}
		}
	}

	@Override
	public final void buildReports()
	{

		// Summary and elapsed time form a shared prefix for both the scan and the report texts.
		StringBuffer msg = new StringBuffer();
		msg.append(lineSeparator + summary);
		msg.append(lineSeparator + "Elapsed time: " + elapsedTime);


		scanLogText = new StringBuffer();
		scanLogText.append(msg);
		scanLogText.append(lineSeparator + "Infected files: " + infectedCount);

		// Iterates up to infectedCount, so the count has to match infectedFiles, which summarize
		// ensures.
		for (int i = 0; i < infectedCount; i++)
		{
			scanLogText.append(lineSeparator + ((TypeRecord) infectedFiles.get(i)).getName() + " - "
					+ ((TypeRecord) infectedFiles.get(i)).getDescription());
		}

		reportText = new StringBuffer();
		reportText.append(msg);
		reportText.append(lineSeparator + "Reported files: " + reportedCount);

		for (int i = 0; i < reportedCount; i++)
		{
			// Report lines add the record status as a third field after name and description.
			reportText.append(lineSeparator + ((TypeRecord) reportedFiles.get(i)).getName() + " - "
					+ ((TypeRecord) reportedFiles.get(i)).getDescription() + " - "
					+ ((TypeRecord) reportedFiles.get(i)).getStatus());
		}


	}

	@Override
	public final void printError(String text)
	{
		// what code 3 marks error text for the handler.
		Message msg = handler.obtainMessage(3);
		Bundle mdata = msg.getData();
		mdata.putString("msg", text);
		handler.sendMessage(msg);
	}

	@Override
	public final void appendErrorLog(String text)
	{

		BufferedWriter buffer = null;

		try
		{
			// append = true
			buffer = new BufferedWriter(new FileWriter(logDirectory + errorLogName, true));
			// Appends without a size check; FileWriter creates the file if missing, but the
			// directory must already exist.
			buffer.write(Stopwatch.currentTimestamp() + "\t" + text + lineSeparator);

		}
		catch (IOException e)
		{
			Log.d("SecurityShield", "log file error" + e.getMessage());
		}
		finally
		{
			if (buffer != null)
			{
				try
				{
					buffer.close();
				}
				catch (Exception e)
				{
					Log.d("", "Error closing log file");
				}
			}
		}

	}

}
