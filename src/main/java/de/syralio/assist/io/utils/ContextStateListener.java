/*
 * Callback that reports a boolean state change together with its Context.
 */
package de.syralio.assist.io.utils;

import android.content.Context;

public interface ContextStateListener {
  void onStateChanged(boolean state, Context context);
}
