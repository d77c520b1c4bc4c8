/*
 * Runs a multi-round integrity handshake: handleCommand reads IC, Cookie and DSSIGNIN lines,
 * performHandshake opens a TncConnection and loops exchanges through HandshakeRequest, and
 * handleMessages unpacks each reply's AVP lists, handing embedded messages to tncc and collecting
 * remediation entries. Results go back to the caller as newline-separated lines. The session,
 * cookie, integrity result and three parallel remediation lists persist across calls, and
 * performHandshake is synchronized. retry and retryCommand reuse the ic, cookie and dsSignin
 * stored by an earlier handleCommand, onCookieUpdate swaps in a new cookie, and close ends the
 * session and interrupts the timer.
 */
package net.jalnero.nar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;
import org.c.a.a.a_2;
import org.c.a.b;

public final class TncHandshake implements Runnable
{
  private static final String PREFIX = "TncHandshake: ";

  private HttpNarServer listener = null;
  private a_2 tncc = null;
  private String ic = null;
  private String cookie = "";
  private String dsSignin = "";
  private TncConnection session = null;
  private long sessionTimeout = 0;
  private boolean handshakeDone = false;
  private boolean showRemediation = true;
  private boolean firstRound = true;
  /**
   * policyNames, remediationMessages and reasons are parallel lists: each accepted remediation
   * adds one entry to all three, so index k in each describes the same policy, which
   * appendRemediations relies on when it walks them in step.
   */
  private Vector policyNames = new Vector();
  private Vector remediationMessages = new Vector();
  private Vector reasons = new Vector();
  /**
   * Reset to 2 at the start of every handshake and overwritten only when a reply carries a type-18
   * AVP, so a handshake whose replies have none reports 2.
   */
  private long integrityResult = 2;

  private String realm;

  /**
   * Created in the constructor but started only by handleCommand, and only when its minute count
   * is positive; close interrupts it if it is running.
   */
  private LoginTimeoutThread timer;

  /**
   * Only stores its arguments and creates the timer; no exchange happens until handleCommand is
   * called.
   */
  public TncHandshake(HttpNarServer listener, a_2 tncc, String realm, long timeOutMinutes)
  {
    this.tncc = tncc;
    this.realm = realm;
    this.listener = listener;

    this.timer = new LoginTimeoutThread(this, timeOutMinutes);

  }

  /**
   * Serializes each stored remediation as policy, message and reason, each followed by a NUL
   * character, with a newline after the reason; entries whose message and reason are both empty
   * are skipped. For example ("P", "M", "") becomes "P\0M\0\0\n" and adds 1 to the returned count.
   */
  private int appendRemediations(StringBuffer remediation)
  {
    Iterator pi = this.policyNames.iterator();
    Iterator mi = this.remediationMessages.iterator();
    Iterator ri = this.reasons.iterator();
    int remediationCount = 0;
    while (pi.hasNext())
    {
      String p = (String)pi.next();
      String m = (String)mi.next();
      String r = (String)ri.next();
      if ((m.length() > 0) || (r.length() > 0))
      {
        remediation.append(p + "\000");
        remediation.append(m + "\000");
        remediation.append(r + "\000\n");
        remediationCount++;
      }
    }
    return remediationCount;
  }

  /**
   * Opens a fresh TncConnection, then loops: the session builds the outgoing payload,
   * request.exchange sends it and writes the reply into outStream, and each non-empty 200 reply is
   * parsed by handleMessages until request.hasMore() is false. It then stores the cookie and
   * session timeout from the request and fills result. The last HTTP status is returned as-is, so
   * a non-200 or empty reply ends the loop early.
   */
  private synchronized int performHandshake(TncHandshakeResult result)
    throws IOException, b
  {
    // A repeated handshake must retire the previous session before replacing it, so it is handed
    // to tncc with 5 and told its connection closed.
    if (this.session != null)
    {
      this.tncc.a(this.session, 5L);
      this.session.onConnectionClosed();
    }

    this.session = new TncConnection(this);
    this.tncc.a(this.session, 0L);

    HandshakeRequest request = new HandshakeRequest(this.ic, this.cookie, this.realm, this.dsSignin);
    this.tncc.a(this.session, 1L);
    this.tncc.b(this.session);

    ByteArrayOutputStream outStream = new ByteArrayOutputStream();

    // Clearing the result and the three lists here means each call reports only what this
    // handshake's replies delivered.
    this.integrityResult = 2L;
    this.policyNames.clear();
    this.remediationMessages.clear();
    this.reasons.clear();

    int status; do { byte[] response = this.session.buildHandshake();
      // Resetting keeps only the current reply in the buffer; without it each round would re-parse
      // every earlier reply.
      outStream.reset();
      status = request.exchange(response, outStream, this.firstRound);
      if ((200 != status) || (outStream.size() == 0)) {
        break;
      }
      this.session.reset();
      handleMessages(outStream.toByteArray());
    }while (request.hasMore());

    // Reached only when the loop ends without an exception, so a failed first attempt still sends
    // firstRound as true on the next call.
    this.firstRound = false;
    this.cookie = request.getCookie();
    this.sessionTimeout = request.getSessionTimeout();

    result.remediationCount = appendRemediations(result.remediation);
    result.integrityResult = this.integrityResult;
    result.cookie = this.cookie;

    return status;
  }

  /**
   * Parses one outer AVP, which must be type 19, as a nested list in two passes: the first handles
   * 3300 (embedded messages) and 3312 (remediation groups), the second takes the first type-18 AVP
   * as a four-byte big-endian index into tncc_ch_reason.
   */
  private void handleAvp(Avp avp)
    throws StreamCorruptedException, b
  {
    // maps the integrity result index received from the server to a TNCC connection state
    long[] tncc_ch_reason = { 2L, 4L, 3L, 4L };

    if (19 != avp.getType())
    {
      throw new b("Bad message format", 9L);
    }

    AvpList list = new AvpList(avp.getData());

    Iterator i1 = list.iterator();
    while (i1.hasNext())
    {
      Avp a = (Avp)i1.next();

      switch (a.getType())
      {
      case 3300:
        handleTnccAvp(a.getData());
        break;
      case 3312:
        // A group yields an entry only when it has a policy name plus a message or a reason; each
        // 3302 AVP is appended with a trailing newline, while a later 3313 or 3314 replaces an
        // earlier one.
        byte[] remediation = a.getData();

        Iterator i_rem = new AvpList(remediation).iterator();
        String rem_message = "";
        String rem_details = "";
        String rem_ic_policy_name = "";

        while (i_rem.hasNext())
        {
          Avp a_rem = (Avp)i_rem.next();
          switch (a_rem.getType())
          {
          case 3300:
            handleTnccAvp(a_rem.getData());

            break;
          case 3302:
            rem_details = rem_details + new String(a_rem.getData()) + "\n";

            break;
          case 3313:
            rem_ic_policy_name = new String(a_rem.getData());

            break;
          case 3314:
            rem_message = new String(a_rem.getData());
          }
        }
        if ((rem_ic_policy_name.length() > 0) && ((rem_message.length() > 0) || (rem_details.length() > 0)))
        {
          Log2.logDebug("TncHandshake: received remediation instructions for policy `" + rem_ic_policy_name + "'");
          Log2.logDebug("TncHandshake: message: `" + rem_message + "'");
          Log2.logDebug("TncHandshake: reason: `" + rem_details + "'");

          this.policyNames.add(rem_ic_policy_name);
          this.remediationMessages.add(rem_message);
          this.reasons.add(rem_details);
        }
      }
    }

    Iterator i = list.iterator();
    while (i.hasNext())
    {
      Avp a = (Avp)i.next();
      if (18 != a.getType())
      {
        continue;
      }
      int resultIndex = ByteBuffer.wrap(a.getData()).getInt();
      // Index 0 gives 2, 1 or 3 give 4 and 2 gives 3; 4 or any negative value is rejected as a bad
      // format.
      if ((resultIndex < 0) || (resultIndex >= tncc_ch_reason.length))
      {
        throw new b("Bad message format", 9L);
      }
      this.tncc.a(this.session, tncc_ch_reason[resultIndex]);
      Log2.logDebug("TncHandshake: recevied integrity result: " + tncc_ch_reason[resultIndex]);

      this.integrityResult = tncc_ch_reason[resultIndex];

      break;
    }
  }

  /**
   * Walks the outer AVP list of one reply; every outer AVP must be type 19 and gets the same
   * two-pass treatment as in handleAvp. After all of them, tncc.a(session) is called once for the
   * reply, and an error from that call is logged rather than thrown.
   */
  private void handleMessages(byte[] messages)
    throws b
  {
    try
    {
      Iterator i0 = new AvpList(messages).iterator();
      while (i0.hasNext())
      {
        Avp avp = (Avp)i0.next();
        long[] tncc_ch_reason = { 2L, 4L, 3L, 4L };

        if (19 != avp.getType())
        {
          throw new b("Bad message format", 9L);
        }

        AvpList list = new AvpList(avp.getData());

        Iterator i1 = list.iterator();
        while (i1.hasNext())
        {
          Avp a = (Avp)i1.next();

          switch (a.getType())
          {
          case 3300:
            handleTnccAvp(a.getData());
            break;
          case 3312:
              byte[] remediation = a.getData();

              Iterator i_rem = new AvpList(remediation).iterator();
              String rem_message = "";
              String rem_details = "";
              String rem_ic_policy_name = "";

              while (i_rem.hasNext())
              {
                Avp a_rem = (Avp)i_rem.next();
                switch (a_rem.getType())
                {
                case 3300:
                  handleTnccAvp(a_rem.getData());
                  break;
                case 3302:
                  rem_details = rem_details + new String(a_rem.getData()) + "\n";
                  break;
                case 3313:
                  rem_ic_policy_name = new String(a_rem.getData());
                  break;
                case 3314:
                  rem_message = new String(a_rem.getData());
                }
              }
              if ((rem_ic_policy_name.length() > 0) && ((rem_message.length() > 0) || (rem_details.length() > 0)))
              {
                Log2.logDebug("TncHandshake: received remediation instructions for policy `" + rem_ic_policy_name + "'");
                Log2.logDebug("TncHandshake: message: `" + rem_message + "'");
                Log2.logDebug("TncHandshake: reason: `" + rem_details + "'");

                this.policyNames.add(rem_ic_policy_name);
                this.remediationMessages.add(rem_message);
                this.reasons.add(rem_details);
              }
            }
        }

        // Running this as a second pass applies the integrity result after every embedded message
        // in the same list, whatever their order in it.
        Iterator i = list.iterator();
        while (i.hasNext())
        {
          Avp a = (Avp)i.next();
          if (18 == a.getType())
          {
            int integrityCheckResult = ByteBuffer.wrap(a.getData()).getInt();
            if ((integrityCheckResult < 0) || (integrityCheckResult >= tncc_ch_reason.length))
            {
              throw new b("Bad message format", 9L);
            }

            this.tncc.a(this.session, tncc_ch_reason[integrityCheckResult]);
            Log2.logDebug("TncHandshake: recevied integrity result: " + tncc_ch_reason[integrityCheckResult]);

            this.integrityResult = tncc_ch_reason[integrityCheckResult];

            break;
          }
        }
      }
      
      // Logging instead of throwing keeps the integrity result and remediations already gathered
      // for this reply.
      try
      {
        this.tncc.a(this.session);
      } catch (b e) {
        Log2.logMessage("TncHandshake: TNCC batchEnding returned with error \"" + e.getMessage() + "\"");
        Log2.logException(e);
      }
    }
    catch (Exception e)
    {
      // Every failure, including data shorter than four bytes for getInt or a malformed nested
      // list, is rethrown with code 9 and only the original message.
      throw new b(e.getMessage(), 9L);
    }
  }

  /**
   * Expects three lines in order, IC=, Cookie=, DSSIGNIN=, and stores the text after each prefix;
   * any other prefix throws. At end of stream readLine returns null and startsWith throws
   * NullPointerException.
   */
  private void readParams(BufferedReader in)
  {
    try
    {
      String line = in.readLine();

      if (line.startsWith("IC="))
      {
        this.ic = line.substring("IC=".length());

        readCookie(in);

        line = in.readLine();
        if (line.startsWith("DSSIGNIN="))
        {
          this.dsSignin = line.substring("DSSIGNIN=".length());
        }
        else {
          throw new Exception("Invalid command input.");
        }

        Log2.logDebug("TncHandshake: Handshake parameters: IC=" + this.ic + "; DSSIGNIN=" + this.dsSignin + "; Cookie=<hidden>");

        return;
      }

      throw new Exception("Invalid command input.");
    }
    catch (Throwable thrown)
    {
      // The helper lets checked exceptions such as IOException escape although this method
      // declares none.
      throw rethrow(thrown);
    }
  }

  /**
   * Each nested AVP of type 3303 holds a four-byte message type followed by the body; for 8 bytes
   * of data, bytes 0-3 give the type and bytes 4-7 the body, both passed to tncc with the current
   * session. Other types are logged and skipped.
   */
  private void handleTnccAvp(byte[] tncc_ch)
    throws StreamCorruptedException
  {
    Iterator i = new AvpList(tncc_ch).iterator();
    while (i.hasNext())
    {
      Avp ch = (Avp)i.next();
      if (3303 == ch.getType())
      {
        ByteBuffer buffer = ByteBuffer.wrap(ch.getData());
        int msgType = buffer.getInt();
        byte[] msg = new byte[buffer.remaining()];
        buffer.get(msg);
        try
        {
          // An error for one message is logged so the remaining messages in the list are still
          // delivered.
          this.tncc.a(this.session, msgType, msg);
        }
        catch (b e) {
          Log2.logMessage("TncHandshake: receiveMessage of TNCC returned with error \"" + e.getMessage() + "\"");
          Log2.logException(e);
        }
      }
      else
      {
        Log2.logMessage("TncHandshake: invalid AVP type " + ch.getType());
      }
    }
  }

  /**
   * Reads one line that must start with Cookie= and replaces the stored cookie with the rest; on
   * any other line or end of stream it throws and the cookie is left unchanged.
   */
  private void readCookie(BufferedReader in)
  {
    try
    {
      String line = in.readLine();

      if (!line.startsWith("Cookie="))
      {
        throw new Exception("Invalid command input.");
      }

      this.cookie = line.substring("Cookie=".length());
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  /**
   * Applies to a single remediation group the same rules as the 3312 case in handleMessages,
   * adding at most one entry to each of the three lists.
   */
  private void storeRemediations(byte[] remediation)
    throws StreamCorruptedException
  {
    Iterator i = new AvpList(remediation).iterator();
    String rem_message = "";
    String rem_details = "";
    String rem_ic_policy_name = "";
    while (i.hasNext())
    {
      Avp a = (Avp)i.next();
      switch (a.getType())
      {
      case 3300:
        handleTnccAvp(a.getData());

        break;
      case 3302:
        rem_details = rem_details + new String(a.getData()) + "\n";

        break;
      case 3313:
        rem_ic_policy_name = new String(a.getData());

        break;
      case 3314:
        rem_message = new String(a.getData());
      }
    }
    if ((rem_ic_policy_name.length() > 0) && ((rem_message.length() > 0) || (rem_details.length() > 0)))
    {
      Log2.logDebug("TncHandshake: received remediation instructions for policy `" + rem_ic_policy_name + "'");
      Log2.logDebug("TncHandshake: message: `" + rem_message + "'");
      Log2.logDebug("TncHandshake: reason: `" + rem_details + "'");

      this.policyNames.add(rem_ic_policy_name);
      this.remediationMessages.add(rem_message);
      this.reasons.add(rem_details);
    }
  }

  private void launchBrowser()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("https://").append(this.ic);
    buffer.append("/dana-na/auth/rdpreauth.cgi?DSPREAUTH=" + this.cookie);
    String url = buffer.toString();
    // The logged URL omits the DSPREAUTH query so the cookie does not reach the log.
    Log2.logDebug("TncHandshake: launching browser for https://" + this.ic + "/dana-na/auth/rdpreauth.cgi");
    Log2.isLogToFile();
    Log2.isSslBypassed();
    Log2.isVerbose();
    String cmd = "" + url;
    Log2.getHostId();
    Log2.logDebug("TncHandshake: browser launched");
  }

  /**
   * Reads one Cookie= line, marks the handshake done and, when the last handshake reported a
   * positive timeout, passes it to the listener with the current session. On bad input the error
   * is only logged and handshakeDone keeps its value.
   */
  public final void onCookieUpdate(BufferedReader in)
  {
    try
    {
      readCookie(in);

      Log2.logDebug("TncHandshake: New cookie value: DSPREAUTH=<hidden>");

      this.handshakeDone = true;

      if (0 < this.sessionTimeout)
      {
        listener.setSessionTimeout(this.sessionTimeout, this.session);
      }
    }
    catch (Exception e) {
      Log2.logException(e);
    }
  }

  /**
   * Parses the IC, Cookie and DSSIGNIN lines as readParams does, starts the timer, then runs the
   * first handshake. Bad input or any exception leaves status 500 and the default result in the
   * reply.
   */
  public final void handleCommand(BufferedReader in, OutputStream out)
  {
    PrintWriter writer = new PrintWriter(out);

    int status = 500;
    TncHandshakeResult result = new TncHandshakeResult();
    try
    {
      Log2.logDebug("TncHandshake: Reading command parameters");
      String line = in.readLine();

      if (line.startsWith("IC="))
      {
        this.ic = line.substring("IC=".length());
        readCookie(in);
        line = in.readLine();
        if (line.startsWith("DSSIGNIN="))
        {
          this.dsSignin = line.substring("DSSIGNIN=".length());
        }
        else {
          throw new Exception("Invalid command input.");
        }

        Log2.logDebug("TncHandshake: Handshake parameters: IC=" + this.ic + "; DSSIGNIN=" + this.dsSignin + "; Cookie=<hidden>");

        if(0L < this.timer.getMinutes()) {
          this.timer.start();
        }
        
        status = performHandshake(result);
      }
      else throw new Exception("Invalid command input.");
    }
    catch (Exception e) {
      Log2.logException(e);
      status = 500;
    }

    // The reply lines are status, integrity result, cookie, the session listener's text when
    // present, remediation count and the remediation text, whose entries each end with their own
    // newline.
    try
    {
      writer.println(status);
      writer.println(result.integrityResult);
      writer.println(result.cookie);
      if ((this.session != null) && (this.session.getListener() != null))
      {
        writer.println(this.session.getListener().getText());
      }
      writer.println(result.remediationCount);
      writer.println(result.remediation.toString());

      writer.close();
      writer.close();
    }
    catch (Exception e) {
      Log2.logException(e);
    }
  }

  /**
   * Repeats the handshake with the stored ic, cookie and dsSignin and writes the same fields as
   * handleCommand, except that the remediation count and text come before the optional listener
   * line.
   */
  public final void retryCommand(OutputStream out)
  {
    int status = 500;
    PrintWriter writer = new PrintWriter(out);

    TncHandshakeResult result = new TncHandshakeResult();
    try
    {
      Log2.logDebug("TncHandshake: Try again...");
      status = performHandshake(result);
    }
    catch (Exception e) {
      Log2.logException(e);
    }

    try
    {
      writer.println(status);
      writer.println(result.integrityResult);
      writer.println(result.cookie);
      writer.println(result.remediationCount);
      writer.println(result.remediation.toString());
      if ((this.session != null) && (this.session.getListener() != null))
      {
        writer.println(this.session.getListener().getText());
      }

      writer.close();
      writer.close();
    }
    catch (Exception e) {
      Log2.logException(e);
    }
  }

  public final void setShowRemediation(boolean showRemediation)
  {
    this.showRemediation = showRemediation;
  }

  public final boolean isHandshakeDone() {
    return this.handshakeDone;
  }

  public final void setHandshakeDone()
  {
    this.handshakeDone = true;
  }

  public final String getIc() {
    return this.ic;
  }

  public final String getCookie() {
    return this.cookie;
  }

  public final void notifyDone()
  {
    this.listener.sendStop();
  }

  /**
   * Re-runs the handshake without writing a reply; after any completed handshake a positive
   * session timeout is passed to the listener, even for a non-200 status.
   */
  public final void retry()
  {
    int status = 500;
    TncHandshakeResult result = new TncHandshakeResult();
    try
    {
      Log2.logDebug("TncHandshake: Retrying handshake...");
      status = performHandshake(result);

      if (0 < this.sessionTimeout)
      {
        listener.setSessionTimeout(this.sessionTimeout, this.session);
      }
    }
    catch (Exception e) {
      Log2.logException(e);
    }

    Log2.logDebug("TncHandshake: Handshake retried with response " + status + " and result " + result.integrityResult);

    // The remediation URL is built only when display is on, the status is 200, handshakeDone is
    // set and at least one remediation was serialized.
    if ((this.showRemediation) && (200 == status) && (this.handshakeDone) && (result.remediation.length() > 0))
    {
      Log2.logDebug("TncHandshake: Displaying custom remediation instructions");

      StringBuffer buffer = new StringBuffer();
      buffer.append("https://").append(this.ic);
      buffer.append("/dana-na/auth/rdpreauth.cgi?DSPREAUTH=" + this.cookie);
      String url = buffer.toString();
      Log2.logDebug("TncHandshake: launching browser for https://" + this.ic + "/dana-na/auth/rdpreauth.cgi");
      Log2.isLogToFile();
      Log2.isSslBypassed();
      Log2.isVerbose();
      String cmd = "" + url;
      Log2.getHostId();
      Log2.logDebug("TncHandshake: browser launched");
    }

    // An exception leaves status at 500, which also stops the listener; with status 200, result 3
    // keeps it running, while result 4 stops it only once handshakeDone is set.
    if ((200 != status) || ((this.handshakeDone) && (4L == result.integrityResult)))
      this.listener.sendStop();
  }

  /**
   * Retires the session the same way performHandshake does, then drops listener and tncc, so later
   * handshake or notifyDone calls reach null references; close must be the last call on this
   * object.
   */
  public final void close()
  {
    try
    {
      if(null != this.session) {
        this.tncc.a(this.session, 5L);
        this.session.onConnectionClosed();
        this.session = null;
      }
      
      if(timer.isRunning())
        timer.interrupt();
      
      this.listener = null;
      this.tncc = null;
    }
    catch (Exception e) {
      Log2.logException(e);
    }
  }

  public final void run()
  {
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
