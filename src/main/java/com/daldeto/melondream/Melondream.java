package com.daldeto.melondream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import satellite.Satellite;

// This screen shows the title while the server starts up

public class Melondream extends Activity {
  private StartupPoller poller;
  private Handler handler;
  private String filesPath;

  private LinearLayout createRootLayout() {
    LinearLayout lm = new LinearLayout(this);
    lm.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    return lm;
  }

  private TextView createTitleView() {
    TextView title = new TextView(this);
    DisplayMetrics dim = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dim);
    int appWidth = dim.widthPixels;
    String appName = getString(R.string.app_name);
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, appWidth / appName.length());
    title.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    title.setGravity(Gravity.CENTER);
    title.setText(appName);
    return title;
  }

  private void showTitleScreen() {
    LinearLayout lm = createRootLayout();
    lm.addView(createTitleView());
    setContentView(lm);
  }

  private void initState() {
    handler = new Handler();
    poller = new StartupPoller();
    filesPath = getFilesDir().getAbsolutePath();
  }

  private class StartupPoller implements Runnable {
    private long startTime;

    private boolean openHatch() {
      AppState.state = 20;
      startActivity(new Intent(Melondream.this, Hatch.class));
      return false;
    }

    private boolean openCorpse(String why) {
      AppState.state = 0;
      Intent intent = new Intent(Melondream.this, Corpse.class);
      intent.putExtra("why", why);
      startActivity(intent);
      return false;
    }

    private boolean handleReport(String[] lines) {
      if (lines[0].equals("busy")) {
        return true;
      }
      return lines[0].equals("success")
          ? openHatch()
          : openCorpse(lines[1]);
    }

    private boolean queryReport() {
      String response = Satellite.comm("report" + filesPath);
      String[] lines = response.split("\\n");
      return handleReport(lines);
    }

    private boolean waitOrQuery() {
      if (startTime == 0) {
        startTime = System.currentTimeMillis() + 2000;
      }
      return System.currentTimeMillis() < startTime || queryReport();
    }

    // Query the server
    public void run() {
      if (AppState.state == 10) {
        if (waitOrQuery()) {
          handler.postDelayed(poller, 200);
        }
      }
    }
  };

  public void onBackPressed() {
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Satellite.touch();
    showTitleScreen();
    initState();
  }

  public void onDestroy() {
    super.onDestroy();
    if (AppState.state != 10) {
      System.exit(0);
    }
  }

  public void onPause(){
    super.onPause();
    handler.removeCallbacks(poller);
  }

  public void onResume() {
    super.onResume();
    if (AppState.state != 10) {
      finish();
    } else {
      handler.post(poller);
    }
  }
}
