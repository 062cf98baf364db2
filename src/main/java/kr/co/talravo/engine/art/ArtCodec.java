/*
 * Converts between the text form of an ART script and an ArtDocument, in both directions. parse
 * first strips all whitespace. It then cuts the script into '#' blocks, '@' sub-blocks, ';' items
 * and '=' pairs, and acts on each item's first character while tracking the current section name,
 * layer code and sub-item name. encode writes the same structure back in a fixed order that parse
 * accepts. Both rely on ArtTagNames to map tag names to short indices and back, and values that
 * could hold separator characters, such as text contents, travel as Base64.
 */
package kr.co.talravo.engine.art;

import android.graphics.PointF;

import java.util.ArrayList;

import kr.co.talravo.engine.art.ArtDocument.Sequence;

public class ArtCodec {

    /**
     * Builds the document in one pass over the normalized script, then fills the lines of each
     * text sequence. Items before the first '#' have no section name, so their '$' and plain items
     * match no case and are dropped. A malformed number makes parseInt or parseFloat throw out of
     * this method. Layer items other than code and name need a $code earlier in the same block,
     * because getLayer returns null for an unknown code.
     */
    public static ArtDocument parse(ArtTagNames artTagNames, String artScript){

        // Removing all whitespace here also removes the line breaks that Base64.DEFAULT puts into
        // the values encode writes, so wrapped Base64 is read back whole; spaces inside plain
        // values such as layer names are removed too.
        artScript = normalize(artScript);

        ArtDocument artDocument = new ArtDocument();

        // Splitting on '#' and keeping only entries of two or more characters that don't start
        // with "//" yields one block per section, e.g. "#meta;$type=1;#layer;$code=a;" gives
        // "#meta;$type=1;" and "#layer;$code=a;".
        ArrayList<String> blocks = filterComments(splitHashes(artScript));
        for(String block: blocks) {

            if (block == null || block.isEmpty() || block.length() <= 0) continue; // skip empty block

            // Each sub-block after the first begins with '@', so its first item names the sub-item
            // that the plain key=value items after it belong to.
            String[] subblocks = splitBlocks(block);

            // section name and current layer code start over in every block
            String metaInfo="";
            String layerCode="";

            for (String subblock : subblocks) {

                // Reset for each sub-block; the first sub-block of a block has no '@' item, so any
                // plain items in it match no sub-item case and are ignored.
                String subItems = "";

                // Items shorter than two characters are removed here, which keeps the substring(0,
                // 1) below in range.
                ArrayList<String> items = filterComments(splitSemicolons(subblock));
                for (String item : items) {

                    // The first character picks the item kind: '#' a section name, '$' a property
                    // of the section, '@' a sub-item name, and anything else a key=value pair of
                    // the current sub-item.
                    switch (item.substring(0, 1)) {

                        case "#":

                            metaInfo = item.substring(1);
                            // A new Sequence is appended at each #sequence and every later
                            // sequence item writes to the last one, so sequences keep script
                            // order; metaInfo becomes "sequence" only together with this add, so
                            // the list is never empty in the sequence branches below.
                            if (metaInfo.equals("sequence")) {
                                artDocument.addSequence();
                            }

                        break;

                        case "$":
                            // String.split drops trailing empty strings, so an item such as
                            // "$key=" yields a one-element array and reading pairs[1] throws.
                            String[] pairs = splitEquals(item.substring(1));
                            switch (metaInfo) {

                                case "meta":

                                    // Unknown meta keys are skipped; widthOrigin and heightOrigin
                                    // are read into the same fields as width and height.
                                    switch( pairs[0]) {

                                        case "type":
                                            // Byte.parseByte throws for values outside -128..127.
                                            artDocument.type = Byte.parseByte(pairs[1]);
                                        break;

                                        case "version":
                                            artDocument.version = Integer.parseInt(pairs[1]);
                                        break;

                                        case "width":
                                        case "widthOrigin":
                                            artDocument.width = Integer.parseInt(pairs[1]);
                                            break;

                                        case "height":
                                        case "heightOrigin":
                                            artDocument.height = Integer.parseInt(pairs[1]);
                                            break;

                                        case "left":
                                            artDocument.left = Integer.parseInt(pairs[1]);
                                        break;

                                        case "top":
                                            artDocument.top = Integer.parseInt(pairs[1]);
                                            break;

                                        case "right":
                                            artDocument.right = Integer.parseInt(pairs[1]);
                                        break;

                                        case "bottom":
                                            artDocument.bottom = Integer.parseInt(pairs[1]);
                                        break;
                                    }

                                break;

                                case "layer":

                                    switch (pairs[0]) {

                                        // Declares the layer and makes it current for the rest of
                                        // this block; a code already present keeps its existing
                                        // layer, since addLayer ignores duplicates.
                                        case "code":
                                            layerCode = pairs[1];
                                            artDocument.addLayer(layerCode);
                                        break;

                                        case "name":
                                            // An empty name ("$name=") gives a one-element array,
                                            // and the catch also absorbs that, leaving the default
                                            // empty name.
                                            try {
                                                artDocument.getLayer(layerCode).name = pairs[1];
                                            } catch (Exception e) {
                                                // a name without a known layer is ignored
                                            }
                                        break;

                                        case "type":
                                            // Only background and layer are stored as given; any
                                            // other name is stored as the background tag index,
                                            // e.g. "$type=group" becomes background.
                                            switch (pairs[1]) {

                                                case "background":
                                                case "layer":
                                                    artDocument.getLayer(layerCode).type = artTagNames.getTagIndex(pairs[1]);
                                                break;

                                                default:
                                                    artDocument.getLayer(layerCode).type = artTagNames.getTagIndex("background");
                                            }
                                        break;

                                        case "alpha":
                                            artDocument.getLayer(layerCode).alpha = Integer.parseInt(pairs[1]);
                                        break;
                                    }
                                    break;

                                case "sequence":

                                    switch (pairs[0]) {

                                        case "layer":
                                            // Stores the layer code as plain text; no layer with
                                            // that code has to exist.
                                            artDocument.sequences.get(artDocument.sequences.size() - 1).layer = pairs[1];
                                        break;

                                        case "type":

                                            // Only line, text and image are accepted; any other
                                            // name falls back to the line tag index, e.g.
                                            // "$type=curve" is stored as line.
                                            switch (pairs[1]) {

                                                case "line":
                                                case "text":
                                                case "image":
                                                    artDocument.sequences.get(artDocument.sequences.size() - 1).type = artTagNames.getTagIndex(pairs[1]);
                                                break;

                                                default:
                                                    artDocument.sequences.get(artDocument.sequences.size() - 1).type = artTagNames.getTagIndex("line");
                                            }

                                        break;

                                        case "width":
                                            artDocument.sequences.get(artDocument.sequences.size() - 1).width = Float.parseFloat(pairs[1]);
                                        break;

                                        case "height":
                                            artDocument.sequences.get(artDocument.sequences.size() - 1).height = Float.parseFloat(pairs[1]);
                                        break;

                                        case "angle":
                                            artDocument.sequences.get(artDocument.sequences.size() - 1).angle = Float.parseFloat(pairs[1]);
                                        break;

                                        case "flipH":
                                            // Only the exact value 1 (after trim) sets the flag;
                                            // "0", "true" or anything else clears it.
                                            artDocument.sequences.get(artDocument.sequences.size() - 1).flipH = pairs[1].trim().equals("1");
                                            break;

                                        case "flipV":
                                            artDocument.sequences.get(artDocument.sequences.size() - 1).flipV = pairs[1].trim().equals("1");
                                        break;
                                    }

                                    break;

                            }

                            break;

                        case "@":

                            // Sets the sub-item for every following plain item in this sub-block,
                            // e.g. after "@point" each "value=x,y" item adds one point.
                            subItems = item.substring(1);
                            break;

                        default:
                            // Every '=' splits here, so a Base64 value's trailing '=' padding
                            // never reaches pairs[1]; e.g. "value=SGk=" gives "value" and "SGk".
                            pairs = splitEquals(item);
                            switch (metaInfo) {

                                case "layer":

                                    switch (subItems) {

                                        case "contents":
                                            switch (pairs[0]) {

                                                case "value":
                                                    // Base64.decode throws IllegalArgumentException on
                                                    // bad input; the bytes become a String in the
                                                    // platform default charset, the same charset
                                                    // getBytes uses in encode.
                                                    artDocument.getLayer(layerCode).contents = new String(android.util.Base64.decode(pairs[1], android.util.Base64.DEFAULT));
                                                break;

                                                case "type":
                                                    artDocument.getLayer(layerCode).contentType = artTagNames.getTagIndex(pairs[1]);
                                                break;

                                                case "contAlpha":
                                                    artDocument.getLayer(layerCode).contentAlpha = Integer.parseInt(pairs[1]);
                                                break;

                                                case "common":
                                                    // Only the exact value 1 counts as true.
                                                    artDocument.getLayer(layerCode).common = pairs[1].equals("1");
                                                break;
                                            }
                                        break;

                                        case "color":

                                            switch (pairs[0]) {

                                                case "value":
                                                    // The '#' is added back here because encode writes
                                                    // colors without it, since '#' would start a new
                                                    // block.
                                                    artDocument.getLayer(layerCode).color = "#" + pairs[1];
                                                break;
                                            }
                                    }

                                break;

                                case "sequence":

                                    switch (subItems) {

                                        case "contents":

                                            switch (pairs[0]) {

                                                case "type":
                                                    artDocument.sequences.get(artDocument.sequences.size() - 1).contentType = artTagNames.getTagIndex(pairs[1]);
                                                break;

                                                case "value":
                                                    // Same Base64 and charset handling as layer
                                                    // contents; the lines array of a text sequence is
                                                    // derived from this text after all blocks are read.
                                                    artDocument.sequences.get(artDocument.sequences.size() - 1).text = new String(android.util.Base64.decode(pairs[1], android.util.Base64.DEFAULT));
                                                break;

                                                case "common":
                                                    artDocument.sequences.get(artDocument.sequences.size() - 1).common = pairs[1].equals("1");
                                                break;
                                            }
                                        break;

                                        case "point":

                                            switch (pairs[0]) {

                                                case "value":
                                                    // Expects "x,y"; any parts after a second comma are
                                                    // ignored, and a missing y throws.
                                                    String[] point = splitCommas(pairs[1]);
                                                    int sequenceIndex = artDocument.sequences.size() - 1;
                                                    Sequence s = artDocument.sequences.get(sequenceIndex);

                                                    s.pathPoints.add(new PointF(Float.parseFloat(point[0]), Float.parseFloat(point[1])));
                                                    // Each point is also indexed document-wide by
                                                    // sequence and position in its path, e.g. sequences
                                                    // with 3 and 2 points give entries 0-2 for sequence
                                                    // 0 and 3-4 for sequence 1.
                                                    artDocument.points.add(new ArtDocument.PointRef(sequenceIndex, s.pathPoints.size() - 1));

                                                    // Only the first point of a sequence sets this, so
                                                    // it ends as that sequence's offset into points: 3
                                                    // for sequence 1 in the example above.
                                                    if (s.firstPointIndex < 0) {
                                                        s.firstPointIndex = artDocument.points.size() - 1;
                                                    }
                                                break;
                                            }
                                        break;

                                        case "attr":
                                            switch (pairs[0]) {

                                                case "value":
                                                    String[] attrs = splitCommas(pairs[1]);
                                                    int sequenceIndex = artDocument.sequences.size() - 1;
                                                    Sequence s = artDocument.sequences.get(sequenceIndex);

                                                    for(String attr: attrs) {

                                                        // Names unknown to artTagNames are dropped without
                                                        // error; repeated names are kept as repeated
                                                        // indices.
                                                        if ( artTagNames.getTagNames().contains(attr) ) {
                                                            s.attributes.add(artTagNames.getTagIndex(attr));
                                                        }
                                                    }

                                                break;
                                            }
                                        break;

                                        case "color":
                                            switch (pairs[0]) {

                                                case "value":
                                                    // The '#' is added back for the same reason as the
                                                    // layer color.
                                                    artDocument.sequences.get(artDocument.sequences.size() - 1).color = "#" + pairs[1];
                                                break;

                                                case "alpha":
                                                    artDocument.sequences.get(artDocument.sequences.size() - 1).alpha = Integer.parseInt(pairs[1]);
                                                break;
                                            }
                                        break;

                                        case "size":
                                            switch (pairs[0]) {

                                                case "value":
                                                    artDocument.sequences.get(artDocument.sequences.size() - 1).size = Integer.parseInt(pairs[1]);
                                                break;
                                            }
                                        break;
                                    }
                                break;
                            }
                    }
                }
            }
        }

        // Runs once all blocks are read, because text contents may come after the type in the
        // script.
        for(Sequence s: artDocument.sequences) {

            switch(artTagNames.getTagName(s.type)) {

                case "text":

                    // A text sequence with no contents therefore ends with lines holding a single
                    // empty string.
                    if (s.text==null) s.text="";
                    // lineSeparator is used as a regular expression here; normalize removed it
                    // from the script itself, so line breaks can only arrive through the decoded
                    // Base64 text.
                    s.lines=s.text.split(ArtConstants.lineSeparator);

                break;
            }
        }

        return artDocument;
    }

    public static String encode(ArtTagNames artTagNames, ArtDocument artDocument) {

        StringBuilder stringWriter = new StringBuilder();

        stringWriter.append("#meta;");

//        1. type
        stringWriter.append("$type=");
        stringWriter.append(artDocument.type);
        stringWriter.append(";");

//        2. version
        stringWriter.append("$version=");
        stringWriter.append(artDocument.version);
        stringWriter.append(";");

//        3. width
        stringWriter.append("$width=");
        stringWriter.append(artDocument.width);
        stringWriter.append(";");

//        4. height
        stringWriter.append("$height=");
        stringWriter.append(artDocument.height);
        stringWriter.append(";");

//        5. left
        stringWriter.append("$left=");
        stringWriter.append(artDocument.left);
        stringWriter.append(";");

//        6. top
        stringWriter.append("$top=");
        stringWriter.append(artDocument.top);
        stringWriter.append(";");

//        7. right
        stringWriter.append("$right=");
        stringWriter.append(artDocument.right);
        stringWriter.append(";");

//        8. bottom
        stringWriter.append("$bottom=");
        stringWriter.append(artDocument.bottom);
        stringWriter.append(";");

//        #layer
        for(String layerCode : artDocument.getLayerCodes()) {

            ArtDocument.Layer layer = artDocument.getLayer(layerCode);

            stringWriter.append("#layer;");
//            1. code
            stringWriter.append("$code=");
            stringWriter.append(layerCode);
            stringWriter.append(";");

//            2. name
            stringWriter.append("$name=");
            stringWriter.append(layer.name);
            stringWriter.append(";");

//            3. type
            if (layer.type<0) layer.type=artTagNames.getTagIndex("background");
            // A layer without a content type is written with the file content type.
            if(layer.contentType<0) layer.contentType=artTagNames.getTagIndex("file");
            // The two checks above store those defaults in the layer itself, so encoding changes a
            // layer whose type or content type was unset.
            stringWriter.append("$type=");
            stringWriter.append(artTagNames.getTagName(layer.type));
            stringWriter.append(";");

//            4. alpha
            stringWriter.append("$alpha=");
            stringWriter.append(layer.alpha);
            stringWriter.append(";");

//            #layer@color
            if (layer.color!=null) {

                stringWriter.append("@color;");

//            1. color
                stringWriter.append("value=");
                stringWriter.append(layer.color.replace("#", ""));
                stringWriter.append(";");
            }

//            #layer@contents
            if (layer.contents!=null && !layer.contents.isEmpty()) {

                stringWriter.append("@contents;");

//            1. value
                stringWriter.append("value=");
                // Base64.DEFAULT wraps long output with line breaks and ends it with one; parse
                // removes them in normalize before splitting.
                stringWriter.append(android.util.Base64.encodeToString(layer.contents.getBytes(), android.util.Base64.DEFAULT));
                stringWriter.append(";");

//            2. type
                stringWriter.append("type=");
                stringWriter.append(artTagNames.getTagName(layer.contentType));
                stringWriter.append(";");

//            3. contAlpha
                stringWriter.append("contAlpha=");
                stringWriter.append(layer.contentAlpha);
                stringWriter.append(";");

//            4. common
                stringWriter.append("common=");
                if(layer.common)
                    stringWriter.append("1;");
                else
                    stringWriter.append("0;");

            }
        }

//        #sequence
        for(Sequence s : artDocument.sequences) {

            stringWriter.append("#sequence;");

//            1. layer
            stringWriter.append("$layer=");
            stringWriter.append(s.layer);
            stringWriter.append(";");

//            2. type
            stringWriter.append("$type=");
            stringWriter.append(artTagNames.getTagName(s.type));
            stringWriter.append(";");

//            3. width (only when it differs from the original width)
            if (s.originalWidth!=s.width) {
                stringWriter.append("$width=");
                stringWriter.append(s.width);
                stringWriter.append(";");
            }

//            4. height (only when it differs from the original height)
            if (s.originalHeight!=s.height) {
                stringWriter.append("$height=");
                stringWriter.append(s.height);
                stringWriter.append(";");
            }

//            5. angle
            if (s.angle!=0.0) {

                stringWriter.append("$angle=");
                stringWriter.append(s.angle);
                stringWriter.append(";");
            }

//            6. flipH
            if (s.flipH) {
                stringWriter.append("$flipH=1;");
            }

//            7. flipV
            if (s.flipV) {
                stringWriter.append("$flipV=1;");
            }

//            #sequence@contents
            if (s.text!=null && !s.text.isEmpty()) {

                stringWriter.append("@contents;");

//            1. value
                stringWriter.append("value=");
                stringWriter.append(android.util.Base64.encodeToString(s.text.getBytes(), android.util.Base64.DEFAULT));
                stringWriter.append(";");

//            2. type
                stringWriter.append("type=");
                stringWriter.append(artTagNames.getTagName(s.contentType));
                stringWriter.append(";");

//            3. common
                stringWriter.append("common=");
                if(s.common)
                    stringWriter.append("1;");
                else
                    stringWriter.append("0;");
            }

//            #sequence@point[]
            for(int i=0; i<s.pathPoints.size(); i++) {

                // The @point header is written once, before the first point; parse keeps the
                // "point" sub-item for each value item after it, e.g. two points give
                // "@point;value=1.0,2.0;value=3.0,4.0;".
                if(i<=0)
                    stringWriter.append("@point;");

                stringWriter.append("value=");
                stringWriter.append(s.pathPoints.get(i).x);
                stringWriter.append(",");
                stringWriter.append(s.pathPoints.get(i).y);
                stringWriter.append(";");
            }

//            #sequence@color
            stringWriter.append("@color;");

//            1. value
            stringWriter.append("value=");
            // Color and size are always written; replace needs a non-null color, which the
            // "#000000" default gives.
            stringWriter.append(s.color.replace("#",""));
            stringWriter.append(";");

//            2. alpha
            stringWriter.append("alpha=");
            stringWriter.append(s.alpha);
            stringWriter.append(";");

//            #sequence@size
            stringWriter.append("@size;");

//            1. value
            stringWriter.append("value=");
            stringWriter.append(s.size);
            stringWriter.append(";");

//            #sequence@attr
            for(int i=0; i<s.attributes.size(); i++) {

                // Builds one "@attr;value=a,b,c;" item: the header before the first name, commas
                // between names and the semicolon after the last; an empty attribute list writes
                // nothing.
                if(i>0)
                    stringWriter.append(",");
                else {
                    stringWriter.append("@attr;");
                    stringWriter.append("value=");
                }

                String attrName=artTagNames.getTagName(s.attributes.get(i));
                stringWriter.append(attrName);

                if(i>=s.attributes.size()-1)
                    stringWriter.append(";");
            }
        }
        return stringWriter.toString();
    }

    /**
     * This method keeps only the entries of at least two characters that are not comments (starting with "//")
     *
     * @param lines the entries of the ART script
     *
     * @return the remaining entries
     */
    private static ArrayList<String> filterComments(String[] lines) {

        ArrayList<String> filteredLines = new ArrayList<String>();

        for(String line : lines) {

            // The empty first element that split yields when the text starts with a separator
            // fails the length check, so it never reaches parse.
            if(line.length()>=2 && !line.substring(0,2).equals("//"))
                filteredLines.add(line);
        }

        return filteredLines;
    }

    /**
     * This method splits a block of the ART script at '@', keeping the '@' on every following part
     *
     * @param comParts a block of the ART script
     *
     * @return blocks
     */
    private static String[] splitBlocks(String comParts) {

        // Example: "#layer;$code=a;@color;value=ff;" gives "#layer;$code=a;" and
        // "@color;value=ff;".
        String[] blocks = comParts.split("@");
        for(int idx=1; idx<blocks.length; idx++) {
            if(blocks[idx]!=null && !blocks[idx].isEmpty() && blocks[idx].length()>0)
                blocks[idx] = "@" + blocks[idx];
        }

        return blocks;
    }

    /**
     * This method parses the ART script into data portion based on value divider (,)
     *
     * @param dataPort

     * @return quotient
     */
    private static String[] splitCommas(String dataPort) {
        // A trailing comma yields no empty last element, since split drops trailing empty strings.
        return dataPort.split(",");
    }

    /**
     * This method parses the ART script into meta part
     *
     * @param metaPart the script with meta attached to
     *
     * @return meta part whose unit is divided with the ART tag
     */
    private static String[] splitHashes(String metaPart) {

        // Example: "#meta;$type=1;#layer;" splits into "", "meta;$type=1;" and "layer;", and the
        // last two get their '#' back; an empty part from "##" stays empty and is filtered out
        // later.
        String[] dataParts = metaPart.split("#");
        for(int idx=1; idx<dataParts.length; idx++) {
            if(dataParts[idx]!=null && !dataParts[idx].isEmpty() && dataParts[idx].length()>0)
                dataParts[idx] = "#" + dataParts[idx];
        }

        return dataParts;
    }

    /**
     * This method parses the ART script based on the divider to divide data fields
     *
     * @param dataField
     *
     * @return the data string divided with the divider
     */
    private static String[] splitSemicolons(String dataField) {
        // Empty items from ";;" stay in the array and are removed afterwards by filterComments.
        return dataField.split(";");
    }

    /**
     * This method parses the ART script based on the key-value divider
     *
     * @param pairs
     *
     * @return key-value pairs divided with the divider
     */
    private static String[] splitEquals(String pairs) {
        // Every '=' splits, so only the text between the first and second '=' reaches callers as
        // pairs[1].
        return pairs.split("=");
    }

    /**
     * This method removes line breaks, tabs, spaces and other separator characters from the ART script
     *
     * @param inText
     *
     * @return the script without those characters
     */
    private static String normalize(String inText) {
        // \p{Z} covers the remaining Unicode space and separator characters; the explicit replaces
        // handle line breaks and tabs, which are control characters and not in \p{Z}.
        return inText.replace(ArtConstants.lineSeparator, "")
                .replace("\r\n", "")
                .replace("\r", "")
                .replace("\n", "")
                .replace(" ", "")
                .replace("\u00A0", "")
                .replace("\t", "")
                .replaceAll("\\p{Z}", "").trim();
    }
}
