package com.daldeto.melondream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import satellite.Satellite;

// This screen is rendered with a text box and handles authentication

public class Hatch extends Activity implements TextView.OnEditorActionListener {
  private EditText input;

  private void showKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
  }

  private EditText createInput() {
    EditText editView = new EditText(this) {
      @Override
      public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
          setSelection(text.length());
        }
      }
    };
    editView.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    editView.setGravity(Gravity.CENTER);
    editView.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    editView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    editView.setHint(getString(R.string.prompt));
    editView.setOnEditorActionListener(this);
    editView.setCursorVisible(false);
    editView.setText(getString(R.string.server_id));
    return editView;
  }

  private void buildLayout() {
    LinearLayout lm = new LinearLayout(this);
    lm.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    input = createInput();
    lm.addView(input);
    setContentView(lm);
  }

  public void onBackPressed() {
    // Back is ignored on this screen
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    buildLayout();
  }

  public boolean onEditorAction(TextView t, int actionId, KeyEvent e) {
    if (AppState.state == 20) {
      switch (actionId) {
        case EditorInfo.IME_ACTION_DONE:
          hideKeyboard();
          AppState.state = 21;
          String password = input.getText().toString();
          Satellite.comm(password);
          startActivity(new Intent(this, Limbo.class));
          break;
      }
    }
    return true;
  }

  public void onPause(){
    super.onPause();
    hideKeyboard();
  }

  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    input.setText(savedInstanceState.getString("mEditText"));
  }

  public void onResume() {
    super.onResume();
    if (AppState.state != 20) {
      finish();
    } else {
      showKeyboard();
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("mEditText", input.getText().toString());
  }
}
