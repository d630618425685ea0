package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas implements Runnable {

    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;
    public Scene scene;
    public Main game;
    public boolean running;
    public static int exitCode;
    public static int animTick;
    public static int[] baseYs;
    public static int coinCount;
    public static Vector messageLog;
    public static int[][] tileGrid;
    public static int offsetX;
    public int currentTab;
    public int cursorRow;
    public static boolean dialogOpen;
    public static final short[] colorTable;
    public static int eventCounter;
    public static int scriptIndex;
    public static int bankIndex;
    public static int hudX;
    public static int hudY;
    public static int hudOffsetX;
    public static int hudWidth;
    public static int cameraX;
    public static int cameraY;
    public static int sceneTick;
    public static int sceneStep;
    public static boolean bufferedRender;
    /**
     * Indexed [layer][row][col]. Layers 0 to 2 use the main grid and layer 3 the isometric grid.
     * The low 12 bits of a cell hold tile number plus one, 0 being empty, and the top 4 bits hold
     * a drawRegion transform.
     */
    public static short[][][] areaMap;
    public static Image[] imageCache;
    public static byte[] mapCells;
    public static boolean cameraFollow;
    public static boolean isDataReady;
    public static int dataOffset;
    public static short[] layerWidths;
    public static short[] layerHeights;
    public static byte[] layerOffsetX;
    public static byte[] tileHeights;
    public static byte[] flags;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int mapRows;
    public static int mapCols;
    public static int shakeTime;
    public static int flashAlpha;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int bufferRowTiles;
    public static int bufferColTiles;
    public static int drawnLeft;
    public static int drawnRight;
    public static int cameraX2;
    public static int cameraY2;
    public static int isoLayerHeight;
    public static int isoLayerWidth;
    public static int isoTileW;
    public static int isoTileH;
    public static int isoTileArea;
    public static Random random;
    public static String[] dialogLines;
    public static byte[] saveBuffer;
    public static int byteTableLength;
    public static byte[] byteTable;
    public static int actorCount;
    public static int loadLength;
    public static short[] actorIds2;
    public static int[] npcTargets;
    public static short[] projectiles;
    public static int layerCount;
    public static short[] enemyAi;
    public static short[] enemyHp;
    public static short[][] enemyGroups;
    public static byte[][][] enemyTileLayers;
    public static Image[] animImages;
    public static AnimData[] animData;
    public static int animTotal;
    public static int[] animDurations;
    public static int actorTotal;
    public static byte[] indexBuffer;

    // ── Tile drawing ─────────────────────────────────────────────

    private static void loadTileImages(final boolean bin) {
        // Runs only when no tiles are cached; releaseTileMap clears imageCache so the next level
        // loads its own set.
        if (GameCanvas.imageCache == null) {
            GameCanvas.imageCache = new Image[ResourceNames.levelImageIds[GameCanvas.exitCode].length];
            GameCanvas.mapCells = new byte[GameCanvas.imageCache.length];
            for (int i = 0; i < GameCanvas.imageCache.length; ++i) {
                try {
                    final int value = ResourceNames.levelImageIds[GameCanvas.exitCode][i];
                    // Consecutive layers naming the same image id share one Image instead of
                    // loading it twice.
                    if (i > 0 && ResourceNames.levelImageIds[GameCanvas.exitCode][i - 1] == value) {
                        GameCanvas.imageCache[i] = GameCanvas.imageCache[i - 1];
                    } else if (bin) {
                        DataInputStream dis = null;
                        try {
                            // Each frame in the packed file begins with its byte length as an
                            // unsigned short.
                            final byte[] buffer = new byte[(dis = openFrameStream("/bi.bin", value)).readUnsignedShort()];
                            dis.read(buffer);
                            GameCanvas.imageCache[i] = Image.createImage(buffer, 0, buffer.length);
                        } catch (Exception ex) {
                        } finally {
                            if (dis != null) {
                                try {
                                    dis.close();
                                } catch (IOException ex2) {
                                }
                            }
                        }
                    } else {
                        GameCanvas.imageCache[i] = Image.createImage("/" + ResourceNames.imageFiles[value]);
                    }
                } catch (IOException e) {
                    logMessage("!!! /" + ResourceNames.imageFiles[ResourceNames.levelImageIds[GameCanvas.exitCode][i]]);
                }
                // Tiles per row in tileset i; a 128-pixel wide image with 16-pixel tiles gives 8.
                // layerOffsetX must already be loaded and nonzero.
                GameCanvas.mapCells[i] = (byte) (GameCanvas.imageCache[i].getWidth() / GameCanvas.layerOffsetX[i]);
            }
        }
    }

    private static void setupLayout() {
        // When the flag just before dataOffset is 1, the row shift becomes 3 instead of 4.
        GameCanvas.isDataReady = (GameCanvas.flags[GameCanvas.dataOffset - 1] == 1);
        // Layer 0 sets the grid and tile size used by layers 0 to 2; mapRows comes from
        // layerWidths and mapCols from layerHeights. Layer 3 has its own grid below.
        GameCanvas.mapRows = GameCanvas.layerWidths[0];
        GameCanvas.mapCols = GameCanvas.layerHeights[0];
        GameCanvas.shakeTime = GameCanvas.layerOffsetX[0];
        GameCanvas.flashAlpha = GameCanvas.tileHeights[0];
        GameCanvas.mapPixelWidth = GameCanvas.mapCols * GameCanvas.shakeTime;
        GameCanvas.mapPixelHeight = GameCanvas.mapRows * GameCanvas.flashAlpha;
        GameCanvas.hudX = GameCanvas.mapPixelWidth + 146;
        GameCanvas.hudY = 100;
        GameCanvas.hudOffsetX = -146;
        GameCanvas.hudWidth = 200;
        GameCanvas.isoLayerHeight = GameCanvas.layerWidths[3];
        GameCanvas.isoLayerWidth = GameCanvas.layerHeights[3];
        GameCanvas.isoTileW = GameCanvas.layerOffsetX[3];
        GameCanvas.isoTileH = GameCanvas.tileHeights[3];
        GameCanvas.isoTileArea = GameCanvas.isoLayerHeight * GameCanvas.isoTileW;
        // The buffer is the 240-pixel view width rounded to whole tiles plus one spare tile, so a
        // view that straddles tile edges still fits without overlapping itself; 16-pixel tiles
        // give (240 + 0) / 16 * 16 + 16 = 256.
        GameCanvas.bufferWidth = (240 + 240 % GameCanvas.shakeTime) / GameCanvas.shakeTime * GameCanvas.shakeTime + GameCanvas.shakeTime;
        // Same for height: 8-pixel rows give 328 and 16-pixel rows give 336.
        GameCanvas.bufferHeight = (320 + 320 % GameCanvas.flashAlpha) / GameCanvas.flashAlpha * GameCanvas.flashAlpha + GameCanvas.flashAlpha;
        GameCanvas.bufferRowTiles = GameCanvas.bufferHeight / GameCanvas.flashAlpha;
        GameCanvas.bufferColTiles = GameCanvas.bufferWidth / GameCanvas.shakeTime;
        if (GameCanvas.bufferedRender) {
            GameCanvas.bufferImage = Image.createImage(GameCanvas.bufferWidth, GameCanvas.bufferHeight);
            GameCanvas.bufferGraphics = GameCanvas.bufferImage.getGraphics();
        }
        loadTileImages(false);
        // The drawing code mixes shifts by sceneTick and sceneStep with multiplication and
        // division by shakeTime and flashAlpha, so the shifts must be the log2 of those sizes:
        // tiles 16 pixels wide and 8 or 16 pixels tall.
        if (GameCanvas.isDataReady) {
            sceneTick = 4;
            sceneStep = 3;
        } else {
            sceneTick = 4;
            sceneStep = 4;
        }
        // Makes the next drawMap call fill the whole buffer.
        GameCanvas.cameraFollow = true;
    }

    private static void releaseTileMap() {
        GameCanvas.areaMap = (short[][][]) null;
        GameCanvas.imageCache = null;
        GameCanvas.layerWidths = null;
        GameCanvas.layerHeights = null;
        GameCanvas.layerOffsetX = null;
        GameCanvas.tileHeights = null;
        GameCanvas.bufferImage = null;
        GameCanvas.bufferGraphics = null;
        // After this, drawMap and drawLayer2 draw nothing until setupLayout runs again.
        System.gc();
    }

    /**
     * Draw the two lower map layers
     *
     * @param graphics Graphics object to use
     */
    private void drawMap(final Graphics graphics) {
        if (GameCanvas.imageCache == null) {
            return;
        }
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int cameraX = GameCanvas.cameraX;
        final int cameraY = GameCanvas.cameraY;
        int gCol0 = cameraX >> sceneTick;
        int gCol1 = cameraX + 240 >> sceneTick;
        int gRow0 = cameraY / GameCanvas.flashAlpha;
        int gRow = cameraY + 320 >> sceneStep;
        if (gRow0 < 0) {
            gRow0 = 0;
        }
        if (gRow >= GameCanvas.mapRows) {
            gRow = GameCanvas.mapRows - 1;
        }
        if (gCol0 < 0) {
            gCol0 = 0;
        }
        if (gCol1 >= GameCanvas.mapCols) {
            gCol1 = GameCanvas.mapCols - 1;
        }
        if (GameCanvas.bufferedRender) {
            // With cameraFollow set, the whole visible range is drawn into the buffer and
            // remembered: drawnLeft and drawnRight hold the drawn columns, cameraX2 and cameraY2
            // the drawn rows. After that, only strips that scroll into view are drawn.
            if (GameCanvas.cameraFollow) {
                GameCanvas.drawnLeft = gCol0;
                GameCanvas.drawnRight = gCol1;
                GameCanvas.cameraX2 = gRow0;
                GameCanvas.cameraY2 = gRow;
                drawTiles(GameCanvas.bufferGraphics, GameCanvas.drawnLeft, GameCanvas.cameraX2, GameCanvas.drawnRight, GameCanvas.cameraY2, true, 0, 0);
                GameCanvas.cameraFollow = false;
            } else {
                // Scrolling right draws from the old right edge to the new one, and scrolling left
                // from the new left edge to the old one. Columns that scroll out stay in the
                // buffer until their wrapped slot is reused.
                if (gCol0 != GameCanvas.drawnLeft || gCol1 != GameCanvas.drawnRight) {
                    if (gCol1 > GameCanvas.drawnRight) {
                        drawTiles(GameCanvas.bufferGraphics, GameCanvas.drawnRight + 1, gRow0, gCol1, gRow, true, 0, 0);
                    } else {
                        drawTiles(GameCanvas.bufferGraphics, gCol0, gRow0, GameCanvas.drawnLeft - 1, gRow, true, 0, 0);
                    }
                    GameCanvas.drawnLeft = gCol0;
                    GameCanvas.drawnRight = gCol1;
                }
                // Rows are handled the same way, across the already updated column range.
                if (gRow0 != GameCanvas.cameraX2 || gRow != GameCanvas.cameraY2) {
                    if (gRow > GameCanvas.cameraY2) {
                        drawTiles(GameCanvas.bufferGraphics, gCol0, GameCanvas.cameraY2 + 1, gCol1, gRow, true, 0, 0);
                    } else {
                        drawTiles(GameCanvas.bufferGraphics, gCol0, gRow0, gCol1, GameCanvas.cameraX2 - 1, true, 0, 0);
                    }
                    GameCanvas.cameraX2 = gRow0;
                    GameCanvas.cameraY2 = gRow;
                }
            }
            // The buffer wraps around, so the visible area may be split into up to four pieces
            final int bufLeft = cameraX % GameCanvas.bufferWidth;
            final int bufTop = cameraY % GameCanvas.bufferHeight;
            final int bufRight = (cameraX + 240) % GameCanvas.bufferWidth;
            final int bufBottom = (cameraY + 320) % GameCanvas.bufferHeight;
            if (bufRight > bufLeft) {
                if (bufBottom > bufTop) {
                    graphics.drawRegion(GameCanvas.bufferImage, bufLeft, bufTop, 240, 320, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(GameCanvas.bufferImage, bufLeft, bufTop, 240, 320 - bufBottom, 0, 0, 0, 0);
                    graphics.drawRegion(GameCanvas.bufferImage, bufLeft, 0, 240, bufBottom, 0, 0, 320 - bufBottom, 0);
                }
            } else if (bufBottom > bufTop) {
                graphics.drawRegion(GameCanvas.bufferImage, bufLeft, bufTop, 240 - bufRight, 320, 0, 0, 0, 0);
                graphics.drawRegion(GameCanvas.bufferImage, 0, bufTop, bufRight, 320, 0, 240 - bufRight, 0, 0);
            } else {
                graphics.drawRegion(GameCanvas.bufferImage, bufLeft, bufTop, 240 - bufRight, 320 - bufBottom, 0, 0, 0, 0);
                graphics.drawRegion(GameCanvas.bufferImage, bufLeft, 0, 240 - bufRight, bufBottom, 0, 0, 320 - bufBottom, 0);
                graphics.drawRegion(GameCanvas.bufferImage, 0, bufTop, bufRight, 320 - bufBottom, 0, 240 - bufRight, 0, 0);
                graphics.drawRegion(GameCanvas.bufferImage, 0, 0, bufRight, bufBottom, 0, 240 - bufRight, 320 - bufBottom, 0);
            }
        } else {
            drawTiles(graphics, gCol0, gRow0, gCol1, gRow, false, cameraX, cameraY);
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Draws layers 0 and 1 over an inclusive cell range. With modulo set, each cell goes to its
     * wrapped slot in the scroll buffer and the offsets are ignored; otherwise it goes straight to
     * the screen, moved by the offsets.
     */
    private static void drawTiles(final Graphics graphics, final int startCol, final int startRow, final int endCol, final int endRow, final boolean modulo, final int offsetX, final int offsetY) {
        graphics.setColor(0);
        if (modulo) {
            for (int row = startRow; row <= endRow; ++row) {
                for (int col = startCol; col <= endCol; ++col) {
                    int cell;
                    final int tile = (cell = GameCanvas.areaMap[0][row][col]) & 0xFFF;
                    final int transform = (cell & 0xF000) >> 12;
                    final int destX = col % GameCanvas.bufferColTiles << sceneTick;
                    final int destY = row % GameCanvas.bufferRowTiles << sceneStep;
                    // Tiles sit row by row in the tileset, mapCells[0] to a row. With 8 per row,
                    // cell value 10 is tile index 9, at column 1, row 1.
                    final int srcX = (tile - 1) % GameCanvas.mapCells[0] << sceneTick;
                    final int srcY = (tile - 1) / GameCanvas.mapCells[0] << sceneStep;
                    if (tile - 1 >= 0) {
                        graphics.drawRegion(GameCanvas.imageCache[0], srcX, srcY, GameCanvas.shakeTime, GameCanvas.flashAlpha, transform, destX, destY, 0);
                    }
                    // Layer 1 is drawn right after layer 0 in the same cell, so it covers it.
                    int upperCell;
                    final int upperTile = (upperCell = GameCanvas.areaMap[1][row][col]) & 0xFFF;
                    final int upperTransform = (upperCell & 0xF000) >> 12;
                    final int upperDestX = col % GameCanvas.bufferColTiles << sceneTick;
                    final int upperDestY = row % GameCanvas.bufferRowTiles << sceneStep;
                    final int upperSrcX = (upperTile - 1) % GameCanvas.mapCells[1] << sceneTick;
                    final int upperSrcY = (upperTile - 1) / GameCanvas.mapCells[1] << sceneStep;
                    if (upperTile - 1 >= 0) {
                        graphics.drawRegion(GameCanvas.imageCache[1], upperSrcX, upperSrcY, GameCanvas.shakeTime, GameCanvas.flashAlpha, upperTransform, upperDestX, upperDestY, 0);
                    }
                }
            }
        } else {
            for (int row = startRow; row <= endRow; ++row) {
                for (int col = startCol; col <= endCol; ++col) {
                    int cell;
                    final int tile = (cell = GameCanvas.areaMap[0][row][col]) & 0xFFF;
                    final int transform = (cell & 0xF000) >> 12;
                    final int destX = col * GameCanvas.shakeTime - offsetX;
                    final int destY = row * GameCanvas.flashAlpha - offsetY;
                    final int srcX = (tile - 1) % GameCanvas.mapCells[0] << sceneTick;
                    final int srcY = (tile - 1) / GameCanvas.mapCells[0] << sceneStep;
                    if (tile - 1 >= 0) {
                        graphics.drawRegion(GameCanvas.imageCache[0], srcX, srcY, GameCanvas.shakeTime, GameCanvas.flashAlpha, transform, destX, destY, 0);
                    }
                    int upperCell;
                    final int upperTile = (upperCell = GameCanvas.areaMap[1][row][col]) & 0xFFF;
                    final int upperTransform = (upperCell & 0xF000) >> 12;
                    final int upperDestX = (col << sceneTick) - offsetX;
                    final int upperDestY = (row << sceneStep) - offsetY;
                    final int upperSrcX = (upperTile - 1) % GameCanvas.mapCells[1] << sceneTick;
                    final int upperSrcY = (upperTile - 1) / GameCanvas.mapCells[1] << sceneStep;
                    if (upperTile - 1 >= 0) {
                        graphics.drawRegion(GameCanvas.imageCache[1], upperSrcX, upperSrcY, GameCanvas.shakeTime, GameCanvas.flashAlpha, upperTransform, upperDestX, upperDestY, 0);
                    }
                }
            }
        }
    }

    /**
     * Draw layer 2
     *
     * @param graphics Graphics object to use
     */
    private static void drawLayer2(final Graphics graphics) {
        if (GameCanvas.imageCache == null) {
            return;
        }
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int cameraX = GameCanvas.cameraX;
        final int cameraY = GameCanvas.cameraY;
        // Unlike drawMap, these ranges are not clamped, so the camera must keep the 240x320 view
        // inside the map or areaMap[2] is indexed past its end.
        final int firstCol = cameraX >> sceneTick;
        final int lastCol = cameraX + 240 >> sceneTick;
        final int firstRow = cameraY / GameCanvas.flashAlpha;
        final int lastRow = cameraY + 320 >> sceneStep;
        final int startX = 0;
        final int startY = 0;
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                int cell;
                // The minus one comes before the checks, so an empty cell gives -1 and is skipped.
                final int tile = ((cell = GameCanvas.areaMap[2][row][col]) & 0xFFF) - 1;
                final int transform = (cell & 0xF000) >> 12;
                final int destX = (col << sceneTick) - cameraX;
                final int destY = (row << sceneStep) - cameraY;
                final int srcX = tile % GameCanvas.mapCells[2] << sceneTick;
                final int srcY = tile / GameCanvas.mapCells[2] << sceneStep;
                if (tile >= 0) {
                    drawImageRegion(graphics, GameCanvas.imageCache[2], srcX, srcY, GameCanvas.shakeTime, GameCanvas.flashAlpha, transform, destX, destY, 0);
                }
            }
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    // ── Map coord helpers ─────────────────────────────────────────

    /**
     * Screen coord to tile coord
     *
     * @return Tile
     */
    private static int screenToTile(final int x, final int y) {
        final int unusedCol = 0;
        final int unusedRow = 0;
        final int centerX = x / GameCanvas.isoTileW * GameCanvas.isoTileW + GameCanvas.isoTileW / 2;
        final int centerY = y / GameCanvas.isoTileH * GameCanvas.isoTileH + GameCanvas.isoTileH / 2;
        final int dx = (x - centerX) * GameCanvas.isoTileH / 2;
        final int dy = (y - centerY) * GameCanvas.isoTileW / 2;
        int col;
        int row;
        // Diamond test with the axes scaled to each other. Example with 32x16 tiles at (40, 10):
        // the centre is (48, 8), dx is -64 and dy is 32, and 96 <= 128, so the point is in the
        // diamond at column 1, row 0.
        if (Math.abs(dx) + Math.abs(dy) <= GameCanvas.isoTileW * GameCanvas.isoTileH / 4) {
            col = x / GameCanvas.isoTileW;
            // Rows count half tiles: diamonds centred on the grid get even rows, and those between
            // them get odd rows.
            row = y / GameCanvas.isoTileH * 2;
        } else {
            final int shiftedX = x - GameCanvas.isoTileW / 2;
            final int shiftedY = y - GameCanvas.isoTileH / 2;
            col = shiftedX / GameCanvas.isoTileW;
            row = shiftedY / GameCanvas.isoTileH * 2 + 1;
        }
        // Column in the high 16 bits, row in the low 16.
        return col << 16 | row;
    }

    /**
     * Pixel coord to isometric cell coord, packed into the high and low 16 bits
     *
     * @return Cell
     */
    private static int tileToScreen(final int x, final int y) {
        final int shiftedX = x + GameCanvas.mapPixelWidth;
        final int shiftedY = y + (GameCanvas.mapPixelHeight + (GameCanvas.isoTileH >> 1));
        final int halfTileW = GameCanvas.isoTileW >> 1;
        final int halfX = shiftedX >> 1;
        // The high half counts (y + x/2) and the low half counts (y - x/2), both in
        // half-tile-width steps, after moving the origin by the map's pixel size.
        return ((shiftedY + halfX) / halfTileW << 16) + (shiftedY - halfX) / halfTileW;
    }

    /**
     * Pixel coord to cell coord
     *
     * @return Cell
     */
    private static int pixelToCell(final int x, final int y) {
        // Division truncates toward zero, so pixels -1 to -(width - 1) still map to column 0.
        return x / GameCanvas.shakeTime << 16 | y / GameCanvas.flashAlpha;
    }

    /**
     * Get the tile number from a pixel or map coordinate
     *
     * @param x          X or map column to check
     * @param y          Y or map row to check
     * @param layer      Layer to check
     * @param isometric  Whether or not to use isometric tiles on layer 3
     * @param mapCoords  Whether x and y already are the map column and row
     * @return ID of tile at x or y, or -1 outside the map
     */
    public static int getTileId(final int x, final int y, final int layer, final boolean isometric, final boolean mapCoords) {
        if (mapCoords) {
            if (x >= 0 && y >= 0 && x < GameCanvas.mapCols && y < GameCanvas.mapRows) {
                // Returns the stored cell minus one with its transform bits, so an empty cell
                // gives -1, the same as a position outside the map.
                return GameCanvas.areaMap[layer][y][x] - 1;
            }
        } else if (layer == 3) {
            int cell = pixelToCell(x, y);
            if (isometric) {
                cell = screenToTile(x, y);
            }
            // The arithmetic shift keeps a negative column negative. A negative row also sets the
            // high bits, which makes the column -1, so both cases fail the bounds check.
            final int col = (cell & 0xFFFF0000) >> 16;
            final int row = cell & 0xFFFF;
            if (col >= 0 && row >= 0 && col < GameCanvas.isoLayerWidth && row < GameCanvas.isoLayerHeight) {
                return GameCanvas.areaMap[layer][row][col] - 1;
            }
        } else {
            final int cell = pixelToCell(x, y);
            final int col = (cell & 0xFFFF0000) >> 16;
            final int row = cell & 0xFFFF;
            if (col >= 0 && row >= 0 && col < GameCanvas.mapCols && row < GameCanvas.mapRows) {
                return GameCanvas.areaMap[layer][row][col] - 1;
            }
        }
        return -1;
    }

    // ── Text drawing ──────────────────────────────────────────────

    /**
     * Draw digit numbers on screen
     *
     * @param graphics  Grapics object to draw with
     * @param image     Image of digits
     * @param text      Text to draw
     * @param x         X coordinate to draw at
     * @param y         Y coordinate to draw at
     * @param charWidth Width of each digit in image
     * @param spacing   Gap between drawn digits
     */
    public static void drawText(final Graphics graphics, final Image image, final String text, final int x, final int y, final int charWidth, final int spacing) {
        Object substring = null;
        final int unusedA = 0;
        final int unusedB = 0;
        final int unusedC = 0;
        final int unusedD = 0;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); ++i) {
            // A one-character String's hashCode is that character's code, so this is the char
            // value.
            final int code = (substring = text.substring(i, i + 1)).hashCode();
            final int charX = i * (charWidth + spacing) + x;
            final int charY = y;
            int glyph = code;
            // '/', '+', '-' and '%' follow the digits in the image
            if (code == 47) {
                glyph = 58;
            } else if (code == 43) {
                glyph = 59;
            } else if (code == 45) {
                glyph = 60;
            } else if (code == 37) {
                glyph = 61;
            }
            final int glyphIndex = glyph - 48;
            graphics.setClip(charX, charY, charWidth, image.getHeight());
            // The whole digit strip is drawn moved left by glyphIndex cells under a one-cell clip,
            // so only that glyph shows; anchor 20 is TOP | LEFT. For '7' with 8-pixel cells the
            // strip is drawn at charX - 56.
            graphics.drawImage(image, charX - glyphIndex * charWidth, charY, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draw digit numbers on screen ending at the given x
     *
     * @param graphics  Grapics object to draw with
     * @param image     Image of digits
     * @param s         Text to draw
     * @param x         X coordinate to end at
     * @param y         Y coordinate to draw at
     * @param charWidth Width of each digit in image
     * @param spacing   Gap between drawn digits
     */
    public final void drawTextRight(final Graphics graphics, final Image image, final String s, final int x, final int y, final int charWidth, final int spacing) {
        // The text starts one cell plus gap per character left of x: "123" with 8-pixel cells and
        // a 1-pixel gap starts at x - 27.
        drawText(graphics, image, s, x - s.length() * (charWidth + spacing), y, charWidth, spacing);
    }

    public static int randomInRange(final int mode, final int min, final int max) {
        // Returns 0 when both bounds are zero or below. Otherwise max must differ from min, or %
        // throws ArithmeticException.
        if (((min <= 0 ? 1 : 0) & (max <= 0 ? 1 : 0)) != 0) {
            return 0;
        }
        int result = 0;
        final int upper = max;
        // Unsigned shift gives a value from 0 to 2^31 - 1.
        final int positive = random.nextInt() >>> 1;
        switch (mode) {
            case 0: {
                // Mode 0 gives min up to max - 1: min 2, max 5 gives 2 to 4.
                result = positive % (upper - min) + min;
                break;
            }
            case 1: {
                // Mode 1 mirrors mode 0: min 2, max 5 gives -2 to -4.
                result = -positive % (upper - min) - min;
                break;
            }
            case 2: {
                // One draw gives both sign and size. Java's % keeps the sign of the dividend, so a
                // negative draw gives -2 to -4 and any other draw 2 to 4.
                final int nextInt = random.nextInt();
                if (nextInt < 0) {
                    result = nextInt % (upper - min) - min;
                    break;
                }
                result = nextInt % (upper - min) + min;
                break;
            }
            case 3: {
                // Sign and size come from separate draws, and the size draw can be negative too,
                // so in the example the branches give -4 to 0 and 0 to 4.
                if (random.nextInt() < 0) {
                    result = random.nextInt() % (upper - min) - min;
                    break;
                }
                result = random.nextInt() % (upper - min) + min;
                break;
            }
        }
        // Any other mode returns 0.
        return result;
    }

    // ── Strings ───────────────────────────────────────────────────

    private static String readString(final int index) {
        // With dialogLines loaded, lines come from memory; otherwise s.bin is read from its start
        // on every call, so the cost grows with index.
        if (dialogLines != null) {
            return dialogLines[index];
        }
        String utf = "";
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            // Skips the leading 2-byte value, then skips index strings. On failure "s" is logged
            // and the empty initial value is returned.
            dataInputStream.readUnsignedShort();
            int i = 0;
            while (i < index) {
                dataInputStream.readUTF();
                ++i;
            }
            utf = dataInputStream.readUTF();
        } catch (Exception ex) {
            logMessage("s");
        } finally {
            try {
                dataInputStream.close();
                GameCanvas.indexBuffer = null;
                System.gc();
            } catch (IOException ex2) {
            }
        }
        return utf;
    }

    // ── Scene ─────────────────────────────────────────────────────

    private static void loadScene(final int index) {
        DataInputStream dataInputStream = null;
        try {
            final DataInputStream dataInputStream2 = dataInputStream = openFrameStream("/c.bin", index);
            // The buffer size comes from frameDataSize, and readFully must fill it completely or
            // it throws.
            saveBuffer = new byte[frameDataSize(index)];
            dataInputStream2.readFully(saveBuffer, 0, saveBuffer.length);
        } catch (Exception ex) {
            logMessage("scene");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    GameCanvas.indexBuffer = null;
                    System.gc();
                } catch (IOException ex3) {
                }
            }
        }
    }

    /**
     * Layout: a byte count and that many bytes; a 2-byte count and that many 2-byte ids; a 2-byte
     * actor count and the actor records. Each record starts with a 2-byte length and takes length
     * + 6 bytes, so a length of 30 takes 36. Returns the offset where parseLayers begins.
     */
    private static int parseScene() {
        int pos = 0;
        byteTableLength = readByte(saveBuffer, pos);
        ++pos;
        byteTable = new byte[byteTableLength];
        for (int i = 0; i < byteTableLength; ++i) {
            byteTable[i] = readByte(saveBuffer, pos);
            ++pos;
        }
        loadLength = readUnsigned(saveBuffer, pos, 2);
        pos += 2;
        actorIds2 = new short[loadLength];
        int k = 0;
        while (k < loadLength) {
            actorIds2[k] = (short) readUnsigned(saveBuffer, pos, 2);
            ++k;
            pos += 2;
        }
        actorCount = readUnsigned(saveBuffer, pos, 2);
        pos += 2;
        npcTargets = new int[actorCount];
        projectiles = new short[actorCount * 4];
        for (int j = 0; j < actorCount; ++j) {
            // Each record's start offset is kept so the raw record can be read later; saveBuffer
            // must not be replaced while these offsets are used.
            npcTargets[j] = pos;
            // Four 2-byte fields at offsets 14, 16, 18 and 20 of the record.
            projectiles[j * 4] = (short) readUnsigned(saveBuffer, pos + 10 + 3 + 1, 2);
            projectiles[j * 4 + 1] = (short) readUnsigned(saveBuffer, pos + 12 + 3 + 1, 2);
            projectiles[j * 4 + 2] = (short) readUnsigned(saveBuffer, pos + 14 + 3 + 1, 2);
            projectiles[j * 4 + 3] = (short) readUnsigned(saveBuffer, pos + 16 + 3 + 1, 2);
            pos += 6 + readUnsigned(saveBuffer, pos, 2);
        }
        actorTotal = actorCount;
        return pos;
    }

    private static void releaseScene() {
        byteTableLength = 0;
        byteTable = null;
        actorCount = 0;
        loadLength = 0;
        actorIds2 = null;
        npcTargets = null;
        projectiles = null;
    }

    private static void releaseLayers() {
        layerCount = 0;
        enemyAi = null;
        enemyHp = null;
        enemyGroups = (short[][]) null;
        enemyTileLayers = (byte[][][]) null;
    }

    /**
     * Layout per layer: a 2-byte value, a group count byte, and for each group a 2-byte value, an
     * entry count byte and 10 bytes per entry.
     */
    private static int parseLayers(int pos) {
        layerCount = readByte(saveBuffer, pos);
        // A zero count consumes only this byte and leaves the arrays as they were, so
        // releaseLayers must run first to drop an earlier scene's data.
        if (layerCount == 0) {
            return pos + 1;
        }
        ++pos;
        enemyAi = new short[layerCount];
        enemyHp = new short[layerCount];
        enemyGroups = new short[layerCount][];
        enemyTileLayers = new byte[layerCount][][];
        for (int i = 0; i < layerCount; ++i) {
            enemyAi[i] = readShort2(saveBuffer, pos);
            pos += 2;
            final byte groupCount = readByte(saveBuffer, pos);
            ++pos;
            // enemyHp[i] holds the group count of layer i.
            enemyHp[i] = groupCount;
            enemyGroups[i] = new short[groupCount];
            enemyTileLayers[i] = new byte[groupCount][];
            for (int j = 0; j < groupCount; ++j) {
                enemyGroups[i][j] = readShort2(saveBuffer, pos);
                pos += 2;
                final byte entryCount = readByte(saveBuffer, pos);
                ++pos;
                // Each entry is 10 bytes; pos advances by the copied array's length.
                enemyTileLayers[i][j] = new byte[entryCount * 10];
                copyBytes(saveBuffer, pos, enemyTileLayers[i][j]);
                pos += enemyTileLayers[i][j].length;
            }
        }
        return pos;
    }

    // ── Animations ────────────────────────────────────────────────

    public static void releaseAnimations() {
        GameCanvas.animImages = null;
        GameCanvas.animData = null;
        GameCanvas.animTotal = 0;
        GameCanvas.animDurations = null;
    }

    private static AnimData getAnimation(final int index) {
        DataInputStream dataInputStream = null;
        // On first use, the header's entry count sizes the cache arrays.
        if (GameCanvas.animData == null) {
            try {
                final DataInputStream openResource = openResource("/a.bin");
                dataInputStream = openResource;
                GameCanvas.animTotal = openResource.readShort();
                GameCanvas.animData = new AnimData[GameCanvas.animTotal];
                GameCanvas.animDurations = new int[GameCanvas.animTotal];
            } catch (Exception ex2) {
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        dataInputStream = null;
                        GameCanvas.indexBuffer = null;
                        System.gc();
                    } catch (IOException ex3) {
                    }
                }
            }
        }
        try {
            if (GameCanvas.animData[index] == null) {
                final DataInputStream dataInputStream2 = dataInputStream = openFrameStream("/a.bin", index);
                // Skips the frame's leading 2-byte length before AnimData reads the rest.
                dataInputStream2.readUnsignedShort();
                final AnimData animData = new AnimData();
                animData.load(dataInputStream2);
                GameCanvas.animData[index] = animData;
                // Entries stay cached until releaseAnimations clears them.
                GameCanvas.animDurations[index] = animData.duration;
            }
        } catch (Exception ex) {
            logMessage("anim");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    GameCanvas.indexBuffer = null;
                    System.gc();
                } catch (IOException ex4) {
                }
            }
        }
        return GameCanvas.animData[index];
    }
}
