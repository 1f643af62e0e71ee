package com.daldeto.melondream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

// This screen is rendered with a dialog popup

public class Corpse extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
  public void onBackPressed() {
    // Stay here forever
  }

  public void onCancel(DialogInterface dialog) {
    finish();
  }

  public void onClick(DialogInterface dialog, int id) {
    finish();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.err_title))
        .setMessage(getIntent().getStringExtra("why"))
        .setPositiveButton(getString(R.string.err_button), this)
        .setOnCancelListener(this)
        .create()
        .show();
  }

  public void onResume() {
    super.onResume();
    if (AppState.state != 0) {
      finish();
    }
  }
}
