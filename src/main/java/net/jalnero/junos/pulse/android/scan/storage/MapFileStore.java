/*
 * Keeps a map in a static cache and persists it by Java serialization into the app-private file
 * storageMap, wrapped in a StoredMapEnvelope tagged with a version string. saveMap writes the
 * envelope. loadMap reads it back and replaces the cache only when the tag equals MAP_VERSION. On
 * a version mismatch or an unknown stored class it deletes the file instead. Errors are written to
 * the scan error log rather than thrown, except by deleteMapFile, whose IOException the callers
 * catch and log.
 */
package net.jalnero.junos.pulse.android.scan.storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

import net.jalnero.junos.pulse.android.logging.ScanLog;

public final class MapFileStore
{
	private static final String MAP_FILE_NAME = "storageMap";
	private static final String NO_MAP_MSG = "Map doesn't exist or hasn't been created.";
	private static final String CORRUPT_MAP_MSG = "Map is corrupted.";
	private static final String CREATE_FAILED_MSG = "Map was not created successfuly.";
	private static final String REMOVE_FAILED_MSG = "Could not remove map file.";
	private static final String READ_FAILED_MSG = "Could not read map file!";
	private static final String WRITE_FAILED_MSG = "Could not write to the map file!";


	/**
	 * Written into every saved envelope and compared on load, so changing this value makes
	 * existing files get deleted on their next load instead of read.
	 */
	private static final String MAP_VERSION = "1L";
	/**
	 * Starts as an empty HashMap and is replaced, not merged, by loadMap or setCachedMap;
	 * getCachedMap hands out this same instance.
	 */
	private static Map cachedMap = new HashMap();

	// returns the size of the map file, 0 if it is missing and -1 on a read error
	private static long getMapFileSize(Context context)
	{
		long size = 0;
		try
		{
			FileInputStream fi = context.openFileInput(MAP_FILE_NAME);
			size = fi.getChannel().size();
		}
		catch (FileNotFoundException e)
		{
			// do nothing map doesn't exist.
			size = 0;
		}
		catch (IOException e)
		{
			ScanLog.appendErrorLog(NO_MAP_MSG);
			size = -1;
		}

		return size;
	}

	private static Map getCachedMap()
	{
		return MapFileStore.cachedMap;
	}

	private static void saveMap(Context context, Map map)
	{
		// An empty map writes nothing, so an existing file is left as it was.
		if (!map.isEmpty())
		{
			try
			{
				ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(
						MAP_FILE_NAME,
						Context.MODE_PRIVATE));

				// The version travels with the map so loadMap can reject a file written under
				// another tag.
				StoredMapEnvelope payload = new StoredMapEnvelope(MAP_VERSION, map);
				oos.writeObject(payload);
				oos.flush();
				oos.close();
			}
			catch (FileNotFoundException e)
			{
				// couldn't create map file.
				ScanLog.appendErrorLog(CREATE_FAILED_MSG);
			}
			catch (IOException e)
			{
				ScanLog.appendErrorLog(WRITE_FAILED_MSG);
			}
		}

	}

	private static void setCachedMap(Map map)
	{
		// just set the cache
		MapFileStore.cachedMap = map;
	}

	private static void loadMap(Context context)
	{
		// load Map object from 'storageMap'

		try
		{
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(MAP_FILE_NAME));
			StoredMapEnvelope payload = (StoredMapEnvelope) ois.readObject();

			// Only a matching tag fills the cache; otherwise the cache keeps its current map.
			if (payload.getVersion().equals(MAP_VERSION))
			{
				// safe to use this mapfile.
				cachedMap = payload.getPayload();
			}
			else
			{
				try
				{
					// get rid of this map
					deleteMapFile(context);
				}
				catch (IOException ioe)
				{
					ScanLog.appendErrorLog(REMOVE_FAILED_MSG);
				}
			}

			ois.close();
		}
		catch (FileNotFoundException e)
		{
			ScanLog.appendErrorLog(NO_MAP_MSG);
		}
		catch (StreamCorruptedException se)
		{
			// StreamCorruptedException is a subclass of IOException, so this handler is reached
			// only because it precedes the general IOException one.
			ScanLog.appendErrorLog(CORRUPT_MAP_MSG);
		}
		catch (IOException ioe)
		{
			ScanLog.appendErrorLog(READ_FAILED_MSG);
		}
		catch (ClassNotFoundException cnfe)
		{
			// A stored class that cannot be resolved would fail the same way on every load, so the
			// file is removed.
			try
			{
				deleteMapFile(context);
			}
			catch (IOException ex)
			{
				ScanLog.appendErrorLog(REMOVE_FAILED_MSG);
			}
		}
	}

	private static void deleteMapFile(Context context) throws IOException
	{

		try
		{
			// A FileNotFoundException here is rethrown with the no-map message; being an
			// IOException, callers catch it and log REMOVE_FAILED_MSG.
			FileOutputStream oos = context.openFileOutput(MAP_FILE_NAME, Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException e)
		{

			throw new FileNotFoundException(NO_MAP_MSG);
		}

		// deleteFile returns false when nothing was removed, which is turned into an IOException
		// for the caller.
		boolean result = context.deleteFile(MAP_FILE_NAME);

		if (!result)
		{
			throw new IOException(REMOVE_FAILED_MSG);
		}

		//delete succeeded
	}
}
