/*
 * Activity that opens the system input-method picker dialog when it is created, so the user can
 * switch keyboards. Its other lifecycle callbacks only log under the KeyboardPickerActivity tag.
 */
package com.privalix.inputmethod;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public class KeyboardPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("KeyboardPickerActivity", "onCreate");

        // Display the input method picker dialog
        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The system applies the chosen keyboard itself, and nothing here reads the choice.
        imeManager.showInputMethodPicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("KeyboardPickerActivity", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("KeyboardPickerActivity", "onPause");
    }

    @Override
    protected void onDestroy() {
        Log.d("KeyboardPickerActivity", "onDestroy");
        super.onDestroy();
    }
}
