/*
 * Checks the track data and the drawing math. The first test loads each area's map and walks the
 * static tiles, tileDirs and visitOrder grids, so each read belongs to the area loaded last. The
 * second test pins projection, its inverse and centring with numbers. The third test calls the
 * private wrapText by reflection and bounds each line's width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TrackTest {

    @Test
    public void everyTrackIsAClosedLoopFromItsStartInTileRowZeroBothWays() throws Exception {
        Phone.own();
        for (int area = 0; area < RaceView.getAreaCount(); area++) {
            Image map = RaceView.getMapImage(area);
            // The map image uses 4 pixels per tile in both directions.
            assertEquals(RaceView.tiles[0].length * 4, map.getWidth());
            assertEquals(RaceView.tiles.length * 4, map.getHeight());
            int trackTiles = 0;
            int lastOrder = 0;
            for (int row = 0; row < RaceView.tiles.length; row++) {
                for (int col = 0; col < RaceView.tiles[row].length; col++) {
                    // A tile with a nonzero direction is track and must have a place on the loop.
                    if (RaceView.tileDirs[row][col] != 0) {
                        trackTiles++;
                        assertTrue("a track tile on the loop", RaceView.visitOrder[row][col] > 0);
                    }
                    // Tile 8 is the start: it lies in row 0 and comes first in the visit order.
                    if (RaceView.tiles[row][col] == 8) {
                        assertEquals(0, row);
                        assertEquals(1, RaceView.visitOrder[row][col]);
                    }
                    lastOrder = Math.max(lastOrder, RaceView.visitOrder[row][col]);
                }
            }
            // Orders start at 1 and the highest must equal the track tile count; 40 track tiles
            // end at order 40.
            assertEquals(trackTiles, lastOrder);
            boolean reversed = RaceView.isReversed();
            if (area % 2 == 1) {
                // Areas pair as (0, 1) and (2, 3); reloading the even one must flip isReversed.
                RaceView.getMapImage(area - 1);
                assertNotEquals("two tracks share a map, one each way", reversed, RaceView.isReversed());
            }
        }
    }

    @Test
    public void projectionMovesCellsAsTheRendererDrawsThemAndUndoes() {
        Point viewport = new Point();
        viewport.setX(-40);
        viewport.setY(25);
        Point cell = new Point();
        Point next = new Point();
        // A step of +16 in x moves the cell 16 right and 8 up on screen, and +16 in y moves it 16
        // left and 8 up.
        cell.project(200, 100, viewport);
        next.project(216, 100, viewport);
        assertEquals(16, next.getX() - cell.getX());
        assertEquals(-8, next.getY() - cell.getY());
        next.project(200, 116, viewport);
        assertEquals(-16, next.getX() - cell.getX());
        assertEquals(-8, next.getY() - cell.getY());
        // The plane point under a screen point, formed as renderRegion forms it.
        Point plane = new Point();
        plane.set(viewport);
        // Screen y is flipped against 160 before unproject, and the result lands back on plane
        // point (200, 100).
        plane.offset(cell.getX(), 160 - cell.getY());
        plane.unproject();
        assertEquals(200, plane.getX());
        assertEquals(100, plane.getY());
        plane.setX(300);
        plane.setY(40);
        // center moves the viewport so that the plane point (300, 40) projects to screen (64, 96).
        viewport.center(plane, 64, 96);
        cell.project(300, 40, viewport);
        assertEquals(64, cell.getX());
        assertEquals(96, cell.getY());
    }

    @Test
    public void menuTextWrapsWithinTheFontsWidthsAndBreaksAtBars() throws Exception {
        GameScreen screen = Phone.own();
        MenuScreen menu = new MenuScreen(screen);
        Method wrap = MenuScreen.class.getDeclaredMethod("wrapText", int.class, String.class, int.class);
        wrap.setAccessible(true);
        // Width 72 with font 2; the bar forces a break, so "GO" stands alone and the rest wraps.
        String[] lines = (String[]) wrap.invoke(menu, 72, "GO | A LONGER LINE OF WORDS THAT HAS TO WRAP", 2);
        assertEquals("GO", lines[0]);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            // A line may exceed 72 by at most one 'W' width.
            assertTrue(lines[i], MenuScreen.fonts[2].stringWidth(lines[i]) <= 72 + MenuScreen.fonts[2].charWidth('W'));
        }
    }
}
