/*
 * Base class for signature holders; it carries the loaded signature set and a signature count
 * shared across the process.
 */
package net.jalnero.junos.pulse.android.signature;

public class SignatureBase
{
  public static final int STATUS_ACTIVE = 0;
  public static final int STATUS_PENDING = 1;
  public static final int STATUS_DISABLED = -1;
  public static int signatureCount = 0;
  protected SignatureSet signatures;

  public final SignatureSet getSignatures()
  {
    return this.signatures;
  }
}
