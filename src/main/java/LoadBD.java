/*
 * Builds a 40-column cave grid in the owning ColorBD's Cave array from a level resource, and
 * recolours a loaded image's palette for the chosen cave. LoadLevel reads one level record through
 * ReadLevelData, fills the grid, scatters random objects with RandomC64, draws the border, then
 * replays the record's dot, line and rectangle commands through the Draw helpers, passing every
 * object code through Translate first. ReadImage must fill imgData before SetImagePalette rewrites
 * its PLTE chunk. The constructor stores the ColorBD and its midlet in static fields, so the
 * LoadBD built most recently decides which grid every instance draws into.
 */
import java.io.InputStream;

// ################################################################################
// LoadBD 
// ################################################################################

public class LoadBD
{
  private static final boolean DEBUG = false;
  private static ColorBD MyColorBD;
  private static MyGameBase midlet;

  public  byte[] imgData;
  public  int imgLength;

  // ==============================================================================
  public LoadBD (ColorBD colorbd)
  {
    MyColorBD = colorbd;
    midlet = MyColorBD.midlet;
    // Fixed 3072-byte buffer; ReadImageData never reads past it, so only the first 3072 bytes of
    // an image are kept.
    imgData = new byte[3072];
  }

// ------------------------------------------------------------------------------
 // 16-bit pseudo random generator working on two 8-bit halves with carry
 public static int RandomC64 (int Random)
 {
   // Worked example: seed 0 gives 0x0013 (19); seed 19 gives low byte 147+19=166 and high byte 9,
   // so 9*256+166 = 2470. Only the low 16 bits of the argument are used, and the result stays in
   // 0..65535.
   int l    = Random & 0xff;
   int h    = (Random >> 8) & 0xff;

   int r1   = (h & 1) << 7;       // rotation part 1
   int r2   = (l >> 1) & 0x7f;    // rotation part 2

   // The low byte adds its own bit 0 moved to bit 7, then 0x13 plus the carry; each carry out of a
   // byte feeds the next addition, as on an 8-bit CPU.
   int sum   = l + ((l & 0x01) << 7);
   int carry = sum >> 8;
   sum   = (sum & 0xff) + carry + 0x13;
   carry = sum >> 8;
   l     = sum & 0xff;
   // The high byte takes the first carry plus its bit 0 rotated to bit 7, then the low byte's
   // upper seven bits with the second carry.
   sum   = h + carry + r1;
   carry = sum >> 8;
   sum   = (sum & 0xff) + carry + r2;
   h     = sum & 0xff;

   return(h * 256 + l);
 }

 // ----------------------------------------------------------------------------
 private byte Translate (int c)
 {
   // Maps a raw object code from the level data to the code stored in Cave; c must index one of
   // replace's 64 entries.
   return MyColorBD.midlet.replace[c];
 }
 
//-----------------------------------------------------------------------------
private void DrawLine (int x, int y, int aLength, int aDirection, short id)
{
  // Only the start point, a length of 1..40 and a direction of 0..7 are checked, so the caller
  // must keep the whole line inside the grid.
  if ((x < 0) || (x > 39) ||
    (y < 0) || (y > 24) ||
    (aLength < 1) || (aLength > 40) ||
    (aDirection < 0) || (aDirection > 7))
    return;

  for (int counter=1; counter <= aLength; counter++)
  {
    MyColorBD.Cave[40*y + x] = (byte)id;

    // Directions step clockwise from up: 0 up, 2 right, 4 down, 6 left, odd values diagonal; e.g.
    // direction 2 from (0,24) for 40 steps fills all of row 24.
    x += MyColorBD.midlet.DrawLine_X[aDirection];
    y += MyColorBD.midlet.DrawLine_Y[aDirection];
  }
}

// ------------------------------------------------------------------------------
private void DrawFilledRect (int x, int y, int aWidth, int aHeight,
                             short id, short fid)
{
  int counter1, counter2;

  // Fills the width-by-height area with fid first, then DrawRect overwrites the edge cells with
  // id; DrawRect's bounds check covers only the outline, so the caller keeps the area on the grid.
  for(counter1=0; counter1 < aWidth; counter1++)
    for(counter2=0; counter2 < aHeight; counter2++)
      MyColorBD.Cave[40*(y + counter2) + x + counter1] = (byte)fid;
  DrawRect(x, y, aWidth, aHeight, id);
}

//-----------------------------------------------------------------------------
private void DrawRect (int x, int y, int aWidth, int aHeight, short id)
{
  int counter1;

  // Check for Errors
  if((x < 0) || (x > 39) ||
     (y < 0) || (y > 24) ||
     (aWidth < 1) || (aWidth > 40) ||
     (aHeight < 0) || (aHeight > 22))
    return;

  // Draw the top and bottom lines
  for(counter1=0; counter1 < aWidth; counter1++) {
    // Rows y and y+aHeight-1 form the top and bottom edges; e.g. DrawRect(0, 2, 40, 22, ...) draws
    // rows 2 and 23.
    MyColorBD.Cave[40*y + x + counter1] = (byte)id;
    MyColorBD.Cave[40*(y + aHeight - 1) + x + counter1] = (byte)id;
  }

  // Draw the left and right vertical lines
  for(counter1=0; counter1 < aHeight; counter1++){
    // Columns x and x+aWidth-1 form the sides, covering rows y to y+aHeight-1.
    MyColorBD.Cave[40*(y + counter1) + x] = (byte)id;
    MyColorBD.Cave[40*(y + counter1) + x + aWidth - 1] = (byte)id;
  }
}

// ==============================================================================
private short[] ReadLevelData (String file, int level)
{
  InputStream is;
  int i = 0;
  int l = 0;
  // Bytes 0..25 hold the fixed header values and the object commands start at 26, ending at a 255
  // byte.
  short[] data = new short[512];
  try
  {
    is = getClass().getResourceAsStream("/res_bd/"+file);
    is.read(); // skip 2-byte header
    is.read();
    // Each earlier level is a 26-byte header followed by commands up to a 255 byte, so skipping
    // that many records reaches the wanted one.
    for(l=0; l<level; l++)
    {
      for(i=0; i<26; i++) is.read();
      while(is.read() != 255);     // read and discard
    }
    data[i++] = (short)level;
    for(i=0; i<26; i++)
    {
    int b = is.read(); 
    data[i] = (short)b;
    }
    i = 26;
    for(;;)
    {
      int b = is.read();
      data[i] = (short)b; 
      // The 255 terminator is kept in data because LoadLevel's command loop stops on it.
      if (b==255 || b==-1) break; else i++;  // read until 255
    }
    is.close();
  }
  catch(Exception e)
  {
    // Errors are only printed; the caller still gets the buffer, with zeros wherever nothing was
    // read.
    System.out.println("ReadLevelData Exception: "+e);
  }

  return data;
}

//-----------------------------------------------------------------------------
public boolean LoadLevel (String GameFile, int level, int difficulty) 
{
  // level % 20 picks one of 20 cave records through the caves order table, so levels 20 and up
  // reuse the same caves.
  short[] buf = ReadLevelData(GameFile, midlet.caves[level % 20] );
  
  // Pre-fills all 960 cells (24 rows of 40) with translated code 1, the same code used where no
  // random entry applies.
  for(int j=0; j<960; j++)
    MyColorBD.Cave[j] = Translate(1); // Fill all

  MyColorBD.caveTimer   = buf[0]; // get basic level stuff
  MyColorBD.caveWTimer  = buf[0];
  MyColorBD.caveGemVal  = buf[1];
  MyColorBD.caveXGemVal = buf[2];
  // Seed, gems and time each have five slots starting at 3, 8 and 13, so difficulty is expected in
  // 0..4 to pick a slot.
  MyColorBD.caveGems    = buf[8+difficulty]; // (1-byte) gems
  MyColorBD.caveTime    = buf[13+difficulty]; // (1-byte) time

  int seed = buf[3+difficulty];
  // Random rows 1..21 land at offset 80, i.e. grid rows 3..23, inside the border drawn below; the
  // seed chains from cell to cell, so the same seed always rebuilds the same cave.
  for(int y=1; y<=21; y++)
    for(int x=0; x<=39; x++)
    {
      int ID = 1;
      seed = RandomC64(seed);
      // The new seed's high byte is compared with four thresholds at 22..25; each threshold above
      // it sets ID to its object at 18..21, so the last match wins, and matching none leaves code
      // 1.
      short prob = (short)((seed & 0xFF00) >> 8); // (1-byte) random
      // Set random object for this position:
      for(int r=0; r<=3; r++)
        if(prob < buf[22+r]) ID = buf[18+r];
      MyColorBD.Cave[80 + 40*y + x] = Translate((byte)ID);
    }

  // Border: an outline over rows 2..23, then direction 2 (right) draws all 40 cells of row 24.
  DrawRect (0, 2, 40, 22, Translate(7));
  DrawLine (0, 24, 40, 2, Translate(7));

  // create objects in memory
  int cd = 26; // start of objects
  try
  {
    // Commands run until a 255 byte; each starts with a byte whose top two bits give the mode and
    // low six bits the object code, followed by its operands.
    for(; buf[cd]!=255; cd++)
    {
      int x, y;
      int c = buf[cd];
      short ID = (short)(c & 63);
      switch( ((c & 192) >> 6) ) // mode:
      {
        // Draw dot
        case 0: cd++;x = buf[cd]; cd++;y = buf[cd];
                MyColorBD.Cave[40*y + x] = Translate(ID);
                // Object 37 also records the player's start; the row is stored as y-2, two less
                // than the grid row it was drawn in.
                if(ID == 37)  //  Rockford! Store pos
                {
                  MyColorBD.posX = x;
                  MyColorBD.posY = y-2;
                }
                break;
        // Draw line
        case 1: cd++;x = buf[cd]; cd++;y = buf[cd];
                cd++;int l = buf[cd];
                cd++;int d = buf[cd];
                DrawLine (x, y, l, d, Translate(ID));
                break;
        // Draw rectangle (filled)
        case 2: cd++;x = buf[cd];
                cd++;y = buf[cd];
                cd++;int w = buf[cd];
                cd++;int h = buf[cd];
                cd++;short FID = buf[cd];
                DrawFilledRect (x, y, w, h, Translate(ID), Translate(FID));
                break;
        // Draw rectangle (outlined)
        case 3: cd++;x = buf[cd];
                cd++;y = buf[cd];
                cd++;w = buf[cd];
                cd++;h = buf[cd];
                DrawRect (x, y, w, h, Translate(ID));
                break;
      } //switch
    } //for
  } catch (Exception e) {
    // An index out of range ends command drawing but keeps what was drawn so far; LoadLevel still
    // returns true.
    System.out.println("Level Draw: "+e);
  }
  buf = null;
  return true;
}

// ================================================================================
private int ReadImageData (String file)
{
  InputStream is;
  int len=0;
  try
  {
    is = getClass().getResourceAsStream("/res_bd/"+file);
    // Reads up to 3072 bytes; a stream may return fewer in one call, so it reads on to the end.
    int n;
    while (len < 3072 && (n = is.read(imgData, len, 3072 - len)) > 0) len += n;
    is.close();
  }
  catch(Exception e)
  {
    System.out.println("ReadImageData(): "+e);
  }

  // imgLength is the count actually read, up to 3072, and keeps a partial count if reading failed
  // midway.
  imgLength = len;
  return imgLength;
}

// ------------------------------------------------------------------------------
public void ReadImage (String file)
{
  // ReadImageData's return value is dropped here; imgLength holds it.
  ReadImageData(file);
}

// ------------------------------------------------------------------------------
public void SetImagePalette (int pal)
{
  byte[] d = imgData;
  int[]   c = midlet.rgb;
  // colors 0 selects tblA and any other value tblB; p is the start of the cave's 4-entry row, e.g.
  // pal 4 gives caves[4]=16 and p=64.
  int[]   t = (MyColorBD.midlet.colors == 0)?midlet.tblA:midlet.tblB;
  int p = midlet.caves[pal % 20] * 4;
  // Only the first 256 bytes are searched for the PLTE tag; if it is absent, the image stays as
  // read.
  for(int i=0; i<256; i++)
    if ( d[i]==0x50 && d[i+1]==0x4C && d[i+2]==0x54 && d[i+3]==0x45 )
    {
      System.out.println("PLTE at "+i);
      // overwrite the palette entries following the "PLTE" tag
      int i1 = i+4;
      // Nine RGB entries (27 bytes) are written: entries 0, 1, 2 and 5 take row slots 0, 3, 1 and
      // 2 directly, and the rest average two slots per channel, e.g. entry 3 is (slot 0 + slot
      // 3)/2; each slot value indexes rgb at value*3.
      d[i1++] = (byte)c[t[p+0]*3+0];                                d[i1++] = (byte)c[t[p+0]*3+1];                                d[i1++] = (byte)c[t[p+0]*3+2]; // 0
      d[i1++] = (byte)c[t[p+3]*3+0];                                d[i1++] = (byte)c[t[p+3]*3+1];                                d[i1++] = (byte)c[t[p+3]*3+2]; // 1
      d[i1++] = (byte)c[t[p+1]*3+0];                                d[i1++] = (byte)c[t[p+1]*3+1];                                d[i1++] = (byte)c[t[p+1]*3+2]; // 2
      d[i1++] = (byte)((c[t[p+0]*3+0] + c[t[p+3]*3+0])/2);        d[i1++] = (byte)((c[t[p+0]*3+1] + c[t[p+3]*3+1])/2);        d[i1++] = (byte)((c[t[p+0]*3+2] + c[t[p+3]*3+2])/2); // 3
      d[i1++] = (byte)((c[t[p+2]*3+0] + c[t[p+3]*3+0])/2);        d[i1++] = (byte)((c[t[p+2]*3+1] + c[t[p+3]*3+1])/2);        d[i1++] = (byte)((c[t[p+2]*3+2] + c[t[p+3]*3+2])/2); // 4
      d[i1++] = (byte)c[t[p+2]*3+0];                                d[i1++] = (byte)c[t[p+2]*3+1];                                d[i1++] = (byte)c[t[p+2]*3+2]; // 5
      d[i1++] = (byte)((c[t[p+0]*3+0] + c[t[p+2]*3+0])/2);        d[i1++] = (byte)((c[t[p+0]*3+1] + c[t[p+2]*3+1])/2);        d[i1++] = (byte)((c[t[p+0]*3+2] + c[t[p+2]*3+2])/2); // 6
      d[i1++] = (byte)((c[t[p+0]*3+0] + c[t[p+1]*3+0])/2);        d[i1++] = (byte)((c[t[p+0]*3+1] + c[t[p+1]*3+1])/2);        d[i1++] = (byte)((c[t[p+0]*3+2] + c[t[p+1]*3+2])/2); // 7
      d[i1++] = (byte)((c[t[p+1]*3+0] + c[t[p+2]*3+0])/2);        d[i1++] = (byte)((c[t[p+1]*3+1] + c[t[p+2]*3+1])/2);        d[i1++] = (byte)((c[t[p+1]*3+2] + c[t[p+2]*3+2])/2); // 8
      // the chunk's CRC-32 covers its type and data, so it is made anew for the new palette
      int len = ((d[i-4] & 0xff) << 24) | ((d[i-3] & 0xff) << 16) | ((d[i-2] & 0xff) << 8) | (d[i-1] & 0xff);
      int crc = 0xffffffff;
      // Reflected CRC-32 with polynomial 0xEDB88320, run bit by bit over the 4 tag bytes and len
      // data bytes.
      for(int j=i; j<i+4+len; j++)
      {
        crc ^= d[j] & 0xff;
        for(int k=0; k<8; k++)
          crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
      }
      crc = ~crc;
      for(int j=0; j<4; j++)
        d[i+4+len+j] = (byte)(crc >>> (24 - 8*j));
      // Only the first PLTE found is rewritten.
      break;
    }
}


}
