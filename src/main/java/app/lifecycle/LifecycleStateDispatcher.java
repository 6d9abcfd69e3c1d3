/*
 * Replays lifecycle calls on a LifecycleCallback so it catches up with the state its host has
 * already reached. When run, it reads that state and the saved Bundle through the host's static
 * accessors.
 */
package app.lifecycle;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleStateDispatcher implements Runnable {
   LifecycleStateDispatcher(LifecycleFragmentHost owner, LifecycleCallback currCallback, String key) {
      host = owner;
      callback = currCallback;
      bundleKey = key;
   }

   @Override
   public final void run() {
      // Each threshold adds one call in order. For a host at state 3 the callback gets onCreate,
      // onStart, then onResume; at state 0 it gets none.
      if(LifecycleFragmentHost.getState(host) > 0) {
         LifecycleCallback target = callback;
         Bundle savedState;
         if(LifecycleFragmentHost.getSavedState(host) != null) {
            savedState = LifecycleFragmentHost.getSavedState(host).getBundle(bundleKey);
         } else {
            savedState = null;
         }

         target.onCreate(savedState);
      }

      if(LifecycleFragmentHost.getState(host) >= 2) {
         callback.onStart();
      }

      if(LifecycleFragmentHost.getState(host) >= 3) {
         callback.onResume();
      }

      if(LifecycleFragmentHost.getState(host) >= 4) {
         callback.onStop();
      }

      if(LifecycleFragmentHost.getState(host) >= 5) {
         callback.onDestroy();
      }

   }

   final LifecycleFragmentHost host;
   final LifecycleCallback callback;
   final String bundleKey;
}
