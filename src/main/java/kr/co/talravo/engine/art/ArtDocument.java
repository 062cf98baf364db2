/*
 * Holds an ART drawing: meta values, layers keyed by code with a separate list keeping their
 * order, drawing sequences in script order, and a flat index of every path point across sequences.
 * ArtCodec.parse fills it through addLayer, addSequence and direct field writes, and
 * ArtCodec.encode reads layers in getLayerCodes order and sequences in list order.
 */
package kr.co.talravo.engine.art;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a data container representing an ART document.
 */
public class ArtDocument {

    public static class Group {
        public class Item {
            public String value=null;

            public Item(String value, byte type) {
                this.value=value;
            }

        }

        public String name=null;
        public ArrayList<Item> items=null;

        public Group(String qualifier, byte type, String name, String value, byte subtype) {
            initItems();
            this.name=name;
            items.add(new Item(value,subtype));
        }

        private void initItems() {
            items=new ArrayList<>();
        }
    }

    /**
     * The code a layer belongs to is held only as its key in layers and in layerCodes, not in the
     * object.
     */
    public static class Layer {
        public String name="";
        /**
         * -1 means unset; encode replaces it with the background tag index, and a contentType of
         * -1 with the file tag index.
         */
        public short type=-1;
        public boolean common=true;
        public String contents=null;
        public Bitmap thumbnail=null;

        public short contentType=-1;
        public String color="#ffffff";
        public int alpha=255;
        public int contentAlpha=255;
        public boolean hidden=false;

        public Layer(String code) {
        }
    }

    /**
     * Locates one point: its sequence's index in sequences and its position in that sequence's
     * pathPoints.
     */
    public static class PointRef {
        public int sequenceIndex=0;
        public int pointIndex=0;

        public PointRef(int seq, int pt) {
            sequenceIndex=seq;
            pointIndex=pt;
        }
    }

    public static class Sequence {
        /**
         * Index into the document's points list of this sequence's first point, -1 while it has
         * none.
         */
        public int firstPointIndex=-1;
        public String layer=null;
        public short type=-1;
        /**
         * encode writes width and height only when they differ from these values.
         */
        public float originalWidth=0F;
        public float originalHeight=0F;
        public float width=0F;
        public float height=0F;
        public float scaleX=0F;
        public float scaleY=0F;
        public float skewX=0F;
        public float skewY=0F;

        public float rotation=0F;
        public float opacity=0F;
        public RectF bounds=null;
        public RectF clipBounds=null;
        public PointF anchor=null;

        public ArrayList<PointF> pathPoints=null;
        public Path path=null;
        public Matrix matrix=null;
        public Bitmap image=null;

        public String text=null;
        public String[] lines=null;
        public short contentType=-1;
        public boolean common=true;

        public boolean flipH=false;
        public boolean flipV=false;

        public int size=1;
        public float angle=0F;

        public String color="#000000";
        public int alpha=255;

        public ArrayList<Short> attributes=null;

        public float originX, originY;
        public float widthRatio, heightRatio;

        /**
         * The collections are created here so parse can append points and attributes to a new
         * sequence straight away.
         */
        public Sequence() {
            bounds=new RectF(-1F,-1F,-1F,-1F);
            clipBounds=new RectF(0F,0F,0F,0F);
            path=new Path();
            matrix=new Matrix();
            pathPoints=new ArrayList<>();
            attributes=new ArrayList<>();
            anchor=new PointF();
        }
    }

    public String title=null;
    public byte type=-1;
    public int version=1;

    public int width=-1;
    public int height=-1;

    public int left=0;
    public int top=0;
    public int right=0;
    public int bottom=0;

    /**
     * As filled by parse, every path point of every sequence in script order, so a sequence's
     * entries run from its firstPointIndex for pathPoints.size() entries.
     */
    public ArrayList<PointRef> points=null;
    public HashMap<String, Layer> layers=null;
    public ArrayList<Sequence> sequences=null;
    public int offset=0;
    public int focusIndex=-1;
    public int lastSequenceIndex=-1;

    public PointF origin=null;
    public ArrayList<Sequence> elements=null;

    public boolean modified=false;

    /**
     * Keeps layer codes in first-added order, which the HashMap does not; encode writes layers in
     * this order.
     */
    private ArrayList<String> layerCodes=null;

    public ArtDocument() {
        elements=new ArrayList<>();
        origin=new PointF();
        layers=new HashMap<>();
        layerCodes=new ArrayList<>();
        sequences=new ArrayList<>();
        points=new ArrayList<>();
    }

    /**
     * The key is the millisecond time followed by the nanosecond timer value; if that key is
     * already present, no layer is added.
     */
    public void addUniqueLayer() {
        String key=Long.toString(System.currentTimeMillis())+ Long.toString(System.nanoTime());
        if (!layers.containsKey(key)) {
            layers.put(key, new Layer(key));
            if (!layerCodes.contains(key))
                layerCodes.add(key);
        }
    }

    /**
     * A code already present leaves the existing layer untouched, so a repeated $code in parse
     * continues the same layer.
     */
    public void addLayer(String name) {
        if (!layers.containsKey(name)) {
            layers.put(name, new Layer(name));
            if (!layerCodes.contains(name))
                layerCodes.add(name);
        }
    }

    public void addSequence() {
        sequences.add(new Sequence());
    }

    /**
     * Returns null for a code that was never added.
     */
    public Layer getLayer(String name) {
        return layers.get(name);
    }

    /**
     * Returns the internal list itself, so changes made through it alter the order encode uses.
     */
    public ArrayList<String> getLayerCodes() {
        return layerCodes;
    }
}
