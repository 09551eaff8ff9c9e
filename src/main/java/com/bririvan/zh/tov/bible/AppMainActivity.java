/*
 * Main reader screen; all of its behaviour comes from BaseReaderActivity2.
 */
package com.bririvan.zh.tov.bible;

import app.main.BaseReaderActivity2;

public class AppMainActivity extends BaseReaderActivity2 {
}
