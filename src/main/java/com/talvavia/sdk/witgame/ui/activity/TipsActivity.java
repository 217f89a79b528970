package com.talvavia.sdk.witgame.ui.activity;

import android.app.Activity;

// SHELL: to be written (issue work in progress)
public class TipsActivity extends Activity {
}
