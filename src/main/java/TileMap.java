/*
 * Draws an overview map of rooms and tracks which room the player is in. loadMaps reads all maps
 * from one resource. paint draws walls from two grid layers, fills rooms by type and plots actor
 * markers. update finds the player's room and records the visit. Markers and scrolling go through
 * toScreen, which uses the static activeRect and activeSource, so nothing is plotted before update
 * matches a room.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public static TileMap[] maps;
    int[][][] tileLayers;
    short[] tileSources;
    short[] tileRects;
    byte[] visited;
    /**
     * Grid cell rectangle (in 21-pixel cells) and world rectangle, each as x, y, width, height, of
     * the room last matched; shared by all maps.
     */
    public static short[] activeSource;
    public static short[] activeRect;

    public static int totalEntries;
    /**
     * Map position of the camera point from the last update, used by paint to scroll.
     */
    public static int[] scrollOffset = new int[2];
    /**
     * Three shorts per room, of which only the first two are read; the second is paint's fill
     * type.
     */
    short[] tileInfo;
    int hitCount;

    /**
     * The header is a map count byte followed by one int per map that is skipped; the maps then
     * follow back to back.
     */
    public static void loadMaps() throws Exception {
        InputStream in = "".getClass().getResourceAsStream("/smallmap.bin");

        DataInputStream dis = new DataInputStream(in);
        maps = new TileMap[dis.readByte()];
        for (int i = 0; i < maps.length; i++) {
            dis.readInt();
        }
        for (int i = 0; i < maps.length; i++) {
            maps[i] = new TileMap();
            maps[i].load(dis);
        }
        dis.close();
    }

    private void load(DataInputStream dis) throws Exception {
        // Rows are read before columns, and both layers share that size.
        tileLayers= new int[2][dis.readByte()][dis.readByte()];
        for (int layer = 0; layer < 2; layer++) {
            for (int row = 0; row < tileLayers[layer].length; row++) {
                for (int col = 0; col < tileLayers[layer][row].length; col++) {
                    tileLayers[layer][row][col] = dis.readByte();
                }
            }
        }
        byte count = dis.readByte();
        tileSources= new short[count * 4];
        tileRects= new short[count * 4];
        tileInfo= new short[count * 3];
        visited= new byte[count];
        totalEntries += count;
        // Each room is two info bytes, four grid bytes and four world shorts; i / 4 * 3 locates
        // its tileInfo entry.
        for (int i = 0; i < count * 4; i += 4) {
            tileInfo[i / 4 * 3] = dis.readByte();
            tileInfo[i / 4 * 3 + 1] = dis.readByte();
            tileSources[i] = dis.readByte();
            tileSources[i + 1] = dis.readByte();
            tileSources[i + 2] = dis.readByte();
            tileSources[i + 3] = dis.readByte();
            tileRects[i] = dis.readShort();
            tileRects[i + 1] = dis.readShort();
            tileRects[i + 2] = dis.readShort();
            tileRects[i + 3] = dis.readShort();
        }
    }

    public final void paint(Graphics g, int offset_x, int offset_y, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        // Once the camera point passes half the width, the map shifts left so that point stays
        // centred; width 100 and offset 80 move the map 30 pixels left.
        if (TileMap.scrollOffset[0] >= width / 2) {
            offset_x += width / 2 - TileMap.scrollOffset[0];
        }
        for (int layer = 0; layer < 2; layer++) {
            for (int row = 0; row < tileLayers[layer].length; row++) {
                for (int col = 0; col < tileLayers[layer][row].length; col++) {
                    drawWall(g, tileLayers[layer][row][col], row, col, layer, offset_x, offset_y);
                }
            }
        }
        for (int i = 0; i < tileSources.length; i += 4) {
            fillTile(tileSources[i], tileSources[i + 1], tileSources[i + 2], tileSources[i + 3], offset_x, offset_y, tileInfo[i / 4 * 3 + 1]);
        }
        for (int i = GameScreen.firstActive; i >= 0;) {
            int next = GameScreen.nextActor[i];
            Actor e = GameScreen.actors[i];
            if (e.kind < 12 && e.action != 15) {
                paintMarker(g, offset_x, offset_y, e);
            }
            i = next;
        }
    }

    private static void paintMarker(Graphics g, int offsetX, int offsetY, Actor actor) {
        // Positions carry 8 fractional bits, so shifting by 8 gives world pixels; no marker is
        // drawn before a room is matched.
        int[] screenPos = toScreen(actor.posX >> 8, actor.posY >> 8);
        if (screenPos == null) {
            return;
        }
        if (actor.action == 38 || actor.action == 36) {
            return;
        }
        if (actor == Actor.player) {
            // Cyan for the player and red for others, drawn as a 3 by 3 square centred on the
            // point.
            g.setColor(65535);
        } else {
            g.setColor(16711680);
        }
        screenPos[0] += offsetX;
        screenPos[1] += offsetY;
        g.fillRect(screenPos[0] - 1, screenPos[1] - 1, 3, 3);
    }

    /**
     * Searches rooms only when none is current or the player has left it. If no room holds the
     * player, scrollOffset keeps its last value; otherwise it becomes the map position of cameraX
     * + 120, cameraY.
     */
    public final void update() {
        int playerX = Actor.player.posX >> 8;
        int playerY = Actor.player.posY >> 8;
        if (TileMap.activeRect == null || !isInside(playerX, playerY)) {
            if (!checkHit(playerX, playerY)) {
                return;
            }
        }
        TileMap.scrollOffset = toScreen(GameScreen.cameraX + 120, GameScreen.cameraY);
    }

    /**
     * Grid cells are 21 pixels. Type 0 is inset one pixel at top and left only, types 1 to 3 are
     * inset one pixel on every side, and other types draw nothing.
     */
    private static void fillTile(int x, int y, int width, int height, int offsetX, int offsetY, int type) {
        if (type == 0) {
            MenuScreens.fillPolygonRect(x * 21 + 1 + offsetX, y * 21 + 1 + offsetY, width * 21 - 1, height * 21 - 1, 1442840320);
        } else {
            int gx = x * 21;
            int gy = y * 21;
            int a = width * 21;
            int b = height * 21;
            if (type == 2) {
                MenuScreens.fillPolygonRect(gx + 1 + offsetX, gy + 1 + offsetY, a - 2, b - 2, 1895777865);
            } else if (type == 3) {
                MenuScreens.fillPolygonRect(gx + 1 + offsetX, gy + 1 + offsetY, a - 2, b - 2, 1895273500);
            } else if (type == 1) {
                MenuScreens.fillPolygonRect(gx + 1 + offsetX, gy + 1 + offsetY, a - 2, b - 2, 1886244854);
            }
        }
    }

    /**
     * The first room whose world rectangle holds the point becomes current, its rectangles are
     * copied into the shared arrays, and hitCount grows only on its first visit.
     */
    private boolean checkHit(int px, int py) {
        for (int i = 0; i < tileRects.length; i += 4) {
            if (GameScreen.pointInRect(tileRects[i], tileRects[i + 1], tileRects[i] + tileRects[i + 2], tileRects[i + 1] + tileRects[i + 3], px, py)) {
                TileMap.activeRect = new short[4];
                TileMap.activeRect[0] = tileRects[i];
                TileMap.activeRect[1] = tileRects[i + 1];
                TileMap.activeRect[2] = tileRects[i + 2];
                TileMap.activeRect[3] = tileRects[i + 3];
                TileMap.activeSource = new short[4];
                TileMap.activeSource[0] = tileSources[i];
                TileMap.activeSource[1] = tileSources[i + 1];
                TileMap.activeSource[2] = tileSources[i + 2];
                TileMap.activeSource[3] = tileSources[i + 3];
                if (visited[i / 4] != 1) {
                    visited[i / 4] = 1;
                    hitCount++;
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isInside(int px, int py) {
        return GameScreen.rectContains(TileMap.activeRect, px, py);
    }

    /**
     * Scales the offset inside the world rectangle to the room's cell area; with rect x 100, width
     * 200 and cells x 2, width 4, world x 200 maps to 100*84/200 + 42 = 84. Returns null before
     * any room is current.
     */
    private static int[] toScreen(int worldX, int worldY) {
        int[] result = new int[2];
        if (TileMap.activeSource == null || TileMap.activeRect == null) {
            return null;
        }
        int sw = TileMap.activeSource[2] * 21;
        int sh = TileMap.activeSource[3] * 21;
        result[0] = ((worldX - TileMap.activeRect[0]) * sw / TileMap.activeRect[2] + TileMap.activeSource[0] * 21);
        result[1] = ((worldY - TileMap.activeRect[1]) * sh / TileMap.activeRect[3] + TileMap.activeSource[1] * 21);
        return result;
    }

    /**
     * Layer 0 draws on a cell's top edge and layer 1 on its left edge; code 1 is a full 21-pixel
     * line, code 2 is two short ends leaving a gap from 5 to 15, and other codes draw nothing.
     */
    private static void drawWall(Graphics g, int tile, int row, int col, int layer, int offsetX, int offsetY) {
        int y = row * 21;
        int x = col * 21;
        switch (tile) {
            case 1: {
                g.setColor(-1);
                if (layer == 1) {
                    g.drawLine(x + offsetX, y + offsetY, x + offsetX, y + 21 + offsetY);
                } else {
                    g.drawLine(x + offsetX, y + offsetY, x + 21 + offsetX, y + offsetY);
                }
                break;
            }
            case 2: {
                g.setColor(-4096);
                if (layer == 1) {
                    g.drawLine(x + offsetX, y + offsetY, x + offsetX, y + 5 + offsetY);
                    g.drawLine(x + offsetX, y + offsetY + 15, x + offsetX, y + 21 + offsetY);
                } else {
                    g.drawLine(x + offsetX, y + offsetY, x + 5 + offsetX, y + offsetY);
                    g.drawLine(x + offsetX + 15, y + offsetY, x + 21 + offsetX, y + offsetY);
                }
                break;
            }
        }
    }
}
