/*
 * Drives the app's screens under Robolectric, following each job from the title screen and
 * checking the shared AppState.state values it passes through: 10 at the title, 20 at Hatch, 21
 * while logging in, 30 in the antechamber, 40 in the arena, 41 after a failed reveal and 0 after a
 * start-up error. The helper methods chain the screens in order, each taking the intent the
 * previous screen started: title, Hatch after 2 s, Limbo after a password, Antechamber 2 s later,
 * Arena after the enter button. Views are found by child-index paths from the content root, so
 * reordering a screen's layout breaks these lookups. Time moves only through idle, which runs the
 * main looper's clock forward.
 */
package com.daldeto.melondream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import satellite.Satellite;

// The jobs of the app, each from its start, with the stand-in in stubs/ as the satellite.
// Native graphics, so that the board can be drawn and read back.

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Advances the main looper's clock by millis and runs every task that falls due in that span, so
   * the app's delayed callbacks fire in order without real waiting.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Each index picks a child of the view reached so far, starting at the content frame; every
   * index but the last must land on a ViewGroup or the cast throws. For example (0, 2) is the
   * third child of the screen's root layout, the antechamber's enter button.
   */
  private static View child(Activity screen, int... path) {
    View view = screen.findViewById(android.R.id.content);
    for (int i : path) {
      view = ((ViewGroup) view).getChildAt(i);
    }
    return view;
  }

  private static String text(Activity screen, int... path) {
    return ((TextView) child(screen, path)).getText().toString();
  }

  /**
   * Index 0 to 3 picks one of the arena's four buttons, which sit in the first child of the root
   * layout's second child.
   */
  private static Button button(Activity arena, int index) {
    return (Button) child(arena, 0, 1, 0, index);
  }

  private static SubsamplingScaleImageView image(Activity arena) {
    return (SubsamplingScaleImageView) child(arena, 0, 0);
  }

  // The board as drawn on screen, at the centre of a cell
  private static int drawn(Activity arena, int row, int col) {
    SubsamplingScaleImageView view = image(arena);
    // The view keeps no pixels that can be read back, so it is rendered into an offscreen bitmap
    // of its own size; this relies on the native graphics mode set on the class.
    Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(screen));
    // Source coordinates count board cells, so adding 0.5 aims at the cell's middle rather than
    // its corner; at scale 10 a cell spans about ten screen pixels, which keeps the sample off the
    // edges.
    PointF at = view.sourceToViewCoord(col + 0.5f, row + 0.5f);
    return screen.getPixel((int) at.x, (int) at.y);
  }

  // Drawing blends a little of the neighbouring cells in
  private static void assertShows(int expected, int drawn) {
    // Compares blue, green and red one byte at a time (shifts 0, 8 and 16) with a tolerance of 32
    // each and ignores alpha; an expected 0x10 passes for any drawn byte from 0x00 to 0x30.
    for (int shift = 0; shift < 24; shift += 8) {
      assertEquals((expected >> shift) & 0xff, (drawn >> shift) & 0xff, 32);
    }
  }

  // The satellite's picture, at a cell
  private static int pic(Activity arena, int row, int col) {
    // Cells are three bytes each, red, green then blue, row by row with the image's source width
    // as the row length; row 12, column 16 on a board 32 wide starts at (12 * 32 + 16) * 3 = 1200.
    byte[] pic = Satellite.getPic();
    int at = (row * image(arena).getSWidth() + col) * 3;
    // Masking with 0xff turns the signed bytes back into 0 to 255 before they are packed into a
    // colour.
    return Color.rgb(pic[at] & 0xff, pic[at + 1] & 0xff, pic[at + 2] & 0xff);
  }

  private static void longPress(Activity arena, float x, float y) {
    // Both events share one down time, and the looper runs for the system's long-press timeout
    // between them so the delayed long-press callback fires before the finger lifts.
    long now = SystemClock.uptimeMillis();
    image(arena).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    idle(ViewConfiguration.getLongPressTimeout());
    image(arena).dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
  }

  private static void longPressCell(Activity arena, int row, int col) {
    // Maps the cell's centre from board to view coordinates, so the press lands on that cell
    // whatever the current scale and pan.
    PointF at = image(arena).sourceToViewCoord(col + 0.5f, row + 0.5f);
    longPress(arena, at.x, at.y);
  }

  private static boolean selected(Button button) {
    // A button counts as selected only when all three marks agree: a trailing "!", green text and
    // the shared Typeface.DEFAULT_BOLD instance, compared by identity.
    return button.getText().toString().endsWith("!")
        && button.getCurrentTextColor() == Color.GREEN
        && button.getTypeface() == Typeface.DEFAULT_BOLD;
  }

  // Builds the screen that the app asked for last
  private <T extends Activity> ActivityController<T> next(Class<T> type) {
    // getNextStartedActivity removes the intent it returns, so each started screen can be taken
    // once, and a second call gives the one started after it or null.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // setup takes the screen through create, start and resume and makes it visible before it is
    // returned.
    return Robolectric.buildActivity(type, intent).setup();
  }

  private ActivityController<Melondream> title() {
    // Puts the shared static state at 10, the value every job here starts the title screen from.
    AppState.state = 10;
    return Robolectric.buildActivity(Melondream.class).setup();
  }

  private ActivityController<Hatch> hatch() {
    title();
    idle(2000);
    return next(Hatch.class);
  }

  private ActivityController<Limbo> login(Hatch hatch, String password) {
    EditText input = (EditText) child(hatch, 0, 0);
    input.setText(password);
    // Sends the Done action as the keyboard would, which submits the password; the state must
    // already read 21 before any looper time passes.
    input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(21, AppState.state);
    return next(Limbo.class);
  }

  private ActivityController<Antechamber> antechamber(Hatch hatch) {
    login(hatch, "melon");
    idle(2000);
    return next(Antechamber.class);
  }

  private ActivityController<Arena> arena() {
    // Index 2 of the antechamber's layout is the enter button.
    child(antechamber(hatch().get()).get(), 0, 2).performClick();
    return next(Arena.class);
  }

  @Test
  public void startUpShowsTheTitleThenOpensHatch() {
    Melondream title = title().get();
    assertEquals(app.getString(R.string.app_name), text(title, 0, 0));
    // Nothing has started at 1800 ms and Hatch has at 2000 ms, which brackets the title's
    // hand-over between those two times.
    idle(1800);
    assertNull(shadowOf(app).getNextStartedActivity());
    idle(200);
    assertEquals(20, AppState.state);
    assertNotNull(next(Hatch.class));
  }

  @Test
  public void startUpErrorOpensCorpseWithTheReasonAndExits() {
    ActivityController<Melondream> title = title();
    // Deleting the files directory makes start-up fail; File.delete succeeds on a directory only
    // when it is empty, so the assertion also proves nothing had been written there yet.
    assertTrue(app.getFilesDir().delete());
    idle(2000);
    assertEquals(0, AppState.state);
    Corpse corpse = next(Corpse.class).get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.err_title), shadowOf(dialog).getTitle().toString());
    assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getFilesDir().getPath()));
    // Both ways of closing the error dialog are tried: the positive button here, then cancel on a
    // second copy of the screen built from the same intent.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    assertTrue(corpse.isFinishing());

    corpse = Robolectric.buildActivity(Corpse.class, corpse.getIntent()).setup().get();
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    idle(0);
    assertTrue(corpse.isFinishing());

    // Back on the title screen, which exits in onDestroy (not called here: it ends the JVM)
    title.pause().resume();
    assertTrue(title.get().isFinishing());
  }

  @Test
  public void loginOpensTheAntechamberWithTitleAndMessage() {
    ActivityController<Hatch> hatch = hatch();
    EditText input = (EditText) child(hatch.get(), 0, 0);
    assertEquals(app.getString(R.string.server_id), input.getText().toString());
    assertEquals(app.getString(R.string.prompt), input.getHint().toString());
    input.setText("melon");
    // recreate checks that the typed password survives the activity being rebuilt.
    hatch.recreate();
    assertEquals("melon", text(hatch.get(), 0, 0));

    Limbo limbo = login(hatch.get(), "melon").get();
    // Limbo keeps the state at 21 until 2000 ms, then sets 30, finishes itself and opens the
    // antechamber.
    idle(1800);
    assertEquals(21, AppState.state);
    idle(200);
    assertEquals(30, AppState.state);
    assertTrue(limbo.isFinishing());
    Intent intent = next(Antechamber.class).get().getIntent();
    assertNotNull(intent.getStringExtra("title"));
    assertNotNull(intent.getStringExtra("motd"));
  }

  @Test
  public void refusedLoginGoesBackToHatchWithAToast() {
    // A request sent before start-up leaves data in the Satellite class, yet the empty password
    // that follows must still be refused.
    Satellite.comm("left over from before the start");
    ActivityController<Hatch> hatch = hatch();
    Limbo limbo = login(hatch.get(), "").get();
    idle(2000);
    assertEquals(20, AppState.state);
    assertEquals(app.getString(R.string.bad_pass), ShadowToast.getTextOfLatestToast());
    assertTrue(limbo.isFinishing());
    // With the state back at 20, Hatch stays open when resumed, and a correct password afterwards
    // still reaches the antechamber.
    hatch.pause().resume();
    assertFalse(hatch.get().isFinishing());
    assertNotNull(antechamber(hatch.get()));
  }

  @Test
  public void antechamberShowsTheLoginAndEntersTheArena() {
    Antechamber antechamber = antechamber(hatch().get()).get();
    assertEquals(antechamber.getIntent().getStringExtra("title"), text(antechamber, 0, 0));
    assertEquals(antechamber.getIntent().getStringExtra("motd"), text(antechamber, 0, 1));
    child(antechamber, 0, 2).performClick();
    assertEquals(40, AppState.state);
    assertNotNull(next(Arena.class));
  }

  @Test
  public void arenaShowsTheBoardAndKeepsItOverARotation() {
    ActivityController<Arena> controller = arena();
    Arena arena = controller.get();
    assertEquals(pic(arena, 12, 16), drawn(arena, 12, 16));
    // The board opens at scale 10 centred on source point (16, 12), the middle of a 32 by 24
    // board.
    assertEquals(10f, image(arena).getScale(), 0.001f);
    assertEquals(new PointF(16, 12), image(arena).getCenter());
    // On entry only buttons 0 and 2 are enabled, with 0 selected; 1 turns on after a cell is
    // marked and 3 after a reveal.
    assertTrue(button(arena, 0).isEnabled() && selected(button(arena, 0)));
    assertEquals(app.getString(R.string.arena0) + "!", button(arena, 0).getText().toString());
    assertFalse(button(arena, 1).isEnabled());
    assertTrue(button(arena, 2).isEnabled());
    assertFalse(button(arena, 3).isEnabled());

    button(arena, 2).performClick();
    // recreate rebuilds the activity as a rotation would; the chosen mode and the drawn board must
    // both survive it.
    arena = controller.recreate().get();
    assertEquals(pic(arena, 12, 16), drawn(arena, 12, 16));
    assertTrue(selected(button(arena, 2)));
    assertFalse(selected(button(arena, 0)));
    assertFalse(button(arena, 1).isEnabled());
  }

  @Test
  public void modeButtonsSelectWhatTheSatelliteTakes() {
    Arena arena = arena().get();
    button(arena, 2).performClick();
    assertTrue(selected(button(arena, 2)));
    assertEquals(app.getString(R.string.arena0), button(arena, 0).getText().toString());
    assertEquals(Color.WHITE, button(arena, 0).getCurrentTextColor());

    // After cancel the Satellite class treats nobody as logged in, so pressing button 0 fails:
    // that button turns off and no button stays selected.
    Satellite.comm("cancel");
    button(arena, 0).performClick();
    assertFalse(button(arena, 0).isEnabled());
    for (int i = 0; i < 4; ++i) {
      assertFalse(selected(button(arena, i)));
    }
  }

  @Test
  public void longPressMarksTheCellUnderTheFinger() {
    Arena arena = arena().get();
    longPress(arena, 5, 5);
    assertFalse(button(arena, 1).isEnabled());

    longPressCell(arena, 12, 16);
    assertTrue(button(arena, 1).isEnabled() && selected(button(arena, 1)));
    // Cell (4, 16), eight rows above the pressed one, briefly shows its colour inverted, since XOR
    // with 0xffffff flips each RGB byte (0x10 becomes 0xef), and is back to normal by 500 ms.
    assertShows(pic(arena, 4, 16) ^ 0xffffff, drawn(arena, 4, 16));
    idle(500);
    assertShows(pic(arena, 4, 16), drawn(arena, 4, 16));

    // Going back to mode 0 and pressing again leaves mode 0 selected rather than switching to 1.
    button(arena, 0).performClick();
    longPressCell(arena, 12, 16);
    assertTrue(selected(button(arena, 0)));
  }

  @Test
  public void linkOpensAfterTheNextReveal() {
    Arena arena = arena().get();
    longPressCell(arena, 12, 16);
    // The link button is still off at 4800 ms and on by 5200 ms, so the first reveal after the
    // press falls between those times.
    idle(4800);
    assertFalse(button(arena, 3).isEnabled());
    idle(400);
    assertTrue(button(arena, 3).isEnabled());
    assertShows(pic(arena, 12, 16), drawn(arena, 12, 16));
    button(arena, 3).performClick();
    Intent view = shadowOf(app).getNextStartedActivity();
    // Following the link starts a VIEW intent that carries a data URI.
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertNotNull(view.getData());
  }

  @Test
  public void backLeavesTheArenaForANewPassword() {
    ActivityController<Hatch> hatch = hatch();
    ActivityController<Antechamber> antechamber = antechamber(hatch.get());
    child(antechamber.get(), 0, 2).performClick();
    Arena arena = next(Arena.class).get();
    // Back sets the state to 20, after which the antechamber finishes itself on resume because the
    // state is no longer 30.
    arena.onBackPressed();
    assertEquals(20, AppState.state);
    assertTrue(arena.isFinishing());
    antechamber.pause().resume();
    assertTrue(antechamber.get().isFinishing());
    hatch.pause().resume();
    // An empty password is refused at this point, so the earlier login does not carry over.
    login(hatch.get(), "");
    idle(2000);
    assertEquals(app.getString(R.string.bad_pass), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void revealErrorShowsADialogThenGoesBackToHatch() {
    ActivityController<Arena> controller = arena();
    // cancel logs the Satellite class out, so the reveal due within the next 5000 ms fails and the
    // state becomes 41.
    Satellite.comm("cancel");
    idle(5000);
    assertEquals(41, AppState.state);
    // The reason is the second line of the error reply, which stays the same while nobody is
    // logged in.
    String why = Satellite.comm("reveal").split("\n")[1];
    assertEquals(why, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    // The dialog must come back with the same reason after the activity is rebuilt.
    controller.recreate();
    assertEquals(why, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    idle(0);
    assertEquals(20, AppState.state);
    assertTrue(controller.get().isFinishing());

    // The same failure is repeated, this time closing the dialog with its positive button instead
    // of cancel.
    Arena arena = arena().get();
    Satellite.comm("cancel");
    idle(5000);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    assertEquals(20, AppState.state);
    assertTrue(arena.isFinishing());
  }
}
