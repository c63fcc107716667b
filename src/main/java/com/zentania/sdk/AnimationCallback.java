package com.zentania.sdk;

/**
 * Told when an animation ends, on its handler's thread.
 */
abstract class AnimationCallback {

    /**
     * The handler on whose thread onComplete runs.
     */
    final DelayedHandler m_handler;

    AnimationCallback(DelayedHandler handler) {
        m_handler = handler;
    }

    abstract void onComplete(boolean isOk);
}
