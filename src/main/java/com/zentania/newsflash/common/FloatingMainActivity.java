package com.zentania.newsflash.common;

import com.zentania.newsflash.MainScreen;

/**
 * The main screen as the bubble's mini app: the SDK starts it inside its overlay window, where
 * isStartedByZentania() is true.
 */
public class FloatingMainActivity extends MainScreen
{
}
