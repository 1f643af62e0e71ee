package com.daldeto.melondream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app under Robolectric, its host here: the launcher activity from the
// manifest, then each screen the app asks for, printing what each one shows, until
// Hatch waits for the password. Run by the README's start command.

@RunWith(RobolectricTestRunner.class)
public class Launch {
  private static void print(View view, StringBuilder out) {
    // TextView comes first, so buttons and edit fields print their text; other views that are not
    // groups print nothing.
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      out.append("  ").append(text.getText());
      if (text.getHint() != null) {
        out.append(" (hint: ").append(text.getHint()).append(")");
      }
      out.append("\n");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
        print(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  // Runs the main looper until the app asks for another screen, for 10 s at most
  private static Intent nextScreen(Application app) {
    // Steps of 200 ms, 50 at most; null ends the run in start.
    for (int waited = 0; waited < 10000; waited += 200) {
      Intent next = shadowOf(app).getNextStartedActivity();
      if (next != null) {
        return next;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
    return null;
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // With no launcher activity this is null and nothing is shown.
    Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    while (next != null) {
      Class<? extends Activity> type =
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      Activity screen = Robolectric.buildActivity(type, next).setup().get();
      StringBuilder out = new StringBuilder(type.getSimpleName() + " (state " + AppState.state + "):\n");
      print(screen.findViewById(android.R.id.content), out);
      System.out.print(out);
      // Hatch waits for the password, so the run stops there.
      next = (screen instanceof Hatch) ? null : nextScreen(app);
    }
  }
}
