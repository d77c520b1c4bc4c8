/*
 * Holds the active signature entries and the first-piece length bounds that SignatureLoader sets.
 */
package net.jalnero.junos.pulse.android.signature;

import java.util.ArrayList;
import java.util.List;

public final class SignatureSet
{
  public List<SignatureEntry> entries = new ArrayList();
  public int maxSize;
  public int minSize;
  public int flags = 0;
}
