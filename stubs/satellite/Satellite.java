// Stand-in for the native satellite library, which links the app to its game
// server. Neither can be had here: this class keeps a small board in memory and
// answers the app's requests from it.

package satellite;

import java.io.File;

public class Satellite {
  private static final int ROWS = 24;
  private static final int COLUMNS = 32;

  private static String password;
  private static boolean[][] marked = new boolean[ROWS][COLUMNS];
  private static int markCount;
  private static String url = "";

  public static void touch() {
    password = null;
    marked = new boolean[ROWS][COLUMNS];
    markCount = 0;
    url = "";
  }

  public static String comm(String request) {
    String[] words = request.split("\n");
    if (request.equals("report")) {
      return report();
    } else if (request.startsWith("report")) {
      String path = request.substring("report".length());
      return new File(path).isDirectory() ? "success" : "error\nNo directory at " + path;
    } else if (request.equals("reveal")) {
      return reveal();
    } else if (words.length == 3 && words[0].equals("dream")) {
      return mark(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
    } else if (request.equals("dream")) {
      return markCount > 0 ? "ok" : "no";
    } else if (request.equals("wander") || request.equals("trance")) {
      return loggedIn() ? "ok" : "no";
    } else if (request.equals("cancel")) {
      password = null;
      return "ok";
    } else if (!loggedIn()) {
      password = request;
      return "ok";
    }
    return "no";
  }

  // The board as RGB bytes, row by row: marked cells green, the others dark blue
  public static byte[] getPic() {
    byte[] pic = new byte[ROWS * COLUMNS * 3];
    for (int row = 0; row < ROWS; ++row) {
      for (int col = 0; col < COLUMNS; ++col) {
        int at = (row * COLUMNS + col) * 3;
        pic[at] = (byte) (marked[row][col] ? 0x40 : 0x10);
        pic[at + 1] = (byte) (marked[row][col] ? 0xc0 : 0x10);
        pic[at + 2] = (byte) (marked[row][col] ? 0x40 : 0x60);
      }
    }
    return pic;
  }

  private static boolean loggedIn() {
    return password != null && !password.isBlank();
  }

  private static String report() {
    if (!loggedIn()) {
      password = null;
      return "fail";
    }
    return "success\nBoard of " + ROWS + " by " + COLUMNS + "\n" + markCount + " cells marked";
  }

  private static String reveal() {
    if (!loggedIn()) {
      return "error\nNobody is logged in";
    }
    return "success\n" + ROWS + "\n0\n" + ROWS + "\n" + COLUMNS + "\n0\n" + COLUMNS
        + "\n\"" + url + "\"";
  }

  private static String mark(int row, int col) {
    if (!loggedIn() || row < 0 || col < 0 || row >= ROWS || col >= COLUMNS || marked[row][col]) {
      return "no";
    }
    marked[row][col] = true;
    ++markCount;
    url = "melondream://cell/" + row + "/" + col;
    return "ok";
  }
}
