/*
 * Exercises the shared BitmapCache surface and the board skins after a normal launch. Each test
 * sets up a skin, a layer or a drawable by hand, draws it onto the surface or into a bitmap, and
 * checks single pixels or whole pictures.
 */
package eu.bl.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.nio.IntBuffer;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.bl.common.base.App;
import eu.bl.common.board.BoardInfo;
import eu.bl.common.board.BoardSkin;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.LayerSpec;
import eu.bl.common.drawing.ShaderDrawable;

/**
 * The library's drawing rules that the screens rest on: the board's layers, the screens'
 * background and the dialogs' button backgrounds.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    Activity menu;

    @Before
    public void launch() {
        AppDriver.setDeviceId("5eed0f0d1ce0ba5e");
        menu = AppDriver.launch();
    }

    /**
     * Draws with the drawable's own bounds into a fresh, transparent bitmap of the given size.
     */
    static Bitmap drawn(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void cellLayerIsDroppedOnlyWhenItRepeatsTheBoardLayer() {
        BoardSkin skin = App.getInstance().getBoardSkin();
        BoardInfo board = skin.getSkin(0);
        // The board and cell layers are made the same: image 0 and the same shift.
        board.boardImage = board.cellImage = 0;
        board.boardShift = board.cellShift = 0x101010;
        // Set to -2 before each call, so every selectSkin(0) starts from an index other than 0.
        skin.skinIndex = -2;
        skin.selectSkin(0);
        assertEquals(-1, board.cellImage);

        board.cellImage = 0;
        board.boardShift = 0;
        // With the board shift 0 and the cell shift set to cellColor, the cell layer is expected
        // to stay.
        board.cellShift = board.cellColor;
        skin.skinIndex = -2;
        skin.selectSkin(0);
        assertEquals(0, board.cellImage);
    }

    @Test
    public void cellLayerPatternStaysFixedToTheSurface() {
        Bitmap pattern = Bitmap.createBitmap(new int[] { Color.RED, Color.GREEN, Color.BLUE }, 3, 1, Bitmap.Config.ARGB_8888);
        Bitmap cell = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        cell.eraseColor(Color.BLACK);
        LayerSpec layer = new LayerSpec();
        layer.bitmap = pattern;
        layer.tileX = layer.tileY = -2;
        layer.tileBitmap = cell;
        // The 1 x 1 opaque mask is the cell, drawn at the two offsets (1, 0) and (5, 2).
        layer.offsets = IntBuffer.wrap(new int[] { 1, 0, 5, 2 });
        Vector layers = new Vector();
        layers.add(layer);
        BitmapCache.instance.render(layers);

        // The pattern repeats from the surface origin: x 1 picks GREEN, and x 5 picks index 5 mod
        // 3 = 2, BLUE. A pattern tied to the cell would give RED at both points.
        assertEquals(Color.GREEN, BitmapCache.instance.surface.getPixel(1, 0));
        assertEquals(Color.BLUE, BitmapCache.instance.surface.getPixel(5, 2));
    }

    @Test
    public void backgroundMadeAgainFromItsStateDrawsTheScreenBackground() {
        Drawable background = ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0).getBackground();
        // The copy shares only the constant state with the original.
        Drawable copy = background.getConstantState().newDrawable();
        copy.setBounds(background.getBounds());
        // another drawing on the shared surface in the meantime
        BitmapCache.instance.render(new Vector());

        // The copy still draws the screen background after the surface was used again: it is not
        // transparent at (10, 10) and matches the original.
        Bitmap picture = drawn(copy, 50, 50);
        assertNotEquals(0, picture.getPixel(10, 10));
        assertTrue(picture.sameAs(drawn(background, 50, 50)));
    }

    @Test
    public void buttonBackgroundFollowsASizeChangeThatComesWithAStateChange() {
        Bitmap white = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ShaderDrawable background = new ShaderDrawable(new ColorDrawable(Color.RED), white);
        background.setBounds(0, 0, 10, 10);
        drawn(background, 20, 20);

        background.setBounds(0, 0, 20, 20);
        background.setState(new int[] { android.R.attr.state_pressed });
        // (15, 15) lies outside the old 10 x 10 bounds, so it is RED only when the drawing after
        // the state change covers the new bounds.
        assertEquals(Color.RED, drawn(background, 20, 20).getPixel(15, 15));
    }
}
