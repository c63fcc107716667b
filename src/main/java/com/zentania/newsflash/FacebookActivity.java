package com.zentania.newsflash;

import com.zentania.sdk.ZentaniaActivities;

/**
 * Empty body; all behaviour is inherited from ZentaniaActivities.AppCompatActivity.
 */
public class FacebookActivity extends ZentaniaActivities.AppCompatActivity
{
}
