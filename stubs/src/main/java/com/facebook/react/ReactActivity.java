/*
 * Stand-in for React Native's ReactActivity, which runs the app's JavaScript and cannot run on a
 * JVM. It only opens the activity with a root view for the component that
 * getMainComponentName() names, where React Native would render that component.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public abstract class ReactActivity extends Activity {

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView rootView = new TextView(this);
    rootView.setText(getMainComponentName());
    setContentView(rootView);
    Log.i("ReactActivity", "Started " + getClass().getName() + " with component " + getMainComponentName());
  }
}
