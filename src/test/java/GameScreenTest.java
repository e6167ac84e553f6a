/*
 * Plays the test cave through the real key handlers. Because the game runs on its own thread, the
 * tests hold keys and then wait on posX/posY, the Cave array and private ColorBD fields read
 * through Host. All tests share one MIDlet run, and name order fixes which test runs first. Each
 * test begins with restart or newGame, so that it starts from a freshly born player. The last
 * test, job12, exits the MIDlet, so no test can follow it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays the test cave: all dirt, the entrance at (5,5), a gem left of it, a boulder at (7,5)
 *  with space right of it, and the closed exit at (5,7); one gem opens it on difficulty 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest {

  static ColorBD game;

  @BeforeClass
  public static void start() throws Exception {
    game = Host.startTestCave();
  }

  /** Holds the arrow key until the player stands at x, y. */
  static void walk(int gameAction, int x, int y) throws Exception {
    // The key stays down until the player stands there, since moves happen on the game's own steps
    // and a push may take several tries.
    game.keyPressed(game.getKeyCode(gameAction));
    Host.waitFor(() -> ColorBD.posX == x && ColorBD.posY == y);
    game.keyReleased(game.getKeyCode(gameAction));
  }

  static void key(int keyCode) {
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
  }

  /**
   * A new game from the title screen starts again at cave A, as job12 checks.
   */
  static void newGame() throws Exception {
    Host.backToTitle();
    game = Host.dash();
  }

  static void restart() throws Exception {
    Host.command("restart level");
    game = Host.born();
  }

  @Test
  public void job07ArrowsMoveDigTakeGemsPushBouldersAndSnap() throws Exception {
    restart();
    walk(Canvas.RIGHT, 6, 5);
    // The cell just left is space, so the player moved rather than dug in place.
    assertEquals(0, Host.cell(5, 5));
    walk(Canvas.RIGHT, 7, 5);  // a push works one try in eight
    assertEquals(0x58, Host.cell(8, 5));
    walk(Canvas.LEFT, 4, 5);
    // Taking the gem at (4,5) counts one gem and scores 10.
    assertEquals(1, (int) (Integer) Host.get("gemNum"));
    assertEquals(10, (int) (Integer) Host.get("score"));
    key(ColorBD.KEY_NUM1);  // fire lock: the cell above is taken, the player stays
    game.keyPressed(game.getKeyCode(Canvas.UP));
    // Waits for the dirt above to clear, not for a move.
    Host.waitFor(() -> Host.cell(4, 4) == 0);
    game.keyReleased(game.getKeyCode(Canvas.UP));
    assertEquals(0x3f, Host.cell(4, 5));
    key(ColorBD.KEY_NUM1);
    game.keyPressed(game.getKeyCode(Canvas.FIRE));  // and so with fire held
    game.keyPressed(game.getKeyCode(Canvas.DOWN));
    Host.waitFor(() -> Host.cell(4, 6) == 0);
    game.keyReleased(game.getKeyCode(Canvas.DOWN));
    game.keyReleased(game.getKeyCode(Canvas.FIRE));
    assertEquals(0x3f, Host.cell(4, 5));
  }

  @Test
  public void job09ExitOpensWithTheGemsAndLeadsToTheNextCave() throws Exception {
    restart();
    key(Canvas.KEY_STAR);  // cave T, the 20th, on difficulty 1
    game = Host.born();
    // Star from cave A goes back to the last cave, index 19.
    assertEquals(19, Host.get("LevelNo"));
    walk(Canvas.LEFT, 4, 5);
    // After the one gem, the exit cell at (5,7) changes to 5; the walk then leads back to (5,5)
    // and down to (5,6), just above the exit.
    Host.waitFor(() -> Host.cell(5, 7) == 5);
    walk(Canvas.RIGHT, 5, 5);
    walk(Canvas.DOWN, 5, 6);
    int score = (Integer) Host.get("score");
    // The time left is read before the step into the exit, where it turns into score.
    int time = ColorBD.caveTime;
    game.keyPressed(game.getKeyCode(Canvas.DOWN));
    // Leaving cave T wraps round to cave 0.
    Host.waitFor(() -> (Integer) Host.get("LevelNo") == 0);
    game.keyReleased(game.getKeyCode(Canvas.DOWN));
    // The gain lies between time-1 and time, so one tick may pass between the read and the exit;
    // with 40 left, the gain is 39 or 40.
    assertTrue((Integer) Host.get("score") - score >= time - 1);
    assertTrue((Integer) Host.get("score") - score <= time);
    game = Host.born();
    // The cave after T loads with LevelDiff 1, 2 gems needed and caveT 80.
    assertEquals(1, Host.get("LevelDiff"));
    assertEquals(2, ColorBD.caveGems);
    assertEquals(80, ColorBD.caveT);
  }

  @Test
  public void job10TimeRunsOutThenKey3AndFire() throws Exception {
    restart();
    walk(Canvas.RIGHT, 6, 5);
    // With the timer at zero, the game runs it out on its next tick.
    ColorBD.caveTime = 0;
    Host.waitFor(() -> ColorBD.caveTime < 0);
    int step = (Integer) Host.get("step");
    // step stays the same for 300 ms, because the game stops stepping once time is below zero.
    Thread.sleep(300);
    assertEquals(step, Host.get("step"));
    Host.waitFor(() -> Host.shown(game.getWidth() / 2, game.getHeight() / 2) == 0xa00000);  // the time sign
    // With the player's cell cleared, key 3 must put the player back and restart the timer at
    // caveT.
    ColorBD.Cave[Host.player()] = 0;
    key(ColorBD.KEY_NUM3);
    assertEquals(ColorBD.caveT, ColorBD.caveTime);
    assertEquals(0x3f, ColorBD.Cave[Host.player()]);
    // Steps resume after key 3.
    Host.waitFor(() -> (Integer) Host.get("step") > step);
    ColorBD.caveTime = 0;
    Host.waitFor(() -> ColorBD.caveTime < 0);
    game.keyPressed(game.getKeyCode(Canvas.FIRE));
    // Fire starts uncovering the cave anew, and born then finds the player at the entrance column,
    // x 5.
    Host.waitFor(() -> (Short) Host.get("uncovering") > 0);
    game.keyReleased(game.getKeyCode(Canvas.FIRE));
    game = Host.born();
    assertEquals(5, ColorBD.posX);
  }

  @Test
  public void job11PauseAndCaveKeys() throws Exception {
    newGame();
    key(ColorBD.KEY_NUM0);
    // The sleep lets a step already under way finish before step is read.
    Thread.sleep(200);
    int step = (Integer) Host.get("step");
    Thread.sleep(300);
    assertEquals(step, Host.get("step"));
    Host.waitFor(() -> Host.shown(game.getWidth() / 2, game.getHeight() / 2) == 0x0000a0);  // the pause sign
    key(ColorBD.KEY_NUM0);
    // A second 0 key resumes stepping.
    Host.waitFor(() -> (Integer) Host.get("step") > step);
    // Pound moves on to cave B, and star goes back to A.
    key(ColorBD.KEY_POUND);
    Host.waitFor(() -> "Cave 0/B/1".equals(Host.get("strInfo")));
    key(ColorBD.KEY_STAR);
    Host.waitFor(() -> "Cave 0/A/1".equals(Host.get("strInfo")));
    key(ColorBD.KEY_STAR);  // before cave A of difficulty 1 comes cave T of difficulty 1
    Host.waitFor(() -> "Cave 0/T/1".equals(Host.get("strInfo")));
  }

  @Test
  public void job12Commands() throws Exception {
    newGame();
    walk(Canvas.RIGHT, 6, 5);
    restart();
    // The cell dug at (6,5) holds 1 again, because the restart reloads the cave.
    assertEquals(1, Host.cell(6, 5));
    Host.command("next level");
    Host.waitFor(() -> "Cave 0/B/1".equals(Host.get("strInfo")));
    Host.command("previous level");
    Host.waitFor(() -> "Cave 0/A/1".equals(Host.get("strInfo")));
    Host.command("previous level");
    Host.waitFor(() -> "Cave 0/T/1".equals(Host.get("strInfo")));
    newGame();  // back to the title screen, and a new game from there
    assertEquals("Cave 0/A/1", Host.get("strInfo"));
    Host.command("exit");
    Host.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Host.midlet);
    // Exit ends the MIDlet and leaves GameList null.
    assertNull(Host.midlet.GameList);
  }
}
