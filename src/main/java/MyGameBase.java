/*
 * Serves as the MIDlet entry point and shared data holder for the game's screens. startApp starts
 * one background thread whose run loop endlessly alternates between a TitleScreen and a ColorBD
 * game canvas; each is shown, run to completion and disposed before the next is made. Public
 * fields such as mode, level, game and colors carry settings between screens. The static tables
 * hold line directions, the cave order, the object-code mapping and the palette data that LoadBD
 * reads. quit ends the app by calling destroyApp before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyGameBase extends MIDlet implements Runnable
{
  private final static boolean DEBUG = false;
  public static boolean SPACE = false;

  public Display display;
  public long time;
  public long frames;
  public long fps;
  /**
   * colors picks tblA (0) or tblB (any other value) when LoadBD recolours an image; all four
   * fields are zeroed in startApp.
   */
  public int mode, level, game, colors;
  public boolean yield;
  public boolean showFPS;   //  Display "FPS" ?
  public boolean BIGtiles;  //  Use "BIG" tiles

  /**
   * Twenty entries made in the constructor and released in destroyApp.
   */
  public int[] GameList;
  private Thread screens;   // runs the title and game screens, so that startApp returns

  /**
   * Level resource names; LoadBD opens its file argument under /res_bd/.
   */
  public static final String[] GAMEFILES = {
    "00.gam", "01.gam", "02.gam", "03.gam", "04.gam",   // 0-4
    "05.gam", "06.gam", "07.gam", "08.gam", "09.gam",   // 5-9
    "10.gam", "11.gam", "12.gam", "13.gam", "14.gam",   //10-14
    "15.gam", "16.gam", "17.gam", "18.gam", "19.gam",   //15-19
    "20.gam", "21.gam", "22.gam", "23.gam", "24.gam",   //20-24
    "25.gam", "26.gam", "27.gam", "28.gam", "29.gam",   //25-29
    "30.gam",                                           //30
    "brutalo.gam",                                      //31
    "profi1.gam", "profi2.gam", "profi3.gam",           //32-34
    "profi4.gam", "profi5.gam", "profi6.gam",           //35-37
    "profi7.gam", "profi8.gam", "profi9.gam",           //38-40
    "profi10.gam",                                      //41
    "profi13.gam","profi14.gam","profi15.gam",          //42-44
    "profi16.gam","profi17.gam","profi18.gam",          //45-47
    "profi19.gam",                                      //48
    "no1-19.gam", "no1-20.gam", "no1-21.gam",           //49-51
    "no1-22.gam", "no1-23.gam", "no1-24.gam",           //52-54
    "no1-25.gam", "no1-26.gam", "no1-27.gam",           //55-57
    "no1-30.gam", "no1-31.gam",                         //58-59
    "no1-change.gam",                                   //60
    "no1-eat1.gam"                                      //61
  };

  /**
   * Count of GAMEFILES entries, 62; GAMENAMES also has 62, so both can be indexed 0..GAMES-1.
   */
  public final int GAMES = GAMEFILES.length;

  public static final String[] GAMENAMES = {
    "BD 1",                                             // 0
    "BD 3","BD 4","BD 5","BD 6","BD 7","BD 8",          // 1-6
    "BD 9","BD 10", "BD 11",                            // 7-9
    "B-Head 1","B-Head 2","B-Head 3",                   //10-12
    "No1 1","No1 2","No1 3","No1 4","No1 5","No1 6",    //13-18
    "No1 7","No1 8","No1 9",                            //19-21
    "No1 10","No1 11","No1 12","No1 13","No1 14",       //22-26
    "No1 15","No1 16","No1 17","No1 18",                //27-30
    "Brutalo BD",                                       //31
    "Profi 1","Profi 2","Profi 3","Profi 4","Profi 5",  //32-36
    "Profi 6","Profi 7","Profi 8","Profi 9","Profi 10", //37-41
    "Profi 13","Profi 14","Profi 15","Profi 16","Profi 17","Profi 18","Profi 19",   //42-48
    "No1 19","No1 20","No1 21","No1 22","No1 23",       //49-53
    "No1 24","No1 25","No1 26","No1 27",                //54-57
    "No1 30","No1 31",                                  //58-59
    "No1 Change",                                       //60
    "No1 Eat 1"                                         //61
  };

  /**
   * Twenty letters, one per cave slot, matching the 20 entries of the caves table.
   */
  public static       String CAVENAMES = "ABCDQEFGHRIJKLSMNOPT" ;

  // ------------------------------------------------------------

  public MyGameBase ()
  {
    // Fetched once here and reused by run to switch screens.
    display     = Display.getDisplay(this);
    GameList    = new int[20];
    yield       = true;
    BIGtiles    = true;
    showFPS     = false;
  }

  // ------------------------------------------------------------

  public void startApp()
  {
    // Called again when the app resumes; the screens' thread goes on where it was.
    if (screens != null) return;
    // First start only: counters and settings begin at zero before the screen thread exists, so a
    // resume keeps them.
    time   = 0;
    frames = 0;
    fps    = 0;
    mode   = 0;
    level  = 0;
    game   = 0;
    colors = 0;
    // Started last, after the fields it reads are set.
    screens = new Thread(this);
    screens.start();
  }

  // ------------------------------------------------------------

  public void run()
  {
    // Loops forever, so each game is followed by a fresh title screen.
    while(true) {
      TitleScreen titleCanvas = new TitleScreen(this);
      display.setCurrent(titleCanvas);
      // Called directly, so this thread blocks here until the title screen finishes.
      titleCanvas.run();
      // The screen is detached before Dispose, so the display no longer shows a canvas whose
      // resources are being released.
      Display.getDisplay(this).setCurrent(null);    // Disconnect old one
      titleCanvas.Dispose();
      titleCanvas=null;
      // Garbage collection is requested so the title's memory can be reclaimed before the game
      // canvas is built.
      System.gc();

      ColorBD gameCanvas = new ColorBD(this);
      display.setCurrent(gameCanvas);
      // Blocks until the game ends; the loop then goes back to the title.
      gameCanvas.run();
      Display.getDisplay(this).setCurrent(null);
      gameCanvas.Dispose();
      gameCanvas=null;
    }
  }


  // ------------------------------------------------------------
 
  public void pauseApp ()
  {
  }

  // ------------------------------------------------------------

  public void destroyApp(boolean unconditional)
  {
    // Only GameList is released; unconditional is ignored.
    GameList = null;
  }

  // ------------------------------------------------------------
  public void quit()
  {
      // notifyDestroyed does not itself call destroyApp, so quit calls it first.
      destroyApp(false);
      notifyDestroyed();
  }

  // ------------------------------------------------------------ data tables

  public static final int[] DrawLine_X =
    { 0,  1, 1, 1, 0, -1, -1, -1 };
  /**
   * Paired with DrawLine_X, indexes 0..7 give the unit step for each direction, clockwise from
   * straight up (0,-1); DrawLine adds both on every step.
   */
  public static final int[] DrawLine_Y =
    { -1, -1, 0, 1, 1,  1,  0, -1 };
  /**
   * Maps cave slot 0..19 to a record index: every fifth slot takes 16..19 and the others run 0..15
   * in order. LoadLevel and SetImagePalette both index it with a value mod 20.
   */
  public static final int[] caves =
    { 0,1,2,3,16,4,5,6,7,17,8,9,10,11,18,12,13,14,15,19 };

  /**
   * Indexed by raw object code 0..63 from the level data through Translate; each entry is the code
   * stored in the Cave grid.
   */
  public static final byte[] replace = {
  /* 00-15 $00-$0F */ 0x00, 0x01, 0x42, 0x03, 0x3D, 0x05, 0x00, 0x04, 0x08, 0x09, 0x0A, 0x0B, 0x00, 0x00, 0x00, 0x00,
  /* 16-31 $10-$1F */ 0x58, 0x00, 0x19, 0x00, 0x70, 0x00, 0x31, 0x00, 0x00, 0x00, 0x00, 0x20, 0x21, 0x22, 0x23, 0x24,
  /* 32-47 $20-$2F */ 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x38, 0x39, 0x3A, 0x3B, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
  /* 48-63 $30-$3F */ 0x0D, 0x0E, 0x0F, 0x0C, 0x00, 0x00, 0x00, 0x00, 0x3F, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00
  };
  // 16 colors, R,G,B each
  public static int[] rgb  = {
                          0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0x8B, 0x1F, 0x00, 0x65, 0xCD, 0xA8, 0xA7, 0x3B, 0x9F, 0x4F, 0xB3, 0x17, 0x1B, 0x0D,
                          0x93, 0xF3, 0xEB, 0x5B, 0xA3, 0x47, 0x00, 0x62, 0x40, 0x00, 0xCB, 0x7B, 0x6F, 0x45, 0x45, 0x45,
                          0x83, 0x83, 0x83, 0x97, 0xFF, 0x97, 0x4F, 0x93, 0xD3, 0xBB, 0xBB, 0xBB
  };
  /**
   * Palette rows: 20 rows of 4 colour numbers 0..15, each an index into rgb after multiplying by
   * 3; SetImagePalette reads the row starting at caves[n]*4.
   */
  public static int[] tblA = {
  /*  0 00-03 $00-$03 */  0,  8, 11,  1,
  /*  4 04-07 $04-$07 */  0, 10,  4,  1,
  /*  8 08-11 $08-$0B */  0,  9,  8,  1,
  /* 12 12-15 $0C-$0F */  0,  4,  8,  1,
  /* 16 16-19 $10-$13 */  0,  9, 10,  1,
  /* 20 20-23 $14-$17 */  0, 14, 10,  1,
  /* 24 24-27 $18-$1B */  0,  9, 10,  5,
  /* 28 28-31 $1C-$1F */  0,  2, 14,  1,
  /* 32 32-35 $20-$23 */  0,  8,  4,  1,
  /* 36 36-39 $24-$27 */  0,  6,  8,  1,
  /* 40 40-43 $28-$2B */  0, 11,  8,  1,
  /* 44 44-47 $2C-$2F */  0, 12, 10,  1,
  /* 48 48-51 $30-$33 */  0,  6,  8,  5,
  /* 52 52-55 $34-$37 */  0, 12,  8,  1,
  /* 56 56-59 $38-$3B */  0,  8, 14,  1,
  /* 60 60-63 $3C-$3F */  0,  9, 10,  1,
  /* 64 64-67 $40-$43 */  0, 14,  2,  1,
  /* 68 68-71 $44-$47 */  0,  6, 15,  1,
  /* 72 72-75 $48-$4B */  0,  6,  8,  1,
  /* 76 76-79 $4C-$4F */  0,  6,  8,  1
  };
  /**
   * Same layout as tblA, used when colors is not 0.
   */
  public static int[] tblB = {
  /*  0 00-03 $00-$03 */  0,  4, 10,  1,
  /*  4 04-07 $04-$07 */  0,  8,  9,  3,
  /*  8 08-11 $08-$0B */  0, 12, 11,  1,
  /* 12 12-15 $0C-$0F */  0,  6, 14,  7,
  /* 16 16-19 $10-$13 */  0,  5,  8,  7,
  /* 20 20-23 $14-$17 */  0,  4,  9,  3,
  /* 24 24-27 $18-$1B */  0, 10,  5,  1,
  /* 28 28-31 $1C-$1F */  0,  5,  4,  1,
  /* 32 32-35 $20-$23 */  0, 12, 11,  5,
  /* 36 36-39 $24-$27 */  0,  4,  2,  7,
  /* 40 40-43 $28-$2B */  0, 14,  4,  7,
  /* 44 44-47 $2C-$2F */  0, 10,  8,  1,
  /* 48 48-51 $30-$33 */  0, 14,  2,  3,
  /* 52 52-55 $34-$37 */  0,  3, 11,  1,
  /* 56 56-59 $38-$3B */  0,  7,  5,  1,
  /* 60 60-63 $3C-$3F */  0, 11, 10,  7,
  /* 64 64-67 $40-$43 */  0, 14,  3,  7,
  /* 68 68-71 $44-$47 */  0,  9,  6,  1,
  /* 72 72-75 $48-$4B */  0,  8,  5,  7,
  /* 76 76-79 $4C-$4F */  0,  9,  8,  1
  };
}
