/*
 * Carries one handshake's outcome back to the caller; integrityResult stays 4 unless
 * performHandshake completes.
 */
package net.jalnero.nar;

public final class TncHandshakeResult
{
  private static final String PREFIX = "TncHandshakeResult: ";

  public StringBuffer remediation = new StringBuffer();
  public int remediationCount = 0;
  public long integrityResult = 4L;
  public String cookie = new String();
}
