// Robolectric shadow, part of the device stand-in (see DeviceAdbDaemon.kt): Robolectric keeps a
// calling identity per thread but leaves Binder.clearCallingIdentity() a no-op. A provider that
// clears the shell's identity to call out as the app needs it done as Android does it: the app's
// own uid until restoreCallingIdentity() puts the caller's back.
package com.priritix.agent.host;

import android.os.Binder;
import android.os.Process;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

@Implements(Binder.class)
public class ShadowShellBinder extends ShadowBinder {
  private static final Map<Long, CallingIdentity> saved = new ConcurrentHashMap<>();
  private static final AtomicLong tokens = new AtomicLong();

  @Implementation
  protected static long clearCallingIdentity() {
    CallingIdentity own = CallingIdentity.newBuilder()
        .setUid(Process.myUid()).setPid(Process.myPid()).setUserHandle(Process.myUserHandle()).build();
    CallingIdentity previous = setCallingIdentityForCurrentThread(own);
    long token = tokens.incrementAndGet();
    if (previous != null) saved.put(token, previous);
    return token;
  }

  @Implementation
  protected static void restoreCallingIdentity(long token) {
    setCallingIdentityForCurrentThread(saved.remove(token));
  }
}
