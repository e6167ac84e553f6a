/*
 * Checks that starting a game loads cave A of the first game file as its record says and draws it
 * with a status line over it. It also checks that the loader finds an entrance and an exit in
 * every cave, and that the tile picture takes a cave's colours. The class starts the MIDlet once
 * and dashes into the first cave. The first test reads Cave, posX/posY and the layers as that
 * start left them. The second test loads other caves into the same Cave array, so it restarts the
 * level and waits for the player afterwards.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

public class CaveTest {

  static ColorBD game;

  @BeforeClass
  public static void start() throws Exception {
    Host.start();
    game = Host.dash();
  }

  /**
   * Reads a private Sprite field of ColorBD by reflection; the status digits are sprites whose
   * frame is the digit shown.
   */
  static int frame(String sprite) throws Exception {
    return ((Sprite) Host.get(sprite)).getFrame();
  }

  @Test
  public void job6CaveLoadsFromItsRecord() throws Exception {
    int[] rec = new int[128];
    InputStream in = getClass().getResourceAsStream("/res_bd/00.gam");
    // Skips the two bytes before the record, so the 128 values read are indexed as in the record.
    in.skip(2);
    for (int i = 0; i < rec.length; i++) rec[i] = in.read();
    int[] length = {3, 5, 6, 5};
    // Objects start at offset 26 and run until a 255; the top two bits of each object's first byte
    // pick its length, so a first byte of 37 has top bits 0 and steps 3 bytes.
    for (int i = 26; rec[i] != 255; i += length[rec[i] >> 6]) {
      // An object of kind 37 holds x and then y of the player's start, and its y is two more than
      // posY.
      if (rec[i] == 37) {
        assertEquals(rec[i + 1], ColorBD.posX);
        assertEquals(rec[i + 2] - 2, ColorBD.posY);
      }
    }
    assertEquals(0x3f, ColorBD.Cave[Host.player()]);
    // Rows 0 and 21 and columns 0 and 39 all hold 4: the cave is 40 by 22 cells, starting at index
    // 80 of Cave.
    for (int x = 0; x < 40; x++) {
      assertEquals(4, ColorBD.Cave[80 + x]);
      assertEquals(4, ColorBD.Cave[80 + 21 * 40 + x]);
    }
    for (int y = 0; y < 22; y++) {
      assertEquals(4, ColorBD.Cave[80 + y * 40]);
      assertEquals(4, ColorBD.Cave[80 + y * 40 + 39]);
    }
    assertEquals(rec[8], ColorBD.caveGems);
    assertEquals(rec[13], ColorBD.caveT);
    assertEquals("Cave 0/A/1", Host.get("strInfo"));
    // uncovered: each cell shows its object's tile
    TiledLayer land = (TiledLayer) Host.get("Land");
    for (int y = 0; y < 22; y++)
      for (int x = 0; x < 40; x++)
        if ((ColorBD.Cave[80 + y * 40 + x] & 0xff) == 1) assertEquals(1, land.getCell(x, y));
    // the status line lies over the cave: gems needed, time, score
    assertEquals(rec[8] / 10, frame("gemsD3"));
    assertEquals(rec[8] % 10, frame("gemsD4"));
    assertEquals(rec[13] / 100, frame("timeH"));
    assertEquals(0, frame("sprP1"));
    Host.waitFor(() -> Host.shown(5, 9) == 0xffdc00);
    // and the cave lies under it, once
    LayerManager layers = (LayerManager) Host.get("GraphicsManager");
    int tiled = 0;
    for (int i = 0; i < layers.getSize(); i++) if (layers.getLayerAt(i) instanceof TiledLayer) tiled++;
    assertEquals(1, tiled);
    // A LayerManager draws its last index first, so the cave lies beneath every sprite.
    assertSame(land, layers.getLayerAt(layers.getSize() - 1));
  }

  @Test
  public void job6EveryGameFileHoldsTwentyCavesWithEntranceAndExit() throws Exception {
    game.keyPressed(ColorBD.KEY_NUM0);  // pause, so that only LoadLevel writes the cave
    LoadBD level = new LoadBD(game);
    for (int g = 0; g < MyGameBase.GAMEFILES.length; g++) {
      for (int l = 0; l < 20; l++) {
        level.LoadLevel(MyGameBase.GAMEFILES[g], l, 0);
        int entrances = 0, exits = 0;
        // Counts entrance and exit values over the first 1000 cells of Cave; each cave must hold
        // exactly one of each.
        for (int i = 0; i < 1000; i++) {
          if (ColorBD.Cave[i] == 0x38) entrances++;
          if (ColorBD.Cave[i] == 0x3d) exits++;
        }
        assertEquals(MyGameBase.GAMEFILES[g] + " " + l, 1, entrances);
        assertEquals(MyGameBase.GAMEFILES[g] + " " + l, 1, exits);
      }
    }
    // Leaves a running cave with a born player, since LoadLevel left the last cave of the last
    // file in Cave.
    Host.command("restart level");
    Host.born();
  }

  @Test
  public void paletteTakesTheColoursOfTheCavesEntry() throws Exception {
    LoadBD level = new LoadBD(game);
    level.ReadImage("BD-classic_16x16.png");
    level.SetImagePalette(4);
    // Cave 4's four colours sit in tblA from caves[4]*4: palette entry 0 takes the first, 1 the
    // fourth, 2 the second and 5 the third, and entries 3 and 4 are not checked.
    int p = MyGameBase.caves[4] * 4;
    int[] t = MyGameBase.tblA;
    int[] entries = {t[p], t[p + 3], t[p + 1], -1, -1, t[p + 2]};
    int plte = 0;
    while (level.imgData[plte] != 'P' || level.imgData[plte + 1] != 'L') plte++;
    for (int e = 0; e < entries.length; e++) {
      for (int c = 0; c < 3; c++) {
        if (entries[e] >= 0) assertEquals(MyGameBase.rgb[entries[e] * 3 + c], level.imgData[plte + 4 + e * 3 + c] & 0xff);
      }
    }
    // 3 lies half way between 0 and 1
    assertEquals((MyGameBase.rgb[t[p] * 3] + MyGameBase.rgb[t[p + 3] * 3]) / 2, level.imgData[plte + 4 + 9] & 0xff);
    // the recoloured picture decodes: its first tile, dirt, has entry 2's colour
    Image tiles = Image.createImage(level.imgData, 0, level.imgLength);
    int[] rgb = new int[1];
    // Pixel (0,0) lies in the first tile.
    tiles.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    assertEquals(Host.rgb(t[p + 1]), rgb[0] & 0xffffff);
  }
}
