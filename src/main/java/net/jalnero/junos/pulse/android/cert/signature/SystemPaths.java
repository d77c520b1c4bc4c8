/*
 * Holds a static list of path prefixes, seeded with /system/app, and reports whether a path falls
 * under any of them by a string prefix test. It can also write a map to a text file: a timestamp
 * line first, then one value=key line for each entry.
 */
package net.jalnero.junos.pulse.android.cert.signature;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.Stopwatch;

public final class SystemPaths {

	private static final List paths;

	/**
	 * A null or empty map returns before the file is touched. Otherwise any existing file is
	 * deleted and rewritten. An IOException while writing is logged with the last line built, and
	 * the writer is still closed.
	 */
	private static void writeHashFile(Map m, String hashPath) // 1 prop -> 1 line
			throws IOException {
		String line = null;
		FileWriter out = null;

		try {

			if (m == null || m.isEmpty()) {
				ScanLog.appendErrorLog("Input is NULL or empty");
				return;
			}
			File outputFile = new File(hashPath);
			if (outputFile.exists()) {
				outputFile.delete();
			}

			outputFile.createNewFile();
			out = new FileWriter(hashPath, true);
			out.write((new StringBuilder()).append(Stopwatch.currentTimestamp())
					.append(System.getProperty("line.separator")).toString());
			for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
				java.util.Map.Entry entry = (java.util.Map.Entry) i.next();
				line = (new StringBuilder()).append(entry.getValue())
						.append("=").append(entry.getKey()).toString();
				out.write((new StringBuilder()).append(line)
						.append(System.getProperty("line.separator"))
						.toString());
			}
		} catch (IOException ioe) {
			ScanLog.appendErrorLog((new StringBuilder())
					.append("Saving was interrupted at ").append(line)
					.append(ioe.getMessage()).toString());
		} finally {
			if (out != null)
				out.close();
		}
	}

	public static boolean isSystemPath(String Path) {
		for (Iterator i = paths.iterator(); i.hasNext();) {
			String path = (String) i.next();
			// A textual prefix test, so /system/app/Foo.apk matches the seeded /system/app.
			if (Path.startsWith(path))
				return true;
		}

		return false;
	}

	private static void addSystemPath(String Path) {
		// Null and duplicate prefixes are ignored, so each prefix appears at most once.
		if (Path != null && !paths.contains(Path))
			paths.add(Path);
	}

	static {
		paths = new ArrayList(1);
		paths.add("/system/app");
	}
}
