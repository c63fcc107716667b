package com.zentania.newsflash;

import com.zentania.newsflash.common.InternalSettings;

/**
 * This class implements SettingsActivity
 */
public class Settings extends InternalSettings {

}
