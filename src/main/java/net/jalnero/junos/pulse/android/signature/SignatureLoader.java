/*
 * Reads a text signature list line by line into SignatureSet entries and records the smallest and
 * largest first-piece lengths. Each line has the form "name=hex", and the hex may be split into
 * pieces by "*". Entries named as certificate hashes are sent into hash maps that go to AllowList
 * and DenyList instead of into the set. load checks the stream, parses it, computes the size
 * bounds and sets the shared signatureCount that FileScanLogger later reports.
 */
package net.jalnero.junos.pulse.android.signature;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalnero.junos.pulse.android.cert.signature.AllowList;
import net.jalnero.junos.pulse.android.cert.signature.DenyList;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.HexUtils;

public final class SignatureLoader extends SignatureBase
{
  private int maxSize;
  private int minSize;

  public SignatureLoader()
  {
    signatures = new SignatureSet();
  }

  /**
   * On a null or empty list minSize and maxSize keep their previous values, which are 0 for a new
   * loader. Example: first pieces of 4, 9 and 2 bytes give min 2 and max 9.
   */
  private void computeSizeBounds(List<SignatureEntry> entries)
  {
    if ((entries == null) || (entries.isEmpty())) {
      return;
    }
    minSize = ((SignatureEntry)entries.get(0)).getFirstPieceLength();
    maxSize = minSize;
    for (int i = 1; i < entries.size(); i++) {
      maxSize = Math.max(maxSize, ((SignatureEntry)entries.get(i)).getFirstPieceLength());
      minSize = Math.min(minSize, ((SignatureEntry)entries.get(i)).getFirstPieceLength());
    }
  }

  // Offsets of the delimiter (searched from index 1 on), followed by the text length.
  private static int[] findDelimiterOffsets(String text, String delimiter)
  {
    List offsets = new ArrayList(1);
    int loc = 0;
    // Searching from loc + 1 skips index 0, so a delimiter at the very start is not treated as a
    // split. For "0A0B*0C0D" the loop finds 4 and the length is then appended, giving [4, 9].
    while (-1 != (loc = text.indexOf(delimiter, loc + 1)))
    {
      offsets.add(Integer.valueOf(loc));
    }
    offsets.add(Integer.valueOf(text.length()));

    int[] newOffsets = new int[1];
    if (!offsets.isEmpty()) {
      newOffsets = new int[offsets.size()];
      for (int i = 0; i < offsets.size(); i++) {
        newOffsets[i] = ((Integer)offsets.get(i)).intValue();
      }
    }
    return newOffsets;
  }

  /**
   * Recomputes the bounds from the set's own entries and also refreshes signatureCount, like the
   * end of load.
   */
  private void updateSizeBounds()
  {
    List<SignatureEntry> entries = signatures.entries;
    if ((entries != null) && (!entries.isEmpty())) {
      minSize = ((SignatureEntry)entries.get(0)).getFirstPieceLength();
      maxSize = minSize;
      for (int i = 1; i < entries.size(); i++) {
        maxSize = Math.max(maxSize, ((SignatureEntry)entries.get(i)).getFirstPieceLength());
        minSize = Math.min(minSize, ((SignatureEntry)entries.get(i)).getFirstPieceLength());
      }
    }
    signatures.maxSize = maxSize;
    signatures.minSize = minSize;

    signatureCount = (signatures.entries.size() + DenyList.getInstance().getHashes().size());
  }

  private void parseSignatures(InputStream in)
    throws IOException
  {
    DataInputStream sigIn = new DataInputStream(in);
    BufferedReader reader = new BufferedReader(new InputStreamReader(sigIn));

    Map certHashes = new HashMap();
    Map mcertHashes = new HashMap();
    String line;
    // Reading stops at the end of the stream or at the first empty line, whichever comes first.
    while ((line = reader.readLine()) != null) 
	{
      // An empty line ends the signature list.
      if (line.length() <= 0) {
        break;
      }
      SignatureEntry entry = new SignatureEntry((byte) 0);

      // Splits on the first "=", so the hex part may itself contain "=". A line without "=" aborts
      // the whole load with an IOException, because this throw sits outside the per-entry catch.
      int separatorOffset = line.indexOf("=");
      if (separatorOffset < 0) {
        throw new IOException(line + " is not properly formatted.");
      }
      entry.setName(line.substring(0, separatorOffset));
      String hex = line.substring(separatorOffset + 1);

      int[] separatorOffsets = findDelimiterOffsets(hex, "*");

      // Certificate entries are still split into pieces below, but because they are disabled they
      // never enter the set. Their hex is kept only if HexUtils.isMd5Hex accepts it.
      if (entry.getName().contains("A.Cert"))
      {
        if (HexUtils.isMd5Hex(hex)) {
          certHashes.put(hex, entry.getName());
        }
        entry.disable();
      }
      else if (entry.getName().contains("A.MCert."))
      {
        if (HexUtils.isMd5Hex(hex)) {
          mcertHashes.put(hex, entry.getName());
        }
        entry.disable();
      }
      try
      {
        entry.setPieceCount(separatorOffsets.length);
        // Pieces lie between consecutive offsets and skip the "*" itself: with offsets [4, 9], the
        // pieces are hex[0..4) and hex[5..9).
        entry.addPiece(HexUtils.parseHex(hex.substring(0, separatorOffsets[0])));
        for (int i = 1; i < entry.getPieceCount(); i++) {
          entry.addPiece(HexUtils.parseHex(hex.substring(separatorOffsets[(i - 1)] + 1, separatorOffsets[i])));
        }
        // Only active (status 0) entries are added; disabled certificate entries fall through.
        switch (entry.getStatus())
        {
        case 0:
          signatures.entries.add(entry);
        }
      }
      catch (IOException e)
      {
        // A bad piece drops only this entry and logs it through ScanLog, so ScanLog needs a logger
        // set before loading.
        ScanLog.logResult(entry.getName(), e.getMessage());
      }
    }
    reader.close();
    AllowList.getInstance().setHashes(certHashes);
    DenyList.getInstance().setHashes(mcertHashes);
  }

  public final void load(InputStream inputStream)
    throws IOException
  {
    // When available() returns zero the stream is treated as empty, so a stream that has no bytes
    // ready is rejected even if data would follow.
    if ((inputStream == null) || (inputStream.available() <= 0)) {
      throw new IOException("Input file was empty.");
    }
    parseSignatures(inputStream);
    computeSizeBounds(signatures.entries);
    signatures.maxSize = maxSize;
    signatures.minSize = minSize;

    // Counts active entries plus DenyList hashes; FileScanLogger.summarize copies this value as
    // the known-virus count.
    signatureCount = (signatures.entries.size() + DenyList.getInstance().getHashes().size());
  }
}
