package net.jalnero.junos.pulse.android.util;

import android.os.Handler;
import android.os.SystemClock;

public abstract class TimeoutTimer {

  private static final int WHAT_TIMEOUT = 1;
  
  private final long timeoutMillis;
  final long intervalMillis;
  long deadline;
  /**
   * The handler is bound to the creating thread's Looper, so the timer must be built on a thread
   * that has one.
   */
  private Handler handler = new TimerHandler(this);

  /**
   * Timeout timer with a fixed timeout and tick interval, in milliseconds.
   * After the timeout onExpired() is called, before that onTick() is called every interval.
   */
  public TimeoutTimer() {
	  // With a 3-minute timeout and a 150 s interval, the first message at 150 s only ticks.
	  // Expiry is seen at the next message, at 300 s.
	  this.timeoutMillis = 3 * 60 * 1000;
	  this.intervalMillis = 2 * 60 * 1000 + 30 * 1000;
  }

  public abstract void onTick();
  public abstract void onExpired();

  /**
   * Cancel the timeout.
   */
  public final void cancel() {
    // Only stops pending messages; deadline is left unchanged.
    handler.removeMessages(WHAT_TIMEOUT);
  }

  /**
   * Starts the timer for the duration given by the timoutMillis to send a timeout message on expiration of the timer.
   */
  public final synchronized TimeoutTimer start() {
    if (timeoutMillis <= 0)
      onExpired();
    else {
      deadline = SystemClock.elapsedRealtime() + timeoutMillis;
      // The first message is sent after one interval, not after the timeout.
      handler.sendMessageDelayed(handler.obtainMessage(WHAT_TIMEOUT), intervalMillis);
    }
    return this;
  }
  
}
