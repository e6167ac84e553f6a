import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the cave, on the test cave (all dirt), paused, one step of the game at a time. */
public class CaveRulesTest {

  /**
   * Shared by all tests; each test calls reload first, so no test depends on the cave another one
   * left.
   */
  static ColorBD game;

  @BeforeClass
  public static void start() throws Exception {
    game = Host.startTestCave();
  }

  /** Loads the cave anew and pauses the game, so that only the test steps it. */
  static void reload() throws Exception {
    Host.command("restart level");
    // The load must be finished before a test calls fill, or the loader could overwrite the cells
    // the test writes.
    Host.waitFor(() -> (Boolean) Host.get("taskLoadLevel") == false);
    game.keyPressed(ColorBD.KEY_NUM0);
  }

  /**
   * Bounds are inclusive at both ends. The cell index is 80 + 40 * y + x, so (20,3) is Cave[220].
   * The value is stored as a byte, so Host.cell masks it with 0xff to read it back.
   */
  static void fill(int x0, int y0, int x1, int y1, int value) {
    for (int y = y0; y <= y1; y++)
      for (int x = x0; x <= x1; x++) ColorBD.Cave[80 + 40 * y + x] = (byte) value;
  }

  static void steps(int n) throws Exception {
    for (int i = 0; i < n; i++) Host.step();
  }

  @Test
  public void bouldersAndGemsFallRollAndKill() throws Exception {
    reload();
    // The block is cleared first, so the objects placed next move into empty cells rather than
    // into dirt.
    fill(20, 3, 30, 8, 0);
    fill(20, 3, 20, 3, 0x58);   // a boulder and a gem over space fall until they land
    fill(22, 3, 22, 3, 0x70);
    fill(25, 8, 25, 8, 0x58);   // a boulder on a boulder rolls off to the left
    fill(25, 7, 25, 7, 0x58);
    fill(28, 8, 28, 8, 0x3f);   // a falling boulder kills the player below it
    fill(28, 5, 28, 5, 0x19);
    // After a single step each object has moved one cell. It reads back with a different value
    // than the one placed.
    Host.step();
    assertEquals(0x19, Host.cell(20, 4));
    assertEquals(0x31, Host.cell(22, 4));
    assertEquals(0x19, Host.cell(24, 7));
    // Six more steps take the falling objects down to row 8. They also let the explosion at (28,8)
    // clear the 3x3 cells around the player.
    steps(6);
    assertEquals(0x58, Host.cell(20, 8));
    assertEquals(0x70, Host.cell(22, 8));
    assertEquals(0x58, Host.cell(24, 8));
    assertEquals(0, Host.cell(20, 3));
    for (int y = 7; y <= 9; y++)
      for (int x = 27; x <= 29; x++) assertEquals(0, Host.cell(x, y));
  }

  @Test
  public void firefliesAndButterfliesTurnAndExplode() throws Exception {
    reload();
    fill(20, 3, 30, 3, 0);
    fill(21, 3, 21, 3, 0x08);   // heading left, dirt below: a firefly goes straight on
    fill(24, 3, 24, 4, 0);
    fill(24, 3, 24, 3, 0x08);   // space below: it turns left, so down
    fill(27, 3, 27, 3, 0x0c);   // a butterfly heading left turns right: up is dirt, so straight on
    fill(30, 2, 30, 3, 0);
    fill(30, 3, 30, 3, 0x0c);   // space above: up
    fill(34, 3, 34, 3, 0x08);   // shut in: it turns right in place
    Host.step();
    assertEquals(0x08, Host.cell(20, 3));
    assertEquals(0x0b, Host.cell(24, 4));
    assertEquals(0x0c, Host.cell(26, 3));
    assertEquals(0x0d, Host.cell(30, 2));
    assertEquals(0x09, Host.cell(34, 3));
    fill(20, 10, 20, 10, 0x08);  // beside the player a firefly explodes into space
    fill(21, 10, 21, 10, 0x3f);
    fill(30, 10, 30, 10, 0x0c);  // and a butterfly into gems
    fill(31, 10, 31, 10, 0x3f);
    steps(6);
    for (int x = 19; x <= 21; x++) assertEquals(0, Host.cell(x, 10));
    for (int x = 29; x <= 31; x++) assertEquals(0x70, Host.cell(x, 11));
  }

  @Test
  public void amoebaGrowsThenTurnsIntoGemsOrBoulders() throws Exception {
    reload();
    // A ring of 0x42 around a three-cell hollow, with the amoeba in its middle cell.
    fill(28, 4, 32, 6, 0x42);
    fill(29, 5, 31, 5, 0);
    fill(30, 5, 30, 5, 0x10);
    // Growth does not come every step. The 2000-step bound makes a stalled amoeba fail the asserts
    // instead of hanging the test.
    for (int i = 0; i < 2000 && (Host.cell(29, 5) != 0x10 || Host.cell(31, 5) != 0x10); i++) Host.step();
    assertEquals(0x10, Host.cell(29, 5));
    assertEquals(0x10, Host.cell(31, 5));
    steps(2);  // shut in, it turns into gems
    for (int x = 29; x <= 31; x++) assertEquals(0x70, Host.cell(x, 5));
    reload();
    fill(1, 10, 38, 15, 0x10);  // 228 cells: too big, it turns into boulders
    steps(2);
    for (int x = 1; x <= 38; x++) assertEquals(0x58, Host.cell(x, 12));
  }

  @Test
  public void magicWallTurnsBouldersIntoGemsAndGemsIntoBoulders() throws Exception {
    reload();
    fill(20, 4, 30, 9, 0);
    fill(20, 7, 30, 7, 0x03);
    fill(22, 5, 22, 5, 0x19);
    fill(26, 5, 26, 5, 0x31);
    steps(2);
    assertEquals(0x31, Host.cell(22, 8));
    assertEquals(0x19, Host.cell(26, 8));
    assertEquals(0, Host.cell(22, 6));
    // wallState is a static byte, read by reflection and unboxed.
    assertEquals(1, (int) (Byte) Host.get("wallState"));
  }
}
