package com.zentania.newsflash;

import com.zentania.newsflash.common.InternalReaderActivity;

/**
 * The application's reader activity
 */
public class ReaderActivity extends InternalReaderActivity {

}
