/*
 * Robolectric tests of the art engine: documents are built with the renderer's addStroke, addText
 * and addImage, passed through the codec's encode and parse, and drawn onto bitmaps with
 * drawVisible so pixels can be checked. The renderer helper registers one image group and an
 * opener that always returns the same 10 by 10 blue PNG, so images draw without asset files. Other
 * tests check that every field survives a round trip, that parse falls back on names it does not
 * know, and how undo and redo move the document's offset.
 */
package kr.co.talravo.engine.art;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ArtEngineTest {

    private final ArtTagNames tags = ArtTagNames.getInstance();

    private ArtRenderer renderer() {
        ArtRenderer renderer = new ArtRenderer(RuntimeEnvironment.getApplication(), 1f, 480);
        // A solid blue square, compressed once to PNG bytes that every image read shares.
        Bitmap sticker = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sticker.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        HashMap<String, ArtDocument.Group> groups = new HashMap<>();
        // The group key must match the name passed to addImage, which looks it up here.
        groups.put("image_cat_000_001", new ArtDocument.Group("image_cat_000_001", (byte) 4, "cat_000", "cat_000/001.img", (byte) 4));
        renderer.setResourceGroups(groups);
        // The opener ignores its arguments and hands out a new stream over the same bytes on each
        // call, so every read starts at the first byte.
        renderer.setResourceOpener((resRoot, path, asset) -> new ByteArrayInputStream(bytes));
        return renderer;
    }

    /** Draw, save, reload and draw again, as the canvas screen does. */
    @Test
    public void savedDocumentReloadsAndDraws() {
        ArtRenderer renderer = renderer();
        ArtDocument doc = new ArtDocument();
        doc.addUniqueLayer();
        // Only the first point passes true; with the three after it the stroke runs along y = 10
        // from x = 10 to 70, so (30, 10) is red and (30, 30), off the line, stays white.
        renderer.addStroke(doc, true, 10, 10, 4, "#ff0000", (byte) 0, true);
        renderer.addStroke(doc, false, 10, 10, 4, "#ff0000", (byte) 0, true);
        renderer.addStroke(doc, false, 40, 10, 4, "#ff0000", (byte) 0, true);
        renderer.addStroke(doc, false, 70, 10, 4, "#ff0000", (byte) 0, true);
        renderer.addText(doc, "Hi", 0, 10, 60, 20, "#00ff00", true, false);
        // The 10 by 10 blue image at (60, 70) covers (65, 75).
        renderer.addImage(doc, "image_cat_000_001", 0, 60, 70, "res");

        // Drawing from the parsed copy means only what the text form keeps can reach the page.
        ArtDocument loaded = ArtCodec.parse(tags, ArtCodec.encode(tags, doc));
        // The draw position is set by hand to the last point and the first sequence before the
        // path is rebuilt from the parsed points.
        loaded.focusIndex = loaded.points.size() - 1;
        loaded.lastSequenceIndex = 0;
        // A fresh renderer, so nothing but the parsed document feeds the drawing.
        ArtRenderer reader = renderer();
        reader.rebuildPath(loaded);
        Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        reader.drawVisible(loaded, new Canvas(page), "res");

        assertEquals(Color.RED, page.getPixel(30, 10));
        assertEquals(Color.WHITE, page.getPixel(30, 30));
        assertEquals(Color.BLUE, page.getPixel(65, 75));
        // Any pixel in the region with green above 200 and red below 100 counts as text, rather
        // than one exact pixel.
        boolean textShown = false;
        for (int x = 10; x < 40; x++)
            for (int y = 42; y < 60; y++)
                textShown |= Color.green(page.getPixel(x, y)) > 200 && Color.red(page.getPixel(x, y)) < 100;
        assertTrue(textShown);
    }

    @Test
    public void everyFieldSurvivesTheRoundTrip() {
        ArtDocument doc = new ArtDocument();
        // Every value differs from the others, so a field read into the wrong slot fails the array
        // compare below.
        doc.type = 2; doc.version = 3; doc.width = 320; doc.height = 480;
        doc.left = 1; doc.top = 2; doc.right = 3; doc.bottom = 4;
        doc.addLayer("L1");
        ArtDocument.Layer layer = doc.getLayer("L1");
        layer.name = "back";
        layer.type = tags.getTagIndex("layer");
        layer.alpha = 100;
        layer.color = "#123456";
        layer.contents = "wallpaper_common_00_001";
        layer.contentAlpha = 95;
        layer.common = false;
        ArtDocument.Sequence s = new ArtDocument.Sequence();
        s.layer = "L1";
        s.type = tags.getTagIndex("text");
        s.originalWidth = 10; s.width = 20.5f; s.height = 7.5f; s.angle = 45f;
        s.flipH = true; s.flipV = true;
        s.text = "one\ntwo";
        s.contentType = tags.getTagIndex("inline");
        s.common = false;
        s.pathPoints.add(new PointF(1.5f, 2.5f));
        s.pathPoints.add(new PointF(3f, 4f));
        s.color = "#abcdef"; s.alpha = 77; s.size = 18;
        s.attributes.add(tags.getTagIndex("bold"));
        s.attributes.add(tags.getTagIndex("italic"));
        doc.sequences.add(s);

        ArtDocument d = ArtCodec.parse(tags, ArtCodec.encode(tags, doc));

        assertArrayEquals(new int[]{2, 3, 320, 480, 1, 2, 3, 4},
                new int[]{d.type, d.version, d.width, d.height, d.left, d.top, d.right, d.bottom});
        assertEquals("[L1]", d.getLayerCodes().toString());
        ArtDocument.Layer l = d.getLayer("L1");
        assertEquals("back", l.name);
        assertEquals("layer", tags.getTagName(l.type));
        assertEquals(100, l.alpha);
        assertEquals("#123456", l.color);
        assertEquals("wallpaper_common_00_001", l.contents);
        // The layer's contentType was never set, yet it reads back as "file".
        assertEquals("file", tags.getTagName(l.contentType));
        assertEquals(95, l.contentAlpha);
        assertFalse(l.common);
        ArtDocument.Sequence r = d.sequences.get(0);
        assertEquals("L1", r.layer);
        assertEquals("text", tags.getTagName(r.type));
        assertEquals(20.5f, r.width, 0f);
        assertEquals(7.5f, r.height, 0f);
        assertEquals(45f, r.angle, 0f);
        assertTrue(r.flipH && r.flipV);
        assertEquals("one\ntwo", r.text);
        // Parse also splits the text on newlines into lines.
        assertArrayEquals(new String[]{"one", "two"}, r.lines);
        assertEquals("inline", tags.getTagName(r.contentType));
        assertFalse(r.common);
        assertEquals(2, r.pathPoints.size());
        assertEquals(new PointF(3f, 4f), r.pathPoints.get(1));
        // Parse gathers sequence path points into the document's own points list, and this only
        // sequence starts at index 0 of it.
        assertEquals(0, r.firstPointIndex);
        assertEquals(2, d.points.size());
        assertEquals("#abcdef", r.color);
        assertEquals(77, r.alpha);
        assertEquals(18, r.size);
        assertEquals(s.attributes, r.attributes);
    }

    @Test
    public void parseFallsBackOnUnknownNames() {
        // Unknown layer type "odd" becomes background and unknown sequence type "blob" becomes
        // line; of the attributes only "bold" is kept, and the "//" line is skipped.
        ArtDocument d = ArtCodec.parse(tags, "#layer;$code=A;$type=odd;#sequence;$type=blob;@attr;value=bold,nope;\n// comment\n");
        assertEquals("background", tags.getTagName(d.getLayer("A").type));
        ArtDocument.Sequence s = d.sequences.get(0);
        assertEquals("line", tags.getTagName(s.type));
        assertEquals(1, s.attributes.size());
    }

    @Test
    public void undoHidesAndRedoShowsUntilANewStroke() {
        ArtRenderer renderer = renderer();
        ArtDocument doc = new ArtDocument();
        doc.addUniqueLayer();
        renderer.addStroke(doc, true, 10, 10, 4, "#ff0000", (byte) 0, true);
        // Two single-point strokes: red at (10, 10), blue at (10, 50).
        renderer.addStroke(doc, true, 10, 50, 4, "#0000ff", (byte) 0, true);

        renderer.undoPage(doc);
        Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        renderer.drawVisible(doc, new Canvas(page), "res");
        // One undo sets offset 1 and hides the last stroke, the blue one, while the red still
        // draws.
        assertEquals(1, doc.offset);
        assertNotEquals(Color.WHITE, page.getPixel(10, 10));
        assertEquals(Color.WHITE, page.getPixel(10, 50));

        renderer.undoPage(doc);
        renderer.undoPage(doc);
        // The offset stops at 2, the number of sequences, however often undo is called.
        assertEquals(2, doc.offset);
        renderer.redoPage(doc);
        assertEquals(1, doc.offset);

        // a new stroke drops what was undone, so redo no longer applies
        renderer.addStroke(doc, true, 50, 50, 4, "#00ff00", (byte) 0, true);
        assertEquals(0, doc.offset);
        // After redo the blue stroke is still undone; the green one replaces it, so the count
        // stays 2 and the offset returns to 0.
        assertEquals(2, doc.sequences.size());
        renderer.redoPage(doc);
        // With nothing undone, redo leaves the offset at 0.
        assertEquals(0, doc.offset);
    }
}
