package com.galvedor.phoenixproject;

import android.app.Activity;

/**
 * The launcher activity that every icon alias points at. Its screens are the React Native JavaScript,
 * which is not part of this repo.
 */
public class MainActivity extends Activity {
}
