/*
 * Process-wide singleton that relays context entered and left notifications to two WindowTask
 * sinks, and sends app entry events to a service as numbered messages. Every send first asks
 * ServiceMessenger.shouldSend whether the entry qualifies.
 */
package com.zentania.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.Collection;

class EventBridge {

  private static final Object lock = new Object();
  private static EventBridge instance = null;
  Context appContext;
  WindowTask contextEnteredSink;
  WindowTask contextLeftSink;

  private EventBridge(Context context) {
    appContext = context.getApplicationContext();
  }

  /**
   * Later calls return the first instance and ignore their context argument.
   */
  static EventBridge getInstance(Context context) {
    synchronized (lock) {
      if (instance == null) {
        instance = new EventBridge(context);
      }
    }
    return instance;
  }

  void setContextEnteredSink(WindowTask contextEnteredSink) {
    this.contextEnteredSink = contextEnteredSink;
  }

  void setContextLeftSink(WindowTask contextLeftSink) {
    this.contextLeftSink = contextLeftSink;
  }

  void forwardContextEntered(long appId, String url, String packageName) {
    // setContextEnteredSink must be called first, otherwise this throws NullPointerException. The same
    // holds for the secondary sink below.
    contextEnteredSink.handleContext(appId, url, packageName);
  }

  void forwardContextLeft(long appId) {
    contextLeftSink.handleId(appId);
  }

  void sendEvent(AppEntry info) {
    if (ServiceMessenger.shouldSend(info)) {
      Bundle data = AppEntry.toBundle(info);
      // Code 601 carries the whole entry as a bundle.
      ServiceMessenger.sendMessage(appContext, 601, data);
    }
  }

  void sendAppRemoved(AppEntry info) {
    if (ServiceMessenger.shouldSend(info)) {
      Bundle data = new Bundle();
      // Code 602 carries only the app id.
      data.putLong(SdkConstants.PayloadKeys.appIdKey, info.appId);
      ServiceMessenger.sendMessage(appContext, 602, data);
    }
  }

  /**
   * Sends one empty 603 message if at least one entry qualifies; an empty collection sends
   * nothing.
   */
  void sendAllRemoved(Collection<AppEntry> entries) {
    boolean hasEvents = false;
    for (AppEntry entry : entries) {
      if (ServiceMessenger.shouldSend(entry)) {
        hasEvents = true;
        break;
      }
    }
    if (hasEvents) {
      ServiceMessenger.sendEmptyMessage(appContext, 603);
    }
  }
}
