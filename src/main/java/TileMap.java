/*
 * Loads a binary map resource and draws the part of its first layer that lies inside a scrolled
 * view. load reads in a fixed order: image names, a shared table of coordinate pairs, the main
 * layer (a tile grid or a list of rectangular objects), then flag layers folded into bits on the
 * active layer's cells, and finally the images. Headers, cells and objects store indexes into
 * coords rather than sizes or positions, so each getter resolves through coords. drawLayers,
 * testFlag and the size getters need load to have run first, and loadMode picks how images are
 * loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Loaded images, indexed by the image number stored in each cell or object.
     */
    private Image[] images;
    /**
     * In mode 1, each image cut into tile-sized frames in row-major order.
     */
    private Image[][] frames;
    /**
     * In mode 2, the tables read by readTable, one per name.
     */
    private short[][][] cells;
    /**
     * Shared pairs of values; headers, cells and objects refer to them by index.
     */
    private short[][] coords;
    private DataInputStream input;
    /**
     * Per layer, slot 0 is a header whose first value is the type (1 tile, 2 object), followed by
     * coords indexes for the offset, the tile or object size and, for tiles, the grid size. Slot 1
     * holds the flat cell or object data.
     */
    private short[][][] layers;
    private String[] paths;
    /**
     * Layers listed in the file versus those kept as layers; the rest are read only as flag
     * layers.
     */
    private int totalLayers;
    private int mainLayers;
    /**
     * Tile layer that keeps a third value per cell for flag bits.
     */
    private int activeLayer;
    /**
     * 0 loads whole PNG images, 1 also cuts them into frames, and 2 reads raw tables from
     * ".pixels" files.
     */
    private byte loadMode = 0;
    /**
     * Tile size cached while cutting frames in mode 1.
     */
    private short tileW;
    private short tileH;

    public TileMap( byte loadMode ) {
        this.loadMode = loadMode;
    }

    public final void load( String filePath, int param1, int param2, int param3 ) {
        try {
            this.activeLayer = 0;
            // Four layers in the file with one main layer leaves three flag layers.
            this.totalLayers = 4;
            this.mainLayers = 1;
            this.input = new DataInputStream(
                this.getClass().getResourceAsStream( filePath )
            );
            // Skips a 10-byte header before the count of image names.
            this.input.skipBytes( 10 );
            int count = this.input.readUnsignedByte();
            this.paths = new String[count];

            for( int i = 0; i < count; ++i ) {
                String name = "";
                // Each name entry is one skipped byte, a length byte, six skipped bytes, and then
                // that many UTF-16LE code units.
                this.input.skipBytes( 1 );
                short nameLength = (short)this.input.readUnsignedByte();
                this.input.skipBytes( 6 );

                for( int c = 0; c < nameLength; ++c ) {
                    name = name + (char)readShort( this.input );
                }

                String path;
                // Names become absolute resource paths; mode 2 looks for ".pixels" files and every
                // other mode looks for ".png".
                switch( this.loadMode ) {
                    case 0:
                        path = "/" + name + ".png";
                        break;
                    case 2:
                        path = "/" + name + ".pixels";
                        break;
                    default:
                        path = "/" + name + ".png";
                }

                this.paths[i] = path;
            }

            // A 16-bit count followed by that many pairs.
            this.coords = new short[readShort( this.input )][2];
            for( int i = 0; i < this.coords.length; ++i ) {
                this.coords[i][0] = readShort( this.input );
                this.coords[i][1] = readShort( this.input );
            }

            this.input.skip( 1L );
            this.layers = new short[this.mainLayers][][];

            for( int layer = 0; layer < this.mainLayers; ++layer ) {
                short type = (short)this.input.readUnsignedByte();
                this.layers[layer] = new short[2][];
                // The high four bits of the type byte choose the layer kind: 0x20 is a tile grid
                // and 0x40 an object list; any other value leaves the header unset.
                if( (type & 240) == 32 ) {
                    // Tile layer
                    this.layers[layer][0] = new short[4];
                    // Header: type 1, then the coords indexes of the layer offset, the tile size
                    // and the grid size.
                    this.layers[layer][0][0] = 1;

                    for( int i = 0; i < 3; ++i ) {
                        this.layers[layer][0][i + 1] = readShort( this.input );
                    }

                    // Cells come in row-major order, each one skipped byte, an image number byte
                    // and a coords index of the tile's source position in that image.
                    short cellCount = readShort( this.input );
                    int pos;
                    if( layer == this.activeLayer ) {
                        // The third value per cell starts at 0 and collects flag bits below.
                        this.layers[layer][1] = new short[cellCount * 3];
                        pos = 0;

                        for( int k = 0; k < cellCount; ++k ) {
                            this.input.skip( 1L );
                            this.layers[layer][1][pos++] = (short)this.input.readUnsignedByte();
                            this.layers[layer][1][pos++] = readShort( this.input );
                            this.layers[layer][1][pos++] = 0;
                        }
                    } else {
                        this.layers[layer][1] = new short[cellCount * 2];
                        pos = 0;

                        for( int k = 0; k < cellCount; ++k ) {
                            this.input.skip( 1L );
                            this.layers[layer][1][pos++] = (short)this.input.readUnsignedByte();
                            this.layers[layer][1][pos++] = readShort( this.input );
                        }
                    }
                } else if( (type & 240) == 64 ) {
                    // Object layer
                    this.layers[layer][0] = new short[3];
                    // Header: type 2, then the coords indexes of the layer offset and the size.
                    this.layers[layer][0][0] = 2;

                    for( int i = 0; i < 2; ++i ) {
                        this.layers[layer][0][i + 1] = readShort( this.input );
                    }

                    short objectCount = readShort( this.input );
                    this.layers[layer][1] = new short[objectCount * 4];
                    int pos = 0;

                    // Each object is an image number followed by the coords indexes of its
                    // position, source position and size, the order getObjectValue reads.
                    for( int n = 0; n < objectCount; ++n ) {
                        this.input.skip( 1L );
                        this.layers[layer][1][pos++] = (short)this.input.readUnsignedByte();
                        this.layers[layer][1][pos++] = readShort( this.input );
                        this.layers[layer][1][pos++] = readShort( this.input );
                        this.layers[layer][1][pos++] = readShort( this.input );
                    }
                }
            }

            // Remaining layers become flag bits on the active layer's cells
            for( int flagLayer = 0; flagLayer < this.totalLayers - this.mainLayers; ++flagLayer ) {
                // Seven header bytes per flag layer are skipped.
                this.input.skip( 7L );
                short cellCount = readShort( this.input );

                // Flag cells are matched to active-layer cells by their order, so a flag layer
                // must not list more cells than the active layer.
                for( int cell = 0; cell < cellCount; ++cell ) {
                    this.input.skip( 1L );
                    // A value other than 255 sets bit flagLayer. A cell present in flag layers 0
                    // and 2 ends with 1 + 4 = 5, and testFlag then reports bits 0 and 2.
                    if( this.input.readUnsignedByte() != 255 ) {
                        this.layers[activeLayer][1][cell * 3 + 2] += pow2(
                            2,
                            flagLayer
                        );
                    }

                    this.input.skip( 2L );
                }
            }

            // Images come last because mode 1 needs the active layer's tile size to cut frames.
            loadImages( this.paths );
            this.input.close();
            System.gc();
        } catch( IllegalArgumentException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            System.out.println( "fuck, call QZ" );
        }
    }

    /**
     * Reports whether bit flagBit is set on the active layer's cell at (col, row); positions
     * outside the grid and bits outside 0 to 14, which fit in the short flag value, return false.
     */
    public final boolean testFlag( int col, int row, int flagBit ) {
        if( col >= 0 && col < this.getColumns( this.activeLayer )
                && row >= 0 && row < this.getRows( this.activeLayer )
                && flagBit >= 0 && flagBit < 15 ) {
            // Uses the same cell layout as getCellValue: three values per cell, with each row
            // getColumns cells wide.
            int index = this.getColumns( this.activeLayer ) * 3 * row + col * 3;
            // With 10 columns, the cell at row 2, column 3 starts at 60 + 9 = 69, and its flags
            // sit at 71.
            if( ( this.layers[this.activeLayer][1][index + 2] & 1 << flagBit ) != 0 ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pixel width taken from layer 0: tile width times columns for a tile layer, the first value
     * of the size entry for an object layer, and -1 for any other type.
     */
    public final short getWidth( int layerId ) {
        short result = -1;
        switch( this.getLayerType( 0 ) ) {
            case 1:
                result = (short)( this.getTileWidth( 0 ) * this.getColumns( 0 ) );
                break;
            case 2:
                result = this.coords[this.layers[0][0][2]][0];
        }

        return result;
    }

    /**
     * Same as getWidth but for height: tile height times rows, or the second value of the object
     * size entry.
     */
    public final short getHeight( int layerId ) {
        short result = -1;
        switch( this.getLayerType( 0 ) ) {
            case 1:
                result = (short)( this.getTileHeight( 0 ) * this.getRows( 0 ) );
                break;
            case 2:
                result = this.coords[this.layers[0][0][2]][1];
        }

        return result;
    }

    /**
     * The grid entry stores rows first and columns second, the reverse of the tile size entry,
     * which stores width and then height.
     */
    public final short getRows( int layerId ) {
        return this.getLayerType( layerId ) == 1 ? this.coords[this.layers[layerId][0][3]][0]
                : -1;
    }

    public final short getColumns( int layerId ) {
        return this.getLayerType( layerId ) == 1 ? this.coords[this.layers[layerId][0][3]][1]
                : -1;
    }

    public final short getTileWidth( int layerId ) {
        return this.getLayerType( layerId ) == 1 ? this.coords[this.layers[layerId][0][2]][0]
                : -1;
    }

    public final short getTileHeight( int layerId ) {
        return this.getLayerType( layerId ) == 1 ? this.coords[this.layers[layerId][0][2]][1]
                : -1;
    }

    /**
     * 1 for a tile layer, 2 for an object layer.
     */
    private short getLayerType( int layerId ) {
        return this.layers[layerId][0][0];
    }

    /**
     * The offset entry places the layer inside the map; drawLayers compares it with the scroll
     * position.
     */
    private short getOffsetX( int layerId ) {
        return this.coords[this.layers[layerId][0][1]][0];
    }

    private short getOffsetY( int layerId ) {
        return this.coords[this.layers[layerId][0][1]][1];
    }

    /**
     * Draws layer 0 with the view's top-left at the scroll position: a tile layer tile by tile
     * over the rows and columns in view, an object layer object by object.
     */
    public final void drawLayers(
            Graphics g,
            int direction,
            int alignment,
            int translationMode,
            int scrollX,
            int scrollY,
            int viewWidth,
            int viewHeight
    ) {
        switch( this.getLayerType( 0 ) ) {
            case 1: {
                // Negative start offsets align the first drawn tile with the scroll position
                // inside a tile. With 16-pixel tiles and scrollY 40, drawing starts at y = -8.
                int startY = 0 - scrollY % this.getTileHeight( 0 );
                int startX = 0 - scrollX % this.getTileWidth( 0 );
                int firstRow = 0;
                int lastRow = 0;
                int firstCol = 0;
                int lastCol = 0;
                // Rows above the scroll position are skipped, and the extra 1 covers a row cut by
                // the bottom edge. With offset 0, scrollY 40, 16-pixel tiles and viewHeight 128,
                // rows 2 to 10 are drawn.
                if( this.getOffsetY( 0 ) < scrollY ) {
                    firstRow = ( scrollY - this.getOffsetY( 0 ) )
                            / this.getTileHeight( 0 );
                    lastRow = ( scrollY - this.getOffsetY( 0 ) + viewHeight )
                            / this.getTileHeight( 0 ) + 1;
                } else {
                    // A layer starting at or below the scroll position is drawn from row 0.
                    lastRow = viewHeight / this.getTileHeight( 0 ) + 1;
                }
                // The range never runs past the grid.
                if( lastRow > this.getRows( 0 ) ) {
                    lastRow = this.getRows( 0 );
                }

                if( this.getOffsetX( 0 ) < scrollX ) {
                    firstCol = ( scrollX - this.getOffsetX( 0 ) )
                            / this.getTileWidth( 0 );
                    lastCol = ( scrollX - this.getOffsetX( 0 ) + viewWidth )
                            / this.getTileWidth( 0 ) + 1;
                } else {
                    lastCol = viewWidth / this.getTileWidth( 0 ) + 1;
                }
                if( lastCol > this.getColumns( 0 ) ) {
                    lastCol = this.getColumns( 0 );
                }

                int drawX = startX;
                int drawY = startY;

                for( int row = firstRow; row < lastRow; ++row ) {
                    for( int col = firstCol; col < lastCol; ++col ) {
                        // An image number of 255 marks an empty cell; 30001 and 30002 fetch the
                        // source x and y of the tile in that image.
                        if( this.getCellValue( row, col, 0, 30000 ) != 255 ) {
                            drawClipped(
                                g,
                                this.images[this.getCellValue( row, col, 0, 30000 )],
                                drawX,
                                drawY,
                                this.getCellValue( row, col, 0, 30001 ),
                                this.getCellValue( row, col, 0, 30002 ),
                                this.getTileWidth( 0 ),
                                this.getTileHeight( 0 )
                            );
                        }

                        drawX += this.getTileWidth( 0 );
                    }

                    // Each row restarts at the left edge.
                    drawX = startX;
                    drawY += this.getTileHeight( 0 );
                }
                return;
            }
            case 2:
                // Objects outside the view rectangle, which starts at (scrollX, scrollY), are
                // skipped. The overlap test counts touching edges as visible.
                for( int index = 0; index < this.layers[0][1].length / 4; ++index ) {
                    // An object's position is its coords entry plus the layer offset, shifted by
                    // the scroll position when drawn.
                    int objX = this.getObjectValue( 0, index, 30003 )
                            + this.getOffsetX( 0 );
                    int objY = this.getObjectValue( 0, index, 30004 )
                            + this.getOffsetY( 0 );
                    short objW = this.getObjectValue( 0, index, 30005 );
                    short objH = this.getObjectValue( 0, index, 30006 );
                    if( objX <= scrollX + viewWidth && objX + objW >= scrollX
                            && objY <= scrollY + viewHeight
                                    && objY + objH >= scrollY ) {
                        short srcX = this.getObjectValue( 0, index, 30001 );
                        short srcY = this.getObjectValue( 0, index, 30002 );
                        short imageId = this.getObjectValue( 0, index, 30000 );
                        drawClipped(
                            g,
                            this.images[imageId],
                            objX - scrollX,
                            objY - scrollY,
                            srcX,
                            srcY,
                            objW,
                            objH
                        );
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads images according to loadMode; a failing image is printed and left null. Mode 1 reads
     * each file twice, once as a whole image and once to cut frames.
     */
    private void loadImages( String[] filePaths ) {
        int i;
        switch( this.loadMode ) {
            case 0:
                this.images = new Image[filePaths.length];

                for( i = 0; i < filePaths.length; ++i ) {
                    try {
                        this.images[i] = Image.createImage( filePaths[i] );
                    } catch( IOException e ) {
                        System.out.println( "read image error : " + filePaths[i] );
                    }
                }
                break;
            case 1:
                this.images = new Image[filePaths.length];
                this.frames = new Image[filePaths.length][];

                for( i = 0; i < filePaths.length; ++i ) {
                    try {
                        this.images[i] = Image.createImage( filePaths[i] );
                    } catch( IOException e ) {
                        System.out.println( "read image error : " + filePaths[i] );
                    }
                }

                // Cut each image into tile-sized frames
                for( i = 0; i < filePaths.length; ++i ) {
                    try {
                        Image source = Image.createImage( filePaths[i] );
                        int imageWidth = source.getWidth();
                        int imageHeight = source.getHeight();
                        this.tileW = this.getTileWidth( this.activeLayer );
                        this.tileH = this.getTileHeight( this.activeLayer );
                        // With a 64 by 32 image and 16-pixel tiles, this gives 4 × 2 = 8 frames,
                        // numbered row by row.
                        int frameCount = ( imageWidth / this.tileW ) * ( imageHeight / this.tileH );
                        this.frames[i] = new Image[frameCount];
                        int frame = 0;

                        for( int row = 0; row < imageHeight / this.tileH; ++row ) {
                            for( int col = 0; col < imageWidth / this.tileW; ++col ) {
                                Image tile = Image.createImage(
                                    this.tileW,
                                    this.tileH
                                );
                                // Drawing the source shifted left and up by the tile's position
                                // copies just that tile into the frame image; anchor 20 is TOP |
                                // LEFT.
                                tile.getGraphics().drawImage(
                                    source,
                                    -( col * this.tileW ),
                                    -( row * this.tileH ),
                                    20
                                );
                                this.frames[i][frame] = tile;
                                ++frame;
                            }
                        }
                    } catch( IOException e ) {
                        System.out.println( "read image error : " + filePaths[i] );
                    }
                }
                break;
            case 2:
                this.cells = new short[filePaths.length][][];

                for( i = 0; i < filePaths.length; ++i ) {
                    // A table that fails to load is stored as null.
                    this.cells[i] = this.readTable( filePaths[i] );
                }
        }
    }

    // Reads a little-endian 16-bit value
    private static short readShort( DataInputStream in ) throws IOException {
        byte[] bytes = new byte[2];
        in.readFully( bytes, 0, 2 );
        // The bytes 0x34, 0x12 give 0x1234.
        return (short)( bytes[0] & 255 | bytes[1] << 8 & 0xff00 );
    }

    /**
     * Returns a value for the tile at (row, col): 30000 gives the image number, and 30001 and
     * 30002 the source x and y. It returns -1 when the layer isn't a tile layer and -2 for any
     * other field.
     */
    private short getCellValue( int row, int col, int layerId, int field ) {
        if( this.getLayerType( layerId ) != 1 ) {
            return -1;
        } else {
            // The active layer stores three values per cell, the others two
            int index = layerId == this.activeLayer ? this.getColumns( layerId ) * 3 * row + col
                    * 3 : ( this.getColumns( layerId ) << 1 ) * row + ( col << 1 );
            switch( field ) {
                case 30000:
                    return this.layers[layerId][1][index];
                case 30001:
                    return this.coords[this.layers[layerId][1][index + 1]][0];
                case 30002:
                    return this.coords[this.layers[layerId][1][index + 1]][1];
                default:
                    return -2;
            }
        }
    }

    /**
     * Objects take four slots, so index << 2 finds the first: slot 0 is the image number, 1 the
     * position, 2 the source position and 3 the size. Fields 30000 to 30006 return the image
     * number, source x, source y, x, y, width and height; the method returns -1 for a non-object
     * layer and -2 for any other field.
     */
    private short getObjectValue( int layerId, int index, int field ) {
        if( this.getLayerType( layerId ) != 2 ) {
            return -1;
        } else {
            switch( field ) {
                case 30000:
                    return this.layers[layerId][1][index << 2];
                case 30001:
                    return this.coords[this.layers[layerId][1][( index << 2 ) + 2]][0];
                case 30002:
                    return this.coords[this.layers[layerId][1][( index << 2 ) + 2]][1];
                case 30003:
                    return this.coords[this.layers[layerId][1][( index << 2 ) + 1]][0];
                case 30004:
                    return this.coords[this.layers[layerId][1][( index << 2 ) + 1]][1];
                case 30005:
                    return this.coords[this.layers[layerId][1][( index << 2 ) + 3]][0];
                case 30006:
                    return this.coords[this.layers[layerId][1][( index << 2 ) + 3]][1];
                default:
                    return -2;
            }
        }
    }

    // Returns 2 raised to exponent; the base argument is ignored
    private static int pow2( int base, int exponent ) {
        int result = 2;
        if( exponent == 0 ) {
            return 1;
        } else {
            // Starting from 2, the loop doubles exponent - 1 times: exponent 3 gives 2, 4, 8.
            for( int i = 0; i < exponent - 1; ++i ) {
                result <<= 1;
            }

            return result;
        }
    }

    /**
     * Reads a table file: rows and columns as little-endian shorts, then rows × columns values.
     * Slot 0 keeps {rows, cols} and slot 1 the values in order. Any exception, including one from
     * a missing resource, returns null.
     */
    private short[][] readTable( String path ) {
        short[][] table;

        try {
            DataInputStream in = new DataInputStream( this.getClass().getResourceAsStream( path ) );
            short rows = readShort( in );
            short cols = readShort( in );
            table = new short[2][];
            table[0] = new short[2];
            table[1] = new short[rows * cols];
            table[0][0] = rows;
            table[0][1] = cols;

            for( int i = 0; i < table[1].length; ++i ) {
                table[1][i] = readShort( in );
            }

            in.close();
        } catch( Exception e ) {
            return null;
        }

        System.gc();
        return table;
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted so that (srcX, srcY)
     * lands at (x, y), so only that region shows. With srcX 32 and x 10, the image is drawn at x =
     * -22.
     */
    private static void drawClipped(
            Graphics g,
            Image image,
            int x,
            int y,
            int srcX,
            int srcY,
            int width,
            int height
    ) {
        g.setClip( x, y, width, height );
        g.drawImage( image, x - srcX, y - srcY, 20 );
    }
}
