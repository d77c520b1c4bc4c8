/*
 * Walks a directory tree, counting every regular file it reaches and collecting lowercased paths
 * of .apk files under the external storage root. Scanning "/" first gathers candidate roots into
 * mountRoots and then walks each one. Child entries are detected as links by comparing canonical
 * and absolute paths. A link that leaves the current root is followed with its target as a new
 * root, tracked in linkRoots so mutual links end. All state is static; fileCount and apkPaths are
 * reset on each scanPath call, so calls must not overlap, and results are read afterwards through
 * getApkPaths and getMountRoots.
 */
package net.jalnero.junos.pulse.android.scan.storage;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import net.jalnero.junos.pulse.android.filetype.Constants;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.FileUtils;

public final class StorageScanner
{
	private static ArrayList apkPaths;
	private static ArrayList mountRoots = new ArrayList();
	private static int fileCount;
	private static String storageRoot = "";
	private static HashSet linkRoots = new HashSet();

	public static int scanPath(String path)
	{
		// An empty string means unset: the storage root is read once from Environment unless
		// setStorageRoot supplied one first.
		if (storageRoot.isEmpty())
		{
			storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		fileCount = 0;
		apkPaths = new ArrayList();
		File pathFile = FileUtils.canonicalFile(new File(path));

		// The raw string is compared, so only exactly "/" triggers root collection.
		if (path.equals("/"))
		{
			File[] rootContents = pathFile.listFiles();
			mountRoots.clear();

			for (File f : Arrays.asList(rootContents))
			{
				collectMountRoot(f);
			}

			// mountRoots is cleared before collection, so each root scan holds only its own
			// entries.
			Iterator<File> iter = mountRoots.iterator();

			while (iter.hasNext())
			{
				// With "/" as root every canonical path has it as prefix, so links under these
				// roots are handled only by the in-root branch of scanFileTree.
				scanFileTree(pathFile, iter.next());
			}
		}

		else
			scanFileTree(pathFile, new File(path));

		// returns the number scanned files
		return getFileCount();
	}

	public static ArrayList getMountRoots()
	{
		return mountRoots;
	}

	private static void collectMountRoot(File f)
	{
		String filename = f.getName();

		if (filename.equalsIgnoreCase("mnt"))
		{
			try
			{
				File[] contents = f.listFiles();

				for (File c : Arrays.asList(contents))
				{
					// The sdcard entry is left out here, and an entry is kept only if it can be
					// listed as a directory.
					if (!c.getName().equals("sdcard") && (c.listFiles() != null))
						mountRoots.add(FileUtils.canonicalFile(c));
				}
			}
			catch (NullPointerException e)
			{
				// Thrown when /mnt cannot be listed, since the null array reaches Arrays.asList.
				ScanLog.appendErrorLog(filename + " cannot be enumerated.");
			}
		}
		else if (filename.equalsIgnoreCase("storage"))
		{
			// The storage entry is skipped.
			return;
		}
		else if (Constants.EXCLUDED_PATHS.contains("/" + filename))
		{
			return;
		}
		else if (filename.equals("sdcard"))
		{
			// A top-level sdcard entry stands for the external storage root itself.
			mountRoots.add(new File(storageRoot));
			return;
		}
		else
		{
			File file = FileUtils.canonicalFile(f);

			// The canonical path is checked too, so an entry that resolves into an excluded
			// location is skipped.
			for (String excludedRoot : Constants.EXCLUDED_PATHS)
			{
				if (file.getAbsolutePath().startsWith(excludedRoot))
				{
					return;
				}
			}

			if (file.listFiles() != null)
			{
				mountRoots.add(file);
			}
		}
	}

	private static void scanFileTree(File root, File f)
	{

		if ((root == null) || (f == null))
			return;

		if (f.isFile())
		{
			// Every regular file counts, not only .apk files.
			fileCount++;
			String name = f.getAbsolutePath().toLowerCase();

			// name is lowercased, so storageRoot is lowercased too before the prefix test.
			if (name.startsWith(storageRoot.toLowerCase()) && (name.endsWith(".apk")))
				apkPaths.add(name);
		}

		else if (f.isDirectory())
		{
			String path = f.getAbsolutePath();

			// An exact-path match, so an excluded directory is skipped only under that exact
			// absolute path.
			if (!Constants.EXCLUDED_PATHS.contains(path))
			{
				File canonical;

				try
				{
					canonical = f.getCanonicalFile();
				}
				catch (IOException e)
				{
					// If canonicalisation fails, children are resolved against the directory as
					// given.
					canonical = f;
				}

				File[] tree = f.listFiles();

				if (tree != null)
				{
					for (File node : tree)
					{
						try
						{
							File nodeCanonical = new File(canonical, node.getName())
									.getCanonicalFile();
							File file = new File(canonical, node.getName()).getAbsoluteFile();

							// Equal paths mean the child is not a link, e.g. /a/b with b a plain
							// directory; a link /a/b to /x/y gives /x/y against /a/b.
							if (nodeCanonical.equals(file))
							{
								scanFileTree(root, node);
							}

							else
							{
								boolean scan = false;
								File nodeCanonicalRoot = FileUtils.canonicalFile(node);

								if (!nodeCanonicalRoot.getAbsolutePath()
										.startsWith(root.getAbsolutePath()))
								{
									scan = true;
									// The link leaves the current root, so the target becomes the
									// new root, limiting later links back into it. A target that is
									// already being scanned as a root further up is not entered
									// again, so links between two trees end.
									if (linkRoots.add(nodeCanonicalRoot))
									{
										scanFileTree(nodeCanonicalRoot, node);
										linkRoots.remove(nodeCanonicalRoot);
									}
								}

								else
								{
									// An in-root link to a directory is followed only if the
									// target or one of its ancestors cannot be listed; otherwise
									// the target is left for the normal walk. Links to files
									// inside the root are not counted.
									if (nodeCanonical.isDirectory())
									{
										scan = true;

										File[] nodes = nodeCanonical.listFiles();

										if (nodes != null)
										{
											File parent = nodeCanonical.getParentFile();

											while (parent != null)
											{
												File[] files = parent.listFiles();

												if (files == null)
												{
													scan = false;
													break;
												}

												parent = parent.getParentFile();
											}
										}
										else
											scan = false;

										if (!scan)
											scanFileTree(root, node);
									}
								}
							}
						}
						catch (IOException e)
						{
							// A canonicalisation failure is logged per node and the loop moves on
							// to the next child.
							ScanLog.logResult(node.getAbsolutePath(), e.getMessage());
						}
					}
				}
			}
		}

	}

	public static ArrayList getApkPaths()
	{
		// The list is replaced, not cleared, by the next scanPath call.
		return apkPaths;
	}

	// storage root path is a string at this point
	public static void setStorageRoot(String path)
	{
		// Must be set before scanPath to take effect over the Environment default.
		storageRoot = path;
	}

	// private methods
	private static int getFileCount()
	{
		return fileCount;
	}

}
