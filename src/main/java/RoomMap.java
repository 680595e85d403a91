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
    
    short currentTile; //used in drawTileAt method
    int edgeRow; //map row being loaded at the edge
    int ringIndex; //array index for slot cycling method
    int pendingTicks = 0;
    public short colorPalette[] = new short[256 * 2];
    int cellStride; //row stride of colorPalette
    int cellBase;   //pixelBuffer offset of the cell being drawn
    //view of 10x14 cells
    public int pixelX; //where view starts to map
    public int pixelY;
    public int tileX;
    public int tileY;
    public int stepRight;
    public int stepDown;
    public int stepCounter;
    //for cycling 11 partial slots (15x11)
    public int spawnedLeft; //cells loaded on the left edge
    public int spawnedDown; //cells loaded on the right edge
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
    byte mapRows;
    byte mapCols;
    int bitDepth;
    byte layoutVariant;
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
    private short roomTiles[][]; //palette rows of the base tile set
    private byte tileData[] = new byte[32 * tileTableSize];    
    private byte tileFlags[] = new byte[tileTableSize]; //palette row of each tile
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
            in = this.getClass().getResourceAsStream(String.valueOf("Maps" + i + ".dat"));
            in.skip(key * 32 * 32 * 2); //2 bytes per tile
            new DataInputStream(in).readFully(mapData, 64, 32 * 32 * 2); //data starts at byte 64
            //variant room layouts
            i = 0;
            // Writes a background variant of 0 to 3 into the high nibble of each cell's second
            // byte, chosen by roomIndex and the cell's position. drawTileAt turns it into the
            // colorPalette tile drawn behind see-through pixels.
            for (int y = 0; y < 32; ++y)
            {
                for (int x = 0; x < 32; ++x)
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
        if (layoutVariant == 4)
            this.bitDepth = 2;   //bytes per tile row: 2 at 2 bpp, 4 at 4 bpp
        // mapCols and mapRows are the tile pixel width and height here, so 32 cells of 8-pixel
        // tiles make 256 pixels.
        mapPixelWidth = 32 * mapCols;
        mapPixelHeight = 32 * mapRows;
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
        this.stepRight = this.stepDown = this.stepCounter = 0;
        this.tileX = x;
        this.tileY = y;
        this.spawnedLeft = 0;
        this.spawnedDown = 0;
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
                        this.cellBase = spriteRow * this.mapRows * this.rowWidth + spriteColumn * this.mapCols;
                        this.spriteColumn = (byte)spriteColumn;                        
                        drawTileAt();
                    }
                }
            }
        }
        this.scrollRow = 10;
        this.scrollCol = 14;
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
     * Loads room key's palette and background tiles from Walls.bin into colorPalette, with colours
     * scaled by the current GameScreen slot. Overwrites mapCols, mapRows, tileTableOffset and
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
            this.mapCols = (byte)in.read();
            this.mapRows = (byte)in.read();
            in.read(readBuffer);
            this.tileTableOffset = this.readUnsignedShort();
            in.read(readBuffer);
            this.objectTableOffset = this.readUnsignedShort();
            // Row width comes from the base set's layoutVariant, so the shade count i read from
            // this record must not exceed it.
            short hueData[][] = new short[j][layoutVariant]; 
            for (k = 0; k < j; ++k) //read hue row by row
            {
                for (int shadeIndex = 0; shadeIndex < i; ++shadeIndex) //read shade by shade
                {
                    in.read(readBuffer);
                    hueData[k][shadeIndex] = this.readTileWord();                        
                    byte spec1 = (byte)((hueData[k][shadeIndex] >> 8) & 0xf); //red
                    byte spec2 = (byte)((hueData[k][shadeIndex] >> 4) & 0xf); //green
                    byte spec3 = (byte)(hueData[k][shadeIndex] & 0xf);
                    // Each nibble is scaled by a per-slot factor over 20 and clamped to 0..15. A
                    // factor of 20 keeps it, 10 halves it, and red 12 at 30 gives 18, which is
                    // clamped to 15.
                    spec1 = (byte)(spec1 * GameScreen.redFactors[GameScreen.room] / 20);
                    if (spec1 < 0)
                        spec1 = 0;
                    if (spec1 > 15)
                        spec1 = 15;
                    
                    spec2 = (byte)(spec2 * GameScreen.greenFactors[GameScreen.room] / 20);
                    if (spec2 < 0)
                        spec2 = 0;
                    if (spec2 > 15)
                        spec2 = 15;
                    
                    // Blue, scaled the same way by its own factor.
                    spec3 = (byte)(spec3 * GameScreen.blueFactors[GameScreen.room]  / 20);
                    if (spec3 < 0)
                        spec3 = 0;
                    if (spec3 > 15)
                        spec3 = 15;
                    hueData[k][shadeIndex] = (short)(spec1 << 8 | spec2 << 4 | spec3);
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
            // colorPalette is a strip of 8 pixel rows with tiles side by side, and tile n starts
            // at column n*8. With 8-pixel tiles and tileTableOffset 8 the stride is 64, and 8 rows
            // fill all 512 entries.
            this.cellStride = mapCols * tileTableOffset; //for colorPalette
            int bytesPerRow = (i == 4 ? 2 : 4); //2 bpp or 4 bpp
            int gotIndex[][] = new int[mapRows][mapCols]; //tile pixel indices
            int tileRow[] = new int[bytesPerRow];
            int bufferOffset = 0; //write position in colorPalette
            int tileBottom = 0; //index for tileIndices[]
            for (int cellIndex = 0; cellIndex < maxIndex; ++cellIndex)
            {
                bufferOffset = cellIndex * 8; //8 pixels per tile in each row of colorPalette
                tileBottom = cellIndex << (i == 4 ? 4 : 5); //2 or 4 bpp
                for (int i2 = 0; i2 < mapRows; ++i2) //one tile row at a time
                {
                    if (bytesPerRow == 2) //2 bpp
                    {
                        tileRow[0] = tileIndices[tileBottom] & 0xff; //remove sign bit
                        tileRow[1] = tileIndices[tileBottom + 1] & 0xff;
                        tileBottom += 2; //decode 8 pixels from 2 bytes                        
                        for (j = 0; j < 4; ++j) //4 sets of 2 bits in a byte
                        {
                            gotIndex[i2][j] = tileRow[0] >> 6 - j * 2 & 0x3; //0 to 3 from 2 bits
                            gotIndex[i2][4 + j] = tileRow[1] >> 6 - j * 2 & 0x3;
                        }                        
                    }
                    else //4 bpp
                    {
                        for (j = 0; j < 4; ++j)
                            tileRow[j] = tileIndices[tileBottom + j] & 0xff;
                        tileBottom+= 4; //decode 8 pixels from 4 bytes
                        for (j = 0; j < 2; ++j) //2 sets of 4 bits in a byte
                        {
                            gotIndex[i2][j] = tileRow[0] >> 4 - j * 4 & 0xf; //0 to 15 from 4 bits
                            gotIndex[i2][2 + j] = tileRow[1] >> 4 - j * 4 & 0xf;
                            gotIndex[i2][4 + j] = tileRow[2] >> 4 - j * 4 & 0xf;
                            gotIndex[i2][6 + j] = tileRow[3] >> 4 - j * 4 & 0xf;
                        }
                    }
                }
                for (int i3 = 0; i3 < 8; ++i3) //for 8 rows in tile
                {                    
                    for (int i4 = 0; i4 < 8; ++i4) //copy 8 pixels
                        colorPalette[bufferOffset + i4] = hueData[tileHues[cellIndex]][gotIndex[i3][i4]];
                    bufferOffset += this.cellStride;
                }
            }
            tileIndices = null;
            tileHues = null;
            hueData = null;
            tileRow = null;
            gotIndex = null;
            System.gc();
        }
        catch (Exception e3) {}
    }
    /**
     * Loads the base tile set from Rooms.tbg. layoutVariant (colours per hue) decides 2 bpp or 4
     * bpp for every map cell drawn later. The other methods rely on readBuffer, rowWidth and
     * roomTiles set here.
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
            layoutVariant = (byte)in.read(); //colours per hue
            i = in.read(); //number of hues
            in.read(readBuffer);
            int maxIndex = this.readUnsignedShort(); //number of tiles
            mapCols = (byte)in.read();
            mapRows = (byte)in.read();
            in.read(readBuffer);
            tileTableOffset = this.readUnsignedShort();
            in.read(readBuffer);
            objectTableOffset = this.readUnsignedShort();
            roomTiles = new short[i][layoutVariant];
            for (j = 0; j < i; ++j) //hue
            {
                for (k = 0; k < layoutVariant; ++k) //shade
                {
                    in.read(readBuffer);
                    roomTiles[j][k] = this.readTileWord();
                }
            }
            System.gc();
            // maxIndex must not exceed 200 to fit tileData and tileFlags.
            new DataInputStream(in).readFully(tileData, 0, maxIndex << (layoutVariant == 4 ? 4 : 5)); //tile pixel data
            new DataInputStream(in).readFully(tileFlags, 0, maxIndex); //palette row of each tile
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
     * ring slots just outside the view. Needs roomTiles from the constructor, colorPalette from
     * loadRoomData and bitDepth from loadMapPage.
     */
    public void drawTileAt() //decode one map cell into pixelBuffer at cellBase
    {
        // Sized from the tile dimensions, but the flip and copy loops always use 8, so mapRows and
        // mapCols must be at least 8.
        int gotIndex[][] = new int[mapRows][mapCols];
        int tempIndex[][] = new int[mapRows][mapCols];
        int tileRow[] = new int[bitDepth]; //bytes per tile row
        
        int i = ((this.spriteRow + this.tileY) * 32 + (this.spriteColumn + this.tileX)) * 2;
        int tileBottom = mapData[i] & 0xff + ((mapData[i + 1] & 0x1) << 8);
        int hueRow = tileFlags[tileBottom] & 0xff;
        // Bit 0 of this byte belongs to the tile number, so bits 1 to 3 give a mode of 0 to 7,
        // where 0 draws the tile unchanged.
        int shiftBits = (mapData[i + 1] & 0xf) >> 1; //flip and rotation mode
        // The high nibble holds the background variant written by loadMapPage. Times 8 it is the
        // column of that tile in the colorPalette strip, so variant 2 takes its see-through pixels
        // from column 16.
        int k2 = ((byte)(mapData[i + 1] & 0xf0) & 0xff) >> 4 << 3; //colorPalette source for transparent pixels
        // Start of the tile's pixel bytes: 16 per tile when the base set has 4 colours per hue,
        // otherwise 32.
        tileBottom = tileBottom << (layoutVariant == 4 ? 4 : 5);
        int bufferOffset = this.cellBase;
        for (int row = 0; row < mapRows; ++row)
        {                
            if (bitDepth == 2) //2 bpp
            {
                tileRow[0] = tileData[tileBottom] & 0xff;
                tileRow[1] = tileData[tileBottom + 1] & 0xff;
                tileBottom += 2;
                for (int j = 0; j < 4; ++j) //4 in byte
                {
                    gotIndex[row][j] = tileRow[0] >> 6 - j * 2 & 0x3; //2 clumps of 2 bits
                    gotIndex[row][4 + j] = tileRow[1] >> 6 - j * 2 & 0x3;
                }
            }
            else //4 bpp
            {
                for (int j = 0; j < 4; ++j)
                    tileRow[j] = tileData[tileBottom + j] & 0xff;
                tileBottom += 4;
                for (int j = 0; j < 2; ++j) //2 in byte
                {
                    gotIndex[row][j] = tileRow[0] >> 4 - j * 4 & 0xf; //4 clumps of 4 bits
                    gotIndex[row][2 + j] = tileRow[1] >> 4 - j * 4 & 0xf;
                    gotIndex[row][4 + j] = tileRow[2] >> 4 - j * 4 & 0xf;
                    gotIndex[row][6 + j] = tileRow[3] >> 4 - j * 4 & 0xf;
                }                    
            }
        }
        //flip or rotate the 8x8 tile
        switch (shiftBits)
        {
            // Mirror left to right.
            case 1:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        tempIndex[k][7 - t] = gotIndex[k][t];                   
                break;
            // Mirror top to bottom.
            case 2:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        tempIndex[7 - k][t] = gotIndex[k][t];                    
                break;
            // Both mirrors, which is a half turn.
            case 3:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        tempIndex[7 - k][7 - t] = gotIndex[k][t];                    
                break;
            // Quarter turn clockwise: source row k becomes column 7 - k.
            case 4:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        tempIndex[t][7 - k] = gotIndex[k][t];                    
                break;
            // Transpose across the main diagonal.
            case 5:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        tempIndex[t][k] = gotIndex[k][t];                    
                break;
            // Transpose across the other diagonal.
            case 6:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        tempIndex[7 - t][7 - k] = gotIndex[k][t];                    
                break;
            // Quarter turn anticlockwise.
            case 7:
                for (int k = 0; k < 8; ++k) 
                    for (int t = 0; t < 8; ++t)
                        tempIndex[7 - t][k] = gotIndex[k][t];                    
                break;
            default:
                break;
        }
        for (int k = 0; k < 8; ++k) 
        {
            for (int t = 0; t < 8; ++t)
            {
                if (shiftBits == 0)                        
                    currentTile = roomTiles[hueRow][gotIndex[k][t]];
                else
                    currentTile = roomTiles[hueRow][tempIndex[k][t]];
                // The colour word 0xf marks a see-through pixel. It is replaced by the matching
                // pixel of the background tile at k2, which walks the same 8x8 grid in
                // colorPalette.
                if (currentTile == 0xf) 
                    pixelBuffer[bufferOffset] = colorPalette[k2]; 
                else                       
                    pixelBuffer[bufferOffset] = currentTile;
                ++bufferOffset;
                ++k2;
            }
            // Step to the next row of the cell. pixelBuffer rows are rowWidth wide and
            // colorPalette rows are cellStride wide, and 8 pixels were already advanced.
            bufferOffset += this.rowWidth - 8;
            k2 += this.cellStride - 8;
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
            value = (short)readBuffer[0];
        value |= (short)(readBuffer[1] << 8);
        return (short)value;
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
                    this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                    spriteRow = (byte)spawnedLeft;
                    drawTileAt();
                    spawnedLeft++;
                    edgeRow++;
                    if (spawnedLeft < ringCount && edgeRow < screenTilesY)
                    {
                        ringIndex++;
                        if (ringIndex > ringSize)
                            ringIndex -= ringCount;
                        this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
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
                this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                drawTileAt();
                spawnedLeft++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                spriteRow++;                   
                drawTileAt();
                spawnedLeft++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                spriteRow++;                 
                drawTileAt();
                spawnedLeft++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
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
            spawnedDown = 0;
        }
        // The step is complete. tileX, the spare column and the ring's first column colOffset move
        // back one, wrapping 0 to 14.
        if (scrollPhase < -7) //move tile view
        {
            --tileX;
            spawnedLeft = 0;
            spawnedDown = 0;   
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
                        this.cellBase = scrollRow * this.rowWidth * this.mapRows + colOffset * this.mapCols;
                        spriteColumn = 0;
                        spriteRow = -1;
                        stepRight++;
                        drawTileAt();
                    }
                }
                else //bottom
                {
                    stepRight = 0;
                    if (tileY + ringSize < 33) //bottom edge
                    {
                        this.cellBase = scrollRow * this.rowWidth * this.mapRows + colOffset * this.mapCols;
                        spriteColumn = 0;
                        spriteRow = 10;
                        stepDown++;
                        drawTileAt();
                    }
                }
            }
        }
        // Keeps the horizontal band rule from drawSprites. At offsetB 0 the same picture becomes a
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
            offsetB = mapRows * ringLength;
        }
    }
    public void scrollRight() 
    {
        if (pixelX == 152) return;
        // Mirror of scrollLeft. spriteColumn 14 is map column tileX + 14, loaded into the same
        // spare column.
        if (tileX < 18 && scrollPhase > -1 && spawnedDown < ringCount) //load cells on the right
        {
            spriteColumn = 14; //offscreen            
            if (spawnedDown > 3) //two cells per step after the first four
            {
                edgeRow = tileY + spawnedDown - 1;
                if (edgeRow < screenTilesY)
                {
                    ringIndex = spawnedDown + rowOffset; //cycling slots
                    if (ringIndex > ringSize)
                        ringIndex -= ringCount;
                    this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                    spriteRow = (byte)spawnedDown;
                    drawTileAt();
                    spawnedDown++;
                    edgeRow++;
                    if (spawnedDown < ringCount && edgeRow < screenTilesY)
                    {
                        ++spriteRow;
                        ringIndex++;
                        if (ringIndex > ringSize)
                            ringIndex -= ringCount;
                        this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                        drawTileAt();
                        spawnedDown++;
                    }
                }
            }
            else //first four cells at once
            {
                spriteRow = 0;
                ringIndex = rowOffset; //cycling slots
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                drawTileAt();
                spawnedDown++;
                spriteRow++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                drawTileAt();
                spawnedDown++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                spriteRow++;                   
                drawTileAt();
                spawnedDown++;
                ringIndex++;
                if (ringIndex > ringSize)
                    ringIndex -= ringCount;
                this.cellBase = ringIndex * mapRows * rowWidth + scrollCol * mapCols;
                spriteRow++;                   
                drawTileAt();
                spawnedDown++;
            }
        }
        ++pixelX;
        ++scrollPhase;
        if (scrollPhase == 0) //end of cycle
        {
            spawnedLeft = 0;
            spawnedDown = 0;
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
                        if (stepRight < gridCells)
                        {
                            ringIndex = stepRight + colOffset;
                            spriteColumn = (byte)stepRight;
                        }
                        else
                        {
                            ringIndex = gridCells + colOffset;
                            spriteColumn = 14;
                        }
                        if (ringIndex > gridCells)
                            ringIndex -= ringLength;
                        this.cellBase = scrollRow * this.rowWidth * this.mapRows + ringIndex * this.mapCols;
                        spriteRow = -1;
                        drawTileAt();
                    }
                }
                else //bottom
                {
                    stepRight = 0;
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
                        this.cellBase = scrollRow * this.rowWidth * this.mapRows + ringIndex * this.mapCols;
                        spriteRow = 10;
                        drawTileAt();
                    }
                }
            }
            ++tileX;
            spawnedLeft = 0;
            spawnedDown = 0;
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
        if (offsetB >= mapRows * ringLength)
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
        if (tileY > 1 && stepCounter < 1 && stepRight < gridCells) //load cells at the top
        {
            spriteRow = -1; //offscreen
            if (stepRight > 3) //two cells per step after the first four
            {
                // Ring columns wrap at 15: colOffset 12 and stepRight 5 give 17, which is stored
                // as 2.
                ringIndex = colOffset + stepRight;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                spriteColumn = (byte)stepRight;
                drawTileAt();
                stepRight++;
                if (stepRight < gridCells)
                {
                    ringIndex++;
                    if (ringIndex > gridCells)
                        ringIndex -= ringLength;
                    this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                    ++spriteColumn;
                    drawTileAt();
                    stepRight++;
                }                    
            }
            else //first four cells at once
            {
                spriteColumn = 0;
                ringIndex = colOffset;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                drawTileAt();
                stepRight++;
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                ++spriteColumn;
                drawTileAt();
                stepRight++;
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                ++spriteColumn;
                drawTileAt();
                stepRight++;
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                ++spriteColumn; 
                drawTileAt();
                stepRight++;
            }
        }
        --pixelY;
        --stepCounter;        
        if (stepCounter == 0) //end of cycle
        {
            stepRight = 0;
            stepDown = 0;
        }
        // After 8 pixels, tileY, the spare row and the ring's first row rowOffset move up one,
        // wrapping 0 to 10.
        if (stepCounter < -7)
        {
            --tileY;
            stepRight = 0;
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
                    spawnedDown = 0;                            
                    if (tileX > 0) //left edge
                    {
                        this.cellBase = rowOffset * this.rowWidth * this.mapRows + scrollCol * this.mapCols;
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
                        this.cellBase = rowOffset * this.rowWidth * this.mapRows + scrollCol * this.mapCols;
                        spriteRow = 0;
                        spriteColumn = gridCells;
                        spawnedDown++;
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
            scrollCounter = rowWidth * mapRows * ringCount;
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
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                spriteColumn = (byte)stepDown;
                drawTileAt();
                stepDown++;
                if (stepDown < gridCells)
                {
                    ++spriteColumn;
                    ringIndex++;
                    if (ringIndex > gridCells)
                        ringIndex -= ringLength;
                    this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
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
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                drawTileAt();                        
                ++spriteColumn;
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                drawTileAt();
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
                ++spriteColumn;
                drawTileAt();
                ringIndex++;
                if (ringIndex > gridCells)
                    ringIndex -= ringLength;
                this.cellBase = scrollRow * mapRows * rowWidth + ringIndex * mapCols;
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
            stepRight = 0;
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
                    spawnedDown = 0;                            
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
                        this.cellBase = ringIndex * this.rowWidth * this.mapRows + scrollCol * this.mapCols;
                        spriteColumn = -1;                           
                        drawTileAt();
                    }
                }
                else // right edge
                {                            
                    spawnedLeft = 0;                            
                    if (tileX + gridCells < screenTiles) //right edge
                    {
                        if (spawnedDown < ringSize)
                        {
                            ringIndex = spawnedDown + rowOffset;
                            spriteRow = (byte)spawnedDown;
                        }
                        else
                        {
                            ringIndex = ringSize + rowOffset;
                            spriteRow = ringSize;
                        }
                        if (ringIndex > ringSize)
                            ringIndex -= ringCount;
                        this.cellBase = ringIndex * this.rowWidth * this.mapRows + scrollCol * this.mapCols;
                        spriteColumn = gridCells;
                        drawTileAt();
                    }
                }
            }
            ++tileY;
            stepRight = 0;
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
        if (scrollCounter >= rowWidth * mapRows * ringCount)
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
                                             0, i, scrollTurnX, scrollTurnY, 0, 444);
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
    public void drawSprites()
    {
        if (heightA > 0)
        {
            if (widthA > 0)
                GameScreen.directGraphics.drawPixels(pixelBuffer, false, spriteBaseX + offsetA, this.rowWidth, 
                                                     xOffsetA, yOffsetA, widthA, heightA, 0, 444);
            if (widthB > 0)                                 
                GameScreen.directGraphics.drawPixels(pixelBuffer, false, spriteBaseX + offsetB, this.rowWidth, 
                                                     xOffsetB, yOffsetA, widthB, heightA, 0, 444);
        }
        if (heightB > 0)
        {
            if (widthA > 0)
                GameScreen.directGraphics.drawPixels(pixelBuffer, false, scrollCounter + offsetA, this.rowWidth, 
                                                     xOffsetA, yOffsetB, widthA, heightB, 0, 444);
            if (widthB > 0)                                 
                GameScreen.directGraphics.drawPixels(pixelBuffer, false, scrollCounter + offsetB, this.rowWidth, 
                                                     xOffsetB, yOffsetB, widthB, heightB, 0, 444);
        }
    }
}
