package com.cyroria;

import android.app.Activity;

/**
 * The base of every screen but PatientDetailsActivity.
 */
public class ParentActivity extends Activity {
}
