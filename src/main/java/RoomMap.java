import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

public class RoomMap
{
    final int scrollLimitLeft = 96;
    final int cellLimit = 64;
    final int scrollLimitRight = 112;
    final int scrollLimitDown = 80;
    final int scrollTurnX = 120;
    final int scrollTurnY = 88;
    final int tileOffsetA = 12;
    final int tileOffsetB = 8;    
    final int gridCells = 14;  //view is 14x10 cells, the buffer ring is 15x11
    final int ringSize = 10;   
    final int ringLength = 15;
    final int ringCount = 11;
    final int screenTiles = 32;
    final int screenTilesY = 32;
    final int paletteSize = 256;
    final int tileCount = 256;
    final int tileTableSize = 200;
    
    short currentPixel; //used in drawTileAt method
    int edgeRow; //map row being loaded at the edge
    int ringIndex; //array index for slot cycling method
    int pendingTicks = 0;
    public short backgroundTiles[] = new short[256 * 2];
    int cellStride; //row stride of backgroundTiles
    int cellBase;   //pixelBuffer offset of the cell being drawn
    //view of 10x14 cells
    public int pixelX; //where view starts to map
    public int pixelY;
    public int tileX;
    public int tileY;
    public int stepUp;
    public int stepDown;
    public int stepCounter;
    //for cycling 11 partial slots (15x11)
    public int spawnedLeft; //cells loaded on the left edge
    public int spawnedRight; //cells loaded on the right edge
    public int scrollPhase;
    //screen view is drawn in up to two sections per axis
    int yOffsetA;
    int yOffsetB;
    int xOffsetA;
    int xOffsetB;
    public int mapPixelWidth;
    public int mapPixelHeight;
    private int rowWidth; //size of 1 row in pixelBuffer
    private int spriteBaseX;
    private int scrollCounter; 
    private int heightA;
    private int heightB;
    private int offsetA;
    private int offsetB;
    private int widthA;
    private int widthB;
    public int visibleFlag = 1;
    public int bonusTimer = 0;
    byte tileHeight;
    byte tileWidth;
    int bitDepth;
    byte shadesPerHue;
    int scrollRow;
    int scrollCol;
    int colOffset;
    int rowOffset;
    public int objectTableOffset;
    public int tileTableOffset;
    public byte spriteColumn;    
    public byte spriteRow;
    public int doorCount;
    //map chunk data
    int roomIndex = 1; //current room/slot
    private short basePalette[][]; //palette rows of the base tile set
    private byte tileData[] = new byte[32 * tileTableSize];    
    private byte tileHueRows[] = new byte[tileTableSize]; //palette row of each tile
    /**
     * Ring of 15x11 cells. Each frame shows it through the bands set by the scroll methods.
     */
    public short pixelBuffer[] = new short[120 * 88]; //tile view copy
    byte mapData[] = new byte[2244]; //map rows start at byte 64
    
    private byte readBuffer[] = null; //used by word reading methods
    private byte scratchBuffer[] = null;
    
    /**
     * Loads map page key (1-based) into mapData and resets the view origin. Call it after
     * loadRoomData, whose roomIndex picks the background variants and whose header values size the
     * map. Call initView afterwards. Read errors are ignored, but bitDepth and the origin are
     * still reset.
     */
    public void loadMapPage(int key) 
    {
        try
        {
            InputStream in = null;
            // Five pages per file: key 7 gives Maps2.dat with page index 1, so 2048 bytes are
            // skipped.
            int i = (key - 1) / 5 + 1;
            key = (key - 1) % 5;
             //1-5 = maps1, 6-10 = maps2, etc
            in = this.getClass().getResourceAsStream("Maps" + i + ".dat");
            in.skip(key * 32 * 32 * 2); //2 bytes per tile
            new DataInputStream(in).readFully(mapData, 64, 32 * 32 * 2); //data starts at byte 64
            //variant room layouts
            i = 0;
            // Writes a background variant of 0 to 3 into the high nibble of each cell's second
            // byte, chosen by roomIndex and the cell's position. drawTileAt turns it into the
            // backgroundTiles tile drawn behind see-through pixels.
            for (int y = 0; y < screenTilesY; ++y)
            {
                for (int x = 0; x < screenTiles; ++x)
                {
                    i = 64 + (y * 32 + x) * 2;
                    key = 0;
                    if (roomIndex < 5)
                        key = 0; //base layout only
                    else if (roomIndex == 5)
                    {
                        // Room 5 uses the parity of x + y, a checkerboard of variants 0 and 1.
                        key = y % 2;
                        if (x % 2 > 0)
                            ++key;
                        if (key > 1)
                            key = 0;
                    }
                    else if (roomIndex < 7)
                        key = y % 3;
                    else if (roomIndex < 9)
                        key = y % 4;
                    else
                        key = y % 2 + (x % 2) * 2; //0 to 3
                    // The OR keeps the low nibble with the flip mode and tile bit. Existing
                    // high-nibble bits also stay, so they must be clear in the page data.
                    mapData[i + 1] = (byte)(mapData[i + 1] | key << 4);
                }
            }            
            in.close();
            in = null;
            System.gc();
        }
        catch (Exception e) {}
        this.bitDepth = 4;
        if (shadesPerHue == 4)
            this.bitDepth = 2;   //bytes per tile row: 2 at 2 bpp, 4 at 4 bpp
        // 32 cells of 8-pixel tiles make 256 pixels.
        mapPixelWidth = 32 * tileWidth;
        mapPixelHeight = 32 * tileHeight;
        pixelX = 0;
        pixelY = 0;
        tileX = 0;
        tileY = 0;
        System.gc();        
    }
    /**
     * Fills the ring with the 14x10 cells starting at map cell (x, y), skipping cells past the map
     * edge. It then leaves the bands one pixel in: scrollCounter and offsetB point at row and
     * column 1, matching the ++pixelX and ++pixelY. scrollRow 10 and scrollCol 14 name the spare
     * ring row and column, where incoming cells are loaded.
     */
    public void initView(int x, int y, boolean flag)  
    {
        this.scrollRow = 63;
        this.spriteColumn = 0;
        this.yOffsetA = -8;
        this.yOffsetB = -8; //32x32 room max
        this.xOffsetA = -8; //view starts partially off-screen        
        this.xOffsetB = -8;
        this.stepUp = this.stepDown = this.stepCounter = 0;
        this.tileX = x;
        this.tileY = y;
        this.spawnedLeft = 0;
        this.spawnedRight = 0;
        this.scrollPhase = 0;
        
        //set view based on tileX/tileY
        for (int spriteRow = 0; spriteRow < ringSize; ++spriteRow) //10 rows max
        {
            if (y + spriteRow < 33)
            {
                this.spriteRow = (byte)spriteRow;
                for (int spriteColumn = 0; spriteColumn < gridCells; ++spriteColumn) //14 columns max
                {
                    if (x + spriteColumn < screenTiles)
                    {
                        // Ring offset of a cell: row 2, column 3 with 8-pixel tiles gives 2*960 +
                        // 24 = 1944.
                        this.cellBase = spriteRow * this.tileHeight * this.rowWidth + spriteColumn * this.tileWidth;
                        this.spriteColumn = (byte)spriteColumn;                        
                        drawTileAt();
                    }
                }
            }
        }
        this.scrollRow = ringSize;
        this.scrollCol = gridCells;
        this.colOffset = 0;
        this.rowOffset = 0;
        this.spriteBaseX = 0;
        this.offsetA = 0;
        this.pixelX = this.tileX * 8;
        this.pixelY = this.tileY * 8;
        this.yOffsetA = 79;
        this.heightA = 1;
        this.heightB = 87;                
        this.scrollCounter = this.rowWidth;
        ++pixelY;
        this.xOffsetA = 111;
        this.widthA = 1;
        this.widthB = 119;
        this.offsetB = 1;
        ++pixelX;
    }
    /**
     * Loads room key's palette and background tiles from Walls.bin into backgroundTiles, with colours
     * scaled by the current GameScreen slot. Overwrites tileWidth, tileHeight, tileTableOffset and
     * objectTableOffset from the room header. Errors end the load silently.
     */
    public void loadRoomData(int key)
    {
        try //load room palette and tile set
        {
            InputStream in = null;         
            int i = 0;
            int j = 0;
            int k = 0;
            this.roomIndex = key;
            in = this.getClass().getResourceAsStream("Walls.bin"); 
            // The file starts with 2-byte little-endian offsets indexed by key - 1, counted from
            // the byte after the entry. Key 3 reads bytes 4 and 5, so its record begins at 6 plus
            // that offset.
            in.skip((key - 1) * 2);
            i = in.read(); //offset of the room record, low byte first
            j = i + (in.read() << 8);          
            in.skip(j); 
            i = in.read(); //number of shades per hue
            j = in.read(); //number of hues
            in.read(readBuffer);
            //words are stored little-endian
            int maxIndex = this.readUnsignedShort(); //number of tiles
            this.tileWidth = (byte)in.read();
            this.tileHeight = (byte)in.read();
            in.read(readBuffer);
            this.tileTableOffset = this.readUnsignedShort();
            in.read(readBuffer);
            this.objectTableOffset = this.readUnsignedShort();
            // Row width comes from the base set's shadesPerHue, so the shade count i read from
            // this record must not exceed it.
            short hueData[][] = new short[j][shadesPerHue]; 
            for (k = 0; k < j; ++k) //read hue row by row
            {
                for (int shadeIndex = 0; shadeIndex < i; ++shadeIndex) //read shade by shade
                {
                    in.read(readBuffer);
                    hueData[k][shadeIndex] = this.readTileWord();                        
                    byte red = (byte)((hueData[k][shadeIndex] >> 8) & 0xf);
                    byte green = (byte)((hueData[k][shadeIndex] >> 4) & 0xf);
                    byte blue = (byte)(hueData[k][shadeIndex] & 0xf);
                    // Each nibble is scaled by a per-slot factor over 20 and clamped to 0..15. A
                    // factor of 20 keeps it, 10 halves it, and red 12 at 30 gives 18, which is
                    // clamped to 15.
                    red = (byte)(red * GameScreen.redFactors[GameScreen.room] / 20);
                    if (red < 0)
                        red = 0;
                    if (red > 15)
                        red = 15;
                    
                    green = (byte)(green * GameScreen.greenFactors[GameScreen.room] / 20);
                    if (green < 0)
                        green = 0;
                    if (green > 15)
                        green = 15;
                    
                    // Blue, scaled the same way by its own factor.
                    blue = (byte)(blue * GameScreen.blueFactors[GameScreen.room]  / 20);
                    if (blue < 0)
                        blue = 0;
                    if (blue > 15)
                        blue = 15;
                    hueData[k][shadeIndex] = (short)(red << 8 | green << 4 | blue);
                }
            }
            System.gc();           
            // Sized for 32 bytes per tile, though only 16 per tile are read at 2 bpp.
            byte tileIndices[] = new byte[maxIndex << 5];
            new DataInputStream(in).readFully(tileIndices, 0, maxIndex << (i == 4 ? 4 : 5)); //read room tile data, 2 bpp vs 4 bpp
            byte tileHues[] = new byte[maxIndex];          
            new DataInputStream(in).readFully(tileHues, 0, tileHues.length); //read room tile hue data
            in.close();
            in = null;
            System.gc();           
            // backgroundTiles is a strip of 8 pixel rows with tiles side by side, and tile n starts
            // at column n*8. With 8-pixel tiles and tileTableOffset 8 the stride is 64, and 8 rows
            // fill all 512 entries.
            this.cellStride = tileWidth * tileTableOffset; //for backgroundTiles
            int bytesPerRow = (i == 4 ? 2 : 4); //2 bpp or 4 bpp
            int pixelIndex[][] = new int[tileHeight][tileWidth]; //tile pixel indices
            int tileRow[] = new int[bytesPerRow];
            int bufferOffset = 0; //write position in backgroundTiles
            int tileBottom = 0; //index for tileIndices[]
            for (int cellIndex = 0; cellIndex < maxIndex; ++cellIndex)
            {
                bufferOffset = cellIndex * 8; //8 pixels per tile in each row of backgroundTiles
                tileBottom = cellIndex << (i == 4 ? 4 : 5); //2 or 4 bpp
                for (int row = 0; row < tileHeight; ++row) //one tile row at a time
                {
                    if (bytesPerRow == 2) //2 bpp
                    {
                        tileRow[0] = tileIndices[tileBottom] & 0xff; //remove sign bit
                        tileRow[1] = tileIndices[tileBottom + 1] & 0xff;
                        tileBottom += 2; //decode 8 pixels from 2 bytes                        
                        for (j = 0; j < 4; ++j) //4 sets of 2 bits in a byte
                        {
                            pixelIndex[row][j] = tileRow[0] >> 6 - j * 2 & 0x3; //0 to 3 from 2 bits
                            pixelIndex[row][4 + j] = tileRow[1] >> 6 - j * 2 & 0x3;
                        }                        
                    }
                    else //4 bpp
                    {
                        for (j = 0; j < 4; ++j)
                            tileRow[j] = tileIndices[tileBottom + j] & 0xff;
                        tileBottom+= 4; //decode 8 pixels from 4 bytes
                        for (j = 0; j < 2; ++j) //2 sets of 4 bits in a byte
                        {
                            pixelIndex[row][j] = tileRow[0] >> 4 - j * 4 & 0xf; //0 to 15 from 4 bits
                            pixelIndex[row][2 + j] = tileRow[1] >> 4 - j * 4 & 0xf;
                            pixelIndex[row][4 + j] = tileRow[2] >> 4 - j * 4 & 0xf;
                            pixelIndex[row][6 + j] = tileRow[3] >> 4 - j * 4 & 0xf;
                        }
                    }
                }
                for (int row = 0; row < 8; ++row) //for 8 rows in tile
                {                    
                    for (int column = 0; column < 8; ++column) //copy 8 pixels
                        backgroundTiles[bufferOffset + column] = hueData[tileHues[cellIndex]][pixelIndex[row][column]];
                    bufferOffset += this.cellStride;
                }
            }
            tileIndices = null;
            tileHues = null;
            hueData = null;
            tileRow = null;
            pixelIndex = null;
            System.gc();
        }
        catch (Exception e3) {}
    }
    /**
     * Loads the base tile set from Rooms.tbg. shadesPerHue (colours per hue) decides 2 bpp or 4
     * bpp for every map cell drawn later. The other methods rely on readBuffer, rowWidth and
     * basePalette set here.
     */
    public RoomMap()
    {
        scratchBuffer = new byte[1];
        readBuffer = new byte[2];
        try
        {
            InputStream in = null;
            int i = 0;
            int j = 0;
            int k = 0;
            in = this.getClass().getResourceAsStream("Rooms.tbg");
            shadesPerHue = (byte)in.read(); //colours per hue
            i = in.read(); //number of hues
            in.read(readBuffer);
            int maxIndex = this.readUnsignedShort(); //number of tiles
            tileWidth = (byte)in.read();
            tileHeight = (byte)in.read();
            in.read(readBuffer);
            tileTableOffset = this.readUnsignedShort();
            in.read(readBuffer);
            objectTableOffset = this.readUnsignedShort();
            basePalette = new short[i][shadesPerHue];
            for (j = 0; j < i; ++j) //hue
            {
                for (k = 0; k < shadesPerHue; ++k) //shade
                {
                    in.read(readBuffer);
                    basePalette[j][k] = this.readTileWord();
                }
            }
            System.gc();
            // maxIndex must not exceed 200 to fit tileData and tileHueRows.
            new DataInputStream(in).readFully(tileData, 0, maxIndex << (shadesPerHue == 4 ? 4 : 5)); //tile pixel data
            new DataInputStream(in).readFully(tileHueRows, 0, maxIndex); //palette row of each tile
            in.close();
            rowWidth = 120; //15 cells of 8 pixels
            in = null;
            System.gc();
        }
        catch (Exception e) {}
    }
    /**
     * Reads the map cell at row spriteRow + tileY, column spriteColumn + tileX (two bytes per
     * cell, 32 cells per map row). It decodes the cell's 8x8 pixels, applies the flip mode and
     * writes them to pixelBuffer at cellBase. Row and column may be -1, 10 or 14 to fill the spare
     * ring slots just outside the view. Needs basePalette from the constructor, backgroundTiles from
     * loadRoomData and bitDepth from loadMapPage.
     */
    public void drawTileAt() //decode one map cell into pixelBuffer at cellBase
    {
        // Sized from the tile dimensions, but the flip and copy loops always use 8, so tileHeight and
        // tileWidth must be at least 8.
        int pixelIndex[][] = new int[tileHeight][tileWidth];
        int turnedIndex[][] = new int[tileHeight][tileWidth];
        int tileRow[] = new int[bitDepth]; //bytes per tile row
        
        int i = ((this.spriteRow + this.tileY) * 32 + (this.spriteColumn + this.tileX)) * 2;
        int tileBottom = mapData[i] & 0xff + ((mapData[i + 1] & 0x1) << 8);
        int hueRow = tileHueRows[tileBottom] & 0xff;
        // Bit 0 of this byte belongs to the tile number, so bits 1 to 3 give a mode of 0 to 7,
        // where 0 draws the tile unchanged.
        int flipMode = (mapData[i + 1] & 0xf) >> 1; //flip and rotation mode
        // The high nibble holds the background variant written by loadMapPage. Times 8 it is the
        // column of that tile in the backgroundTiles strip, so variant 2 takes its see-through pixels
        // from column 16.
        int backgroundIndex = (mapData[i + 1] & 0xf0) >> 4 << 3; //backgroundTiles source for transparent pixels
        // Start of the tile's pixel bytes: 16 per tile when the base set has 4 colours per hue,
        // otherwise 32.
        tileBottom = tileBottom << (shadesPerHue == 4 ? 4 : 5);
        int bufferOffset = this.cellBase;
        for (int row = 0; row < tileHeight; ++row)
        {                
            if (bitDepth == 2) //2 bpp
            {
                tileRow[0] = tileData[tileBottom] & 0xff;
                tileRow[1] = tileData[tileBottom + 1] & 0xff;
                tileBottom += 2;
                for (int j = 0; j < 4; ++j) //4 in byte
                {
                    pixelIndex[row][j] = tileRow[0] >> 6 - j * 2 & 0x3; //2 clumps of 2 bits
                    pixelIndex[row][4 + j] = tileRow[1] >> 6 - j * 2 & 0x3;
                }
            }
            else //4 bpp
            {
                for (int j = 0; j < 4; ++j)
                    tileRow[j] = tileData[tileBottom + j] & 0xff;
                tileBottom += 4;
                for (int j = 0; j < 2; ++j) //2 in byte
                {
                    pixelIndex[row][j] = tileRow[0] >> 4 - j * 4 & 0xf; //4 clumps of 4 bits
                    pixelIndex[row][2 + j] = tileRow[1] >> 4 - j * 4 & 0xf;
                    pixelIndex[row][4 + j] = tileRow[2] >> 4 - j * 4 & 0xf;
                    pixelIndex[row][6 + j] = tileRow[3] >> 4 - j * 4 & 0xf;
                }                    
            }
        }
        //flip or rotate the 8x8 tile
        switch (flipMode)
        {
            // Mirror left to right.
            case 1:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        turnedIndex[k][7 - t] = pixelIndex[k][t];                   
                break;
            // Mirror top to bottom.
            case 2:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        turnedIndex[7 - k][t] = pixelIndex[k][t];                    
                break;
            // Both mirrors, which is a half turn.
            case 3:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        turnedIndex[7 - k][7 - t] = pixelIndex[k][t];                    
                break;
            // Quarter turn clockwise: source row k becomes column 7 - k.
            case 4:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        turnedIndex[t][7 - k] = pixelIndex[k][t];                    
                break;
            // Transpose across the main diagonal.
            case 5:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        turnedIndex[t][k] = pixelIndex[k][t];                    
                break;
            // Transpose across the other diagonal.
            case 6:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        turnedIndex[7 - t][7 - k] = pixelIndex[k][t];                    
                break;
            // Quarter turn anticlockwise.
            case 7:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        turnedIndex[7 - t][k] = pixelIndex[k][t];                    
                break;
            default:
                break;
        }
        for (int k = 0; k < 8; ++k) 
        {
            for (int t = 0; t < 8; ++t)
            {
                if (flipMode == 0)                        
                    currentPixel = basePalette[hueRow][pixelIndex[k][t]];
                else
                    currentPixel = basePalette[hueRow][turnedIndex[k][t]];
                // The colour word 0xf marks a see-through pixel. It is replaced by the matching
                // pixel of the background tile at backgroundIndex, which walks the same 8x8 grid in
                // backgroundTiles.
                if (currentPixel == 0xf) 
                    pixelBuffer[bufferOffset] = backgroundTiles[backgroundIndex]; 
                else                       
                    pixelBuffer[bufferOffset] = currentPixel;
                ++bufferOffset;
                ++backgroundIndex;
            }
            // Step to the next row of the cell. pixelBuffer rows are rowWidth wide and
            // backgroundTiles rows are cellStride wide, and 8 pixels were already advanced.
            bufferOffset += this.rowWidth - 8;
            backgroundIndex += this.cellStride - 8;
        }        
    }
    /**
     * Reads a little-endian 16-bit word from readBuffer as a signed short: bytes 0x34, 0x12 give
     * 0x1234, and bytes 0xFF, 0xFF give -1.
     */
    private short readTileWord()
    {
        short value;
        if (readBuffer[0] < 0) //for signed bit set (2's complement)
            value = (short)((readBuffer[0] & 0x7f) + 0x80);
        else
            value = readBuffer[0];
        value |= readBuffer[1] << 8;
        return value;
    }
    /**
     * Reads the same word as an unsigned int from 0 to 65535, so bytes 0xFF, 0xFF give 65535.
     */
    private int readUnsignedShort()
    {
        int value;
        if (readBuffer[0] < 0) //for signed bit set (2's complement)
            value = (readBuffer[0] & 0x7f) + 0x80;
        else
            value = readBuffer[0];
        if (readBuffer[1] < 0) //for signed bit set
            value = value | ((readBuffer[1] & 0xff) << 8);
        else
            value = value | (readBuffer[1] << 8);
        return value;
    }
    /**
     * Moves the view one pixel left. The ring has one spare column (scrollCol), shared by both
     * sides. In each 8-pixel step it is filled from map column tileX - 1: four cells on the first
     * call, then two per call, so all 11 are in by the fifth call. When scrollPhase returns to 0
     * the counters reset, so a reversal reloads the spare column from the other side.
     */
    public void scrollLeft() 
    {
        if (pixelX == -4) return;
        if (tileX > 0 && scrollPhase < 1 && spawnedLeft < ringCount) //load cells on the left
        {
            spriteColumn = -1; //offscreen             
            if (spawnedLeft > 3) //two cells per step after the first four
            {
                edgeRow = tileY + spawnedLeft - 1;
                if (edgeRow < screenTilesY)
                {
                    // Ring row of edge cell n: rowOffset 9 and spawnedLeft 4 give 13, which wraps
                    // to 2.
                    ringIndex = spawnedLeft + rowOffset; //cycling slots
                    if (ringIndex > ringSize)
                        ringIndex -= ringCount;
                    this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                    spriteRow = (byte)spawnedLeft;
                    drawTileAt();
                    spawnedLeft++;
                    edgeRow++;
                    if (spawnedLeft < ringCount && edgeRow < screenTilesY)
                    {
                        ringIndex++;
                        if (ringIndex > ringSize)
                            ringIndex -= ringCount;
                        this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                        spriteRow++;                   
                        drawTileAt();
                        spawnedLeft++;
                    }
                }
            }
            else //first four cells at once
            {
                spriteRow = 0;
                ringIndex = rowOffset; //cycling slots
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                drawTileAt();
                spawnedLeft++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                spriteRow++;                   
                drawTileAt();
                spawnedLeft++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                spriteRow++;                 
                drawTileAt();
                spawnedLeft++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                spriteRow++; 
                drawTileAt();
                spawnedLeft++;
            }
        }
        --pixelX;
        --scrollPhase;
        
        if (scrollPhase == 0)
        {
            spawnedLeft = 0;
            spawnedRight = 0;
        }
        // The step is complete. tileX, the spare column and the ring's first column colOffset move
        // back one, wrapping 0 to 14.
        if (scrollPhase < -7) //move tile view
        {
            --tileX;
            spawnedLeft = 0;
            spawnedRight = 0;   
            scrollPhase = 0;
            scrollCol--;
            if (scrollCol < 0)
                scrollCol = gridCells;
            colOffset--;
            if (colOffset < 0)
                colOffset = gridCells;
            // A vertical step is part-way, so the spare row also needs the cell of the column this
            // step brought in.
            if (stepCounter != 0) //end loading cells on the top or bottom
            {
                if (stepCounter < 0) //top
                {
                    stepDown = 0;
                    if (tileY > 1) //top edge
                    {
                        this.cellBase = scrollRow * this.rowWidth * this.tileHeight + colOffset * this.tileWidth;
                        spriteColumn = 0;
                        spriteRow = -1;
                        stepUp++;
                        drawTileAt();
                    }
                }
                else //bottom
                {
                    stepUp = 0;
                    if (tileY + ringSize < 33) //bottom edge
                    {
                        this.cellBase = scrollRow * this.rowWidth * this.tileHeight + colOffset * this.tileWidth;
                        spriteColumn = 0;
                        spriteRow = 10;
                        stepDown++;
                        drawTileAt();
                    }
                }
            }
        }
        // Keeps the horizontal band rule from drawView. At offsetB 0 the same picture becomes a
        // single band A of 120 columns from column 0.
        ++xOffsetA;
        --widthA;
        ++widthB;
        --offsetB;
        if (offsetB <= 0)
        {
            xOffsetA = -8;
            widthA = scrollTurnX;
            widthB = 0;
            offsetB = tileHeight * ringLength;
        }
    }
    public void scrollRight() 
    {
        if (pixelX == 152) return;
        // Mirror of scrollLeft. spriteColumn 14 is map column tileX + 14, loaded into the same
        // spare column.
        if (tileX < 18 && scrollPhase > -1 && spawnedRight < ringCount) //load cells on the right
        {
            spriteColumn = 14; //offscreen            
            if (spawnedRight > 3) //two cells per step after the first four
            {
                edgeRow = tileY + spawnedRight - 1;
                if (edgeRow < screenTilesY)
                {
                    ringIndex = spawnedRight + rowOffset; //cycling slots
                    if (ringIndex > ringSize)
                        ringIndex -= ringCount;
                    this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                    spriteRow = (byte)spawnedRight;
                    drawTileAt();
                    spawnedRight++;
                    edgeRow++;
                    if (spawnedRight < ringCount && edgeRow < screenTilesY)
                    {
                        ++spriteRow;
                        ringIndex++;
                        if (ringIndex > ringSize)
                            ringIndex -= ringCount;
                        this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                        drawTileAt();
                        spawnedRight++;
                    }
                }
            }
            else //first four cells at once
            {
                spriteRow = 0;
                ringIndex = rowOffset; //cycling slots
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                drawTileAt();
                spawnedRight++;
                spriteRow++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                drawTileAt();
                spawnedRight++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                spriteRow++;                   
                drawTileAt();
                spawnedRight++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * tileHeight * rowWidth + scrollCol * tileWidth;
                spriteRow++;                   
                drawTileAt();
                spawnedRight++;
            }
        }
        ++pixelX;
        ++scrollPhase;
        if (scrollPhase == 0) //end of cycle
        {
            spawnedLeft = 0;
            spawnedRight = 0;
        }
        if (scrollPhase > 7)
        {   
            // A vertical step is part-way, so one more cell of the spare row is drawn: the next
            // pending one, or column 14 once the row is full.
            if (stepCounter != 0) //end loading cells on the top or bottom
            {
                if (stepCounter < 0) //top
                {
                    stepDown = 0;
                    if (tileY > 1) //top edge
                    {
                        if (stepUp < gridCells)
                        {
                            ringIndex = stepUp + colOffset;
                            spriteColumn = (byte)stepUp;
                        }
                        else
                        {
                            ringIndex = gridCells + colOffset;
                            spriteColumn = 14;
                        }
                        if (ringIndex > gridCells)
                            ringIndex -= ringLength;
                        this.cellBase = scrollRow * this.rowWidth * this.tileHeight + ringIndex * this.tileWidth;
                        spriteRow = -1;
                        drawTileAt();
                    }
                }
                else //bottom
                {
                    stepUp = 0;
                    if (tileY + ringSize < 33) //bottom edge
                    {                                
                        if (stepDown < gridCells)
                        {
                            ringIndex = stepDown + colOffset;
                            spriteColumn = (byte)stepDown;
                        }
                        else
                        {
                            ringIndex = gridCells + colOffset;
                            spriteColumn = 14;
                        }
                        if (ringIndex > gridCells)
                            ringIndex -= ringLength;
                        this.cellBase = scrollRow * this.rowWidth * this.tileHeight + ringIndex * this.tileWidth;
                        spriteRow = 10;
                        drawTileAt();
                    }
                }
            }
            ++tileX;
            spawnedLeft = 0;
            spawnedRight = 0;
            scrollPhase = 0; //move to next x tile
            scrollCol++;
            if (scrollCol > gridCells)
                scrollCol = 0;
            colOffset++;
            if (colOffset > gridCells)
                colOffset = 0;
        }
        --xOffsetA;
        ++widthA;
        --widthB;
        ++offsetB;
        // The split is back at column 0, and band B alone shows the whole ring.
        if (offsetB >= tileHeight * ringLength)
        {
            xOffsetA = scrollLimitRight;
            widthA = 0;
            widthB = scrollTurnX;
            offsetB = 0;
        }
    }
    public void scrollUp()
    {
        if (pixelY == 1) return;
        // Fills the spare row scrollRow from map row tileY - 1: four cells on the first call of a
        // step, then two per call, so all 14 are in by the sixth call.
        if (tileY > 1 && stepCounter < 1 && stepUp < gridCells) //load cells at the top
        {
            spriteRow = -1; //offscreen
            if (stepUp > 3) //two cells per step after the first four
            {
                // Ring columns wrap at 15: colOffset 12 and stepUp 5 give 17, which is stored
                // as 2.
                ringIndex = colOffset + stepUp;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                spriteColumn = (byte)stepUp;
                drawTileAt();
                stepUp++;
                if (stepUp < gridCells)
                {
                    ringIndex++;
                    if (ringIndex > gridCells)
                        ringIndex -= ringLength;
                    this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                    ++spriteColumn;
                    drawTileAt();
                    stepUp++;
                }                    
            }
            else //first four cells at once
            {
                spriteColumn = 0;
                ringIndex = colOffset;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                drawTileAt();
                stepUp++;
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                ++spriteColumn;
                drawTileAt();
                stepUp++;
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                ++spriteColumn;
                drawTileAt();
                stepUp++;
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                ++spriteColumn; 
                drawTileAt();
                stepUp++;
            }
        }
        --pixelY;
        --stepCounter;        
        if (stepCounter == 0) //end of cycle
        {
            stepUp = 0;
            stepDown = 0;
        }
        // After 8 pixels, tileY, the spare row and the ring's first row rowOffset move up one,
        // wrapping 0 to 10.
        if (stepCounter < -7)
        {
            --tileY;
            stepUp = 0;
            stepDown = 0;                    
            stepCounter = 0;
            scrollRow--;
            if (scrollRow < 0)
                scrollRow = ringSize;
            rowOffset--;
            if (rowOffset < 0)
                rowOffset = ringSize;
            // A horizontal step is part-way, so the spare column also gets the cell of the row
            // this step brought in.
            if (scrollPhase != 0) //end loading at the edges
            {
                if (scrollPhase < 0) //left edge
                {
                    spawnedRight = 0;                            
                    if (tileX > 0) //left edge
                    {
                        this.cellBase = rowOffset * this.rowWidth * this.tileHeight + scrollCol * this.tileWidth;
                        spriteRow = 0;                           
                        spriteColumn = -1;
                        spawnedLeft++;
                        drawTileAt();
                    }
                }
                else //right
                {
                    spawnedLeft = 0;
                    if (tileX + gridCells < screenTiles) //right edge
                    {
                        this.cellBase = rowOffset * this.rowWidth * this.tileHeight + scrollCol * this.tileWidth;
                        spriteRow = 0;
                        spriteColumn = gridCells;
                        spawnedRight++;
                        drawTileAt();
                    }
                }
            }
        }
        ++yOffsetA;
        --heightA;
        ++heightB;
        // Moves one pixel row. At 0 the counter resets to the full 88 rows (10560 with 8-pixel
        // tiles), which band A then draws alone from row 0.
        scrollCounter -= rowWidth;
        if (scrollCounter <= 0)
        {
            yOffsetA = -8;
            heightA = scrollTurnY;
            heightB = 0;
            scrollCounter = rowWidth * tileHeight * ringCount;
        }
    }
    public void scrollDown() 
    {
        if (pixelY == 192) return;
        // Same as scrollUp for the bottom: spriteRow 10 is map row tileY + 10.
        if (tileY < 26 && stepCounter > -1 && stepDown < gridCells) //load cells at the bottom
        {
            spriteRow = ringSize;
            if (stepDown > 3) //two cells per step after the first four
            {
                ringIndex = stepDown + colOffset;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                spriteColumn = (byte)stepDown;
                drawTileAt();
                stepDown++;
                if (stepDown < gridCells)
                {
                    ++spriteColumn;
                    ringIndex++;
                    if (ringIndex > gridCells)
                        ringIndex -= ringLength;
                    this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                    drawTileAt();
                    stepDown++;
                }                    
            }
            else //first four cells at once
            {
                ringIndex = colOffset;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                spriteColumn = 0;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                drawTileAt();                        
                ++spriteColumn;
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                drawTileAt();
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                ++spriteColumn;
                drawTileAt();
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * tileHeight * rowWidth + ringIndex * tileWidth;
                ++spriteColumn;                        
                drawTileAt();
                // Counts the four cells drawn above at once.
                stepDown += 4;
            }
        }
        ++pixelY;
        ++stepCounter;
        if (stepCounter == 0) //end of cycle
        {
            stepUp = 0;
            stepDown = 0;
        }
        if (stepCounter > 7)
        {   
            // A horizontal step is part-way, so one more cell of the spare column is drawn: the
            // next pending one, or row 10 once the column is full.
            if (scrollPhase != 0) //end loading at the edges
            {
                if (scrollPhase < 0) //left edge
                {
                    spawnedRight = 0;                            
                    if (tileX > 0) //left edge
                    {
                        if (spawnedLeft < ringSize)
                        {
                            ringIndex = spawnedLeft + rowOffset;
                            spriteRow = (byte)spawnedLeft;
                        }
                        else
                        {
                            ringIndex = ringSize + rowOffset;
                            spriteRow = ringSize;
                        }
                        if (ringIndex > ringSize)
                            ringIndex -= ringCount;
                        this.cellBase = ringIndex * this.rowWidth * this.tileHeight + scrollCol * this.tileWidth;
                        spriteColumn = -1;                           
                        drawTileAt();
                    }
                }
                else // right edge
                {                            
                    spawnedLeft = 0;                            
                    if (tileX + gridCells < screenTiles) //right edge
                    {
                        if (spawnedRight < ringSize)
                        {
                            ringIndex = spawnedRight + rowOffset;
                            spriteRow = (byte)spawnedRight;
                        }
                        else
                        {
                            ringIndex = ringSize + rowOffset;
                            spriteRow = ringSize;
                        }
                        if (ringIndex > ringSize)
                            ringIndex -= ringCount;
                        this.cellBase = ringIndex * this.rowWidth * this.tileHeight + scrollCol * this.tileWidth;
                        spriteColumn = gridCells;
                        drawTileAt();
                    }
                }
            }
            ++tileY;
            stepUp = 0;
            stepDown = 0;
            stepCounter = 0;
            scrollRow++;
            if (scrollRow > ringSize)
                scrollRow = 0;
            rowOffset++;
            if (rowOffset > ringSize)
                rowOffset = 0;
        }
        --yOffsetA;
        ++heightA;
        --heightB;
        scrollCounter += rowWidth;
        // The split is back at row 0, and band B shows all 88 rows from offset 0.
        if (scrollCounter >= rowWidth * tileHeight * ringCount)
        {
            yOffsetA = scrollLimitDown;
            heightA = 0;
            heightB = scrollTurnY;
            scrollCounter = 0;
        }
    }
    public void drawFrame(int i)
    {
        GameScreen.directGraphics.drawPixels(pixelBuffer, false, 0, this.rowWidth,
                                             0, i, scrollTurnX, scrollTurnY, 0, DirectGraphics.TYPE_USHORT_444_RGB);
    }
    /**
     * The 120x88 ring buffer is drawn in up to four rectangles because the view can wrap across
     * its right and bottom edges. Band B starts at screen -8 and shows the ring from column
     * offsetB (row scrollCounter / rowWidth) to its end. Band A follows at xOffsetA (yOffsetA)
     * with the wrapped part from column or row 0. The scroll methods keep widthA equal to offsetB,
     * widthA + widthB = 120 and xOffsetA = -8 + widthB, and likewise heightA = scrollCounter /
     * rowWidth, heightA + heightB = 88 and yOffsetA = -8 + heightB. For example, scrollCounter
     * 3600 gives heightA 30 and heightB 58: ring rows 30 to 87 fill the top, and rows 0 to 29
     * follow at y 50.
     */
    public void drawView()
    {
        if (heightA > 0)
        {
            if (widthA > 0)
                GameScreen.directGraphics.drawPixels(pixelBuffer, false, spriteBaseX + offsetA, this.rowWidth, 
                                                     xOffsetA, yOffsetA, widthA, heightA, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            if (widthB > 0)                                 
                GameScreen.directGraphics.drawPixels(pixelBuffer, false, spriteBaseX + offsetB, this.rowWidth, 
                                                     xOffsetB, yOffsetA, widthB, heightA, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        }
        if (heightB > 0)
        {
            if (widthA > 0)
                GameScreen.directGraphics.drawPixels(pixelBuffer, false, scrollCounter + offsetA, this.rowWidth, 
                                                     xOffsetA, yOffsetB, widthA, heightB, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            if (widthB > 0)                                 
                GameScreen.directGraphics.drawPixels(pixelBuffer, false, scrollCounter + offsetB, this.rowWidth, 
                                                     xOffsetB, yOffsetB, widthB, heightB, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        }
    }
}
