package net.jalnero.junos.pulse.android.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

final class TimerHandler extends Handler {
  
  final TimeoutTimer timer;

  TimerHandler(TimeoutTimer timer) {
    this.timer = timer;
  }

  @Override
  public final void handleMessage(Message msg) {
    synchronized (timer) {
      // Locks on the timer, so start() cannot move the deadline during a check.
      if (timer.deadline - SystemClock.elapsedRealtime() <= 0)
        timer.onExpired();
      else {
        //Process the onTick() call back after the configured interval - which is in ms.
        long last = SystemClock.elapsedRealtime();

        timer.onTick();

        long delay = last + timer.intervalMillis - SystemClock.elapsedRealtime();

        while (delay < 0) delay += timer.intervalMillis;

        // 1 is the same message code as WHAT_TIMEOUT, so cancel() removes it.
        sendMessageDelayed(obtainMessage(1), delay);
      }
    }
  }
}
