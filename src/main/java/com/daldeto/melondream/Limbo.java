package com.daldeto.melondream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import satellite.Satellite;

// This screen waits for the login result

public class Limbo extends Activity {
  private Handler handler;
  private LoginPoller poller;

  private class LoginPoller implements Runnable {
    private long startTime;

    private boolean failLogin() {
      AppState.state = 20;
      Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.bad_pass), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
      toast.show();
      return false;
    }

    private boolean succeedLogin(String[] lines) {
      AppState.state = 30;
      Intent intent = new Intent(Limbo.this, Antechamber.class);
      intent.putExtra("title", lines[1]);
      intent.putExtra("motd", lines[2]);
      startActivity(intent);
      return false;
    }

    private boolean handleReport(String[] lines) {
      if (lines[0].equals("busy")) {
        return true;
      }
      return lines[0].equals("success")
          ? succeedLogin(lines)
          : failLogin();
    }

    private boolean queryReport() {
      String response = Satellite.comm("report");
      String[] lines = response.split("\\n");
      return handleReport(lines);
    }

    private boolean waitOrQuery() {
      if (startTime == 0) {
        startTime = System.currentTimeMillis() + 2000;
      }
      return System.currentTimeMillis() < startTime || queryReport();
    }

    // Poll the server
    public void run() {
      if (AppState.state == 21) {
        if (waitOrQuery()) {
          handler.postDelayed(poller, 200);
        } else {
          finish();
        }
      }
    }
  };

  public void onBackPressed() {
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
    poller = new LoginPoller();
  }

  public void onPause(){
    super.onPause();
    handler.removeCallbacks(poller);
  }

  public void onResume() {
    super.onResume();
    if (AppState.state != 21) {
      finish();
    } else {
      handler.post(poller);
    }
  }
}
