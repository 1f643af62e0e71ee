/*
 * Shows two strings from the starting intent's "title" and "motd" extras above an enter button,
 * and ties its moves to the shared static AppState.state. A click moves the state from 30 to 40
 * and opens Arena. onResume finishes this screen once the state has left 30, so returning after
 * the arena or a logout closes it instead of showing it again.
 */
package com.daldeto.melondream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// This screen shows the title and the message of the day before the arena

public class Antechamber extends Activity implements View.OnClickListener {
  private TextView createText(String text) {
    TextView view = new TextView(this);
    view.setText(text);
    return view;
  }

  private void buildLayout() {
    LinearLayout lm = new LinearLayout(this);
    lm.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    lm.setOrientation(LinearLayout.VERTICAL);
    lm.addView(createText(getIntent().getStringExtra("title")));
    lm.addView(createText(getIntent().getStringExtra("motd")));
    Button enter = new Button(this);
    enter.setText(getString(R.string.enter));
    enter.setOnClickListener(this);
    lm.addView(enter);
    setContentView(lm);
  }

  public void onClick(View source) {
    // A second tap finds the state already at 40 and starts no second Arena.
    if (AppState.state == 30) {
      AppState.state = 40;
      startActivity(new Intent(this, Arena.class));
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    buildLayout();
  }

  public void onResume() {
    super.onResume();
    if (AppState.state != 30) {
      finish();
    }
  }
}
