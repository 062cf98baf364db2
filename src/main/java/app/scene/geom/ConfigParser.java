/*
 * Turns definition scripts into lookup maps: sprite action tables, item variable lists,
 * animations, condition bindings, texture sets, two-level image frame maps and typed properties.
 * Every public parser first deletes all whitespace, so the text becomes one long line. It then
 * cuts that line into entries at each '#', into sections at each '@' and into statements at each
 * ';', keeping the leading '#' or '@' so that a statement's first character tells its role.
 * Statements of the form key=value are split at '=', names become short codes through the
 * AttributeKeys table given to the constructor, and '?' statements become Script conditions
 * through addCondition. That table is the only state the parser holds.
 */
package app.scene.geom;

import app.scene.resolve.AttributeKeys;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 *
 * The ConfigParser class is responsible for reading definition scripts.
 * These scripts include sprite entries, item entries, animation frame data,
 * conditions, textures, image frames and other types of configuration data
 *
 */
public class ConfigParser {

    /**
     * Removed first in stripWhitespace so that a platform line break such as \r\n goes as a unit;
     * the single \r and \n replacements after it catch breaks written on other platforms.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Shared lookup for every name-to-code conversion; the codes written into parsed results
     * depend on what this table holds when a parse method runs.
     */
    private AttributeKeys nameTable;

    /**
     * A table must be given before any parse method runs, since every key, event name and
     * condition operand is looked up through it; a null table fails on the first lookup.
     */
    public ConfigParser(AttributeKeys table) {
        this.nameTable = table;
    }

    /**
     * Looks up a label's code; callers treat a negative result as an unknown name, so addCondition
     * falls back to number or text and parseSpriteEntries skips the section.
     */
    private short idOf(String label) {
        return nameTable.indexOfKey(label);
    }

    /**
     * Same lookup as idOf; the parse methods use this one for keys, event names and condition
     * operands, and idOf for fixed names such as pxw, pxh, x and y.
     */
    private short codeOf(String label) {
        return nameTable.indexOfKey(label);
    }

    /**
     * Filters pieces after splitting; because every caller has already removed whitespace, a '//'
     * marker drops only the single piece it starts, not a line of text.
     */
    private ArrayList<String> nonCommentLines(String[] lines) {
        ArrayList<String> keepers = new ArrayList();
        for (String row : lines) {
            // Pieces shorter than two characters are dropped along with comments, so callers can
            // read the first character of every kept row without a length check; a one-letter
            // statement such as 'x' never reaches them.
            if (row.length() >= 2 && !row.substring(0, 2).equals("//")) {
                keepers.add(row);
            }
        }
        return keepers;
    }

    /**
     * Used for two-part indexes such as 'set.frame'; the dot is escaped because split takes a
     * regular expression.
     */
    private String[] splitDots(String ln) {
        return ln.split("\\.");
    }

    private String[] splitColons(String ln) {
        return ln.split(":");
    }

    private String[] splitAtSigns(String ln) {
        // String.split drops trailing empty pieces, so a trailing '@' adds nothing; the first
        // piece is whatever came before the first '@' and gets no prefix.
        String[] ret = ln.split("@");
        for (int i = 1; i < ret.length; i++) {
            // Re-attaches the '@' that split removed so callers can switch on the first character:
            // '#1;a=b@walk;c=d' gives '#1;a=b' and '@walk;c=d'. An empty piece from '@@' stays
            // empty.
            if (ret[i] != null && !ret[i].isEmpty() && ret[i].length() > 0) {
                ret[i] = "@" + ret[i];
            }
        }
        return ret;
    }

    private String[] splitCommas(String ln) {
        return ln.split(",");
    }

    private String[] splitHashes(String ln) {
        String[] frags = ln.split("#");
        for (int i = 1; i < frags.length; i++) {
            // Works like splitAtSigns for '#': 'x;#2;a=1#3;b=2' gives 'x;', '#2;a=1' and '#3;b=2',
            // so every entry after the first begins with its '#' header.
            if (frags[i] != null && !frags[i].isEmpty() && frags[i].length() > 0) {
                frags[i] = "#" + frags[i];
            }
        }
        return frags;
    }

    private String[] splitSemicolons(String ln) {
        return ln.split(";");
    }

    private String[] splitEquals(String ln) {
        return ln.split("=");
    }

    /**
     * Builds an ordered key-to-text map from flat 'key=value;key=value' text; 'w=640;h=480' yields
     * w→640 then h→480. A repeated key keeps its first position but takes the later value, 'a=b=c'
     * keeps only 'b', and a statement with nothing after '=' or no '=' at all makes parts[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private LinkedHashMap<String, String> parseProperties2(String raw) {
        LinkedHashMap<String, String> ret = new LinkedHashMap();
        ArrayList<String> lines = nonCommentLines(splitSemicolons(stripWhitespace(raw)));
        for (String entry : lines) {
            if (entry != null && !entry.isEmpty()) {
                String[] parts = splitEquals(entry);
                ret.put(parts[0], parts[1]);
            }
        }
        return ret;
    }

    /**
     * Turns one statement of the form '?key:left op right' into a Script and appends it to that
     * key's list in the given map, which is changed in place and also returned. For '?hp:hp>=10'
     * the key is 'hp', '>=' sets flags to 2, and two steps are added: 'hp' as a key code if the
     * table knows it, and '10' as the number 10.0 if it is not itself a known name.
     */
    private HashMap<String, ArrayList<Script>> addCondition(String context, HashMap<String, ArrayList<Script>> scripts) {
        // A statement without ':' has no parts[1], and the operator scan below then throws
        // ArrayIndexOutOfBoundsException; text after a second ':' is not read.
        String[] parts = splitColons(context);
        String key = "?";
        // A bare '?' before the colon keeps '?' itself as the map key; otherwise the leading '?'
        // is cut off, so '?jump' files the script under 'jump'.
        if (!"?".equals(parts[0])) {
            key = parts[0].substring(1);
        }
        Script condition = new Script(key);
        String[] conditionArgs = null;
        ArrayList<String> conditionList = new ArrayList();
        // Two-character operators are listed before '>' and '<' so that 'a>=b' matches '>=' rather
        // than splitting at '>' and leaving '=b' as an operand.
        conditionList.add(">=");
        conditionList.add("<=");
        conditionList.add("!=");
        conditionList.add("==");
        conditionList.add(">");
        conditionList.add("<");
        // operator codes: == 0, != 1, >= 2, <= 3, > 4, < 5
        for (String operator : conditionList) {
            // Only the first operator found in this order is used, because the break after the
            // switch ends the scan; when nothing matches, flags are not set here.
            if (parts[1].contains(operator)) {
                // Splits at every occurrence, so 'a<b<c' gives three operands; none of the six
                // operators holds a regular expression metacharacter, so split treats them
                // literally.
                conditionArgs = parts[1].split(operator);
                switch (operator) {
                    case "<":
                        condition.flags = 5;
                        break;
                    case ">":
                        condition.flags = 4;
                        break;
                    case "<=":
                        condition.flags = 3;
                        break;
                    case ">=":
                        condition.flags = 2;
                        break;
                    case "==":
                        condition.flags = 0;
                        break;
                    case "!=":
                        condition.flags = 1;
                        break;
                }
                break;
            }
        }
        // With no operator the Script is still stored, but it has no steps.
        if (conditionArgs != null) {
            String[] args = conditionArgs;
            int count = args.length;
            for (int i = 0; i < count; ++i) {
                String val = args[i];
                Script.ScriptStep step = condition.addStep();
                // argument kinds: 0 = key code, 1 = number, 2 = text
                if (codeOf(val) >= 0) {
                    step.argument = 0;
                    step.opcode = codeOf(val);
                } else {
                    try {
                        step.argument = 1;
                        step.value = Float.parseFloat(val);
                    } catch (Exception e) {
                        step.argument = 2;
                        step.text = val;
                    }
                }
            }
        }
        // Scripts for the same key pile up in statement order, so repeated '?jump:' statements all
        // end up in one list.
        if (scripts.containsKey(key)) {
            scripts.get(key).add(condition);
        } else {
            ArrayList<Script> scriptList = new ArrayList();
            scriptList.add(condition);
            scripts.put(key, scriptList);
        }
        return scripts;
    }

    /**
     * Deletes whitespace everywhere, not only at the ends, so values cannot hold spaces: 'file=my
     * hero.png' becomes 'file=myhero.png'. \p{Z} covers Unicode space and separator characters but
     * not tab, which is why tab is removed on its own; trim then drops any control characters left
     * at the ends.
     */
    private String stripWhitespace(String ln) {
        return ln.replace(LINE_SEPARATOR, "")
                .replace("\r", "")
                .replace("\n", "")
                .replace(" ", "")
                .replace(" ", "")
                .replace("\t", "")
                // match all unicode spaces
                .replaceAll("\\p{Z}", "")
                .trim();
    }

    public HashMap<Integer, ActionTable> parseSpriteEntries(String config) {
        HashMap<Integer, ActionTable> ret = new HashMap();
        String splitStr = stripWhitespace(config);
        String[] lines = splitHashes(splitStr);
        ArrayList<String> parts = nonCommentLines(lines);
        for (String frag : parts) {
            if (frag != null && !frag.isEmpty()) {
                ActionTable var = new ActionTable();
                String[] singleVariables = splitAtSigns(frag);
                for (String varStr : singleVariables) {
                    // proto and scripts are created anew for each section, so values and
                    // conditions never carry over from one '@' section to the next.
                    HashMap<Short, String> proto = new HashMap();
                    HashMap<String, ArrayList<Script>> scripts = new HashMap();
                    short eventID = -1;
                    ArrayList<String> kvp = nonCommentLines(splitSemicolons(varStr));
                    for (String part : kvp) {
                        // The first character picks the statement's role; continue moves on to the
                        // next statement, and anything unmatched falls through and is stored as
                        // key=value under the key's code.
                        switch (part.substring(0, 1)) {
                            case "$":
                                String[] labels = splitEquals(part);
                                var.labels.put(codeOf(labels[0].substring(1)), labels[1]);
                                continue;
                            case "@":
                                eventID = codeOf(part.substring(1));
                                continue;
                            case "?":
                                scripts = addCondition(part, scripts);
                                continue;
                            case "#":
                                // The index is a plain integer, not a table code, and it is also
                                // the key the whole table is stored under.
                                var.currentIndex = Integer.parseInt(part.substring(1));
                                continue;
                        }
                        String[] strRow = splitEquals(part);
                        proto.put(codeOf(strRow[0]), strRow[1]);
                    }
                    // A section with no '@' name, such as the leading one of each entry, or whose
                    // name has no code in the table adds no row, and its key=value pairs and
                    // conditions are discarded.
                    if (eventID >= 0) {
                        var.addRow(eventID, proto, scripts);
                    }
                }
                // A later entry with the same index replaces the earlier one in the result.
                ret.put(var.currentIndex, var);
            }
        }
        return ret;
    }

    public HashMap<Integer, VariableList> parseItemEntries(String config) {
        HashMap<Integer, VariableList> ret = new HashMap();
        String splitStr = stripWhitespace(config);
        String[] lines = splitHashes(splitStr);
        ArrayList<String> parts = nonCommentLines(lines);
        for (String frag : parts) {
            if (frag != null && !frag.isEmpty()) {
                VariableList var = new VariableList();
                String[] singleVariables = splitAtSigns(frag);
                for (String varStr : singleVariables) {
                    HashMap<Short, String> proto = new HashMap();
                    String tag = null;
                    ArrayList<String> kvp = nonCommentLines(splitSemicolons(varStr));
                    for (String part : kvp) {
                        switch (part.substring(0, 1)) {
                            case "#":
                                var.version = codeOf(part.substring(1));
                                break;
                            case "@":
                                tag = part.substring(1);
                                break;
                            default:
                                String[] strRow = splitEquals(part);
                                proto.put(codeOf(strRow[0]), strRow[1]);
                                break;
                        }
                    }
                    // A bare '@' is a one-character statement that nonCommentLines drops, so the
                    // tag stays null and the section, like the header section, adds nothing.
                    if (tag != null && !tag.isEmpty()) {
                        var.addEntry(tag, proto);
                    }
                }
                // Lists that share a header code overwrite one another in the result.
                ret.put(var.version, var);
            }
        }
        return ret;
    }

    /**
     * Reads each '#' entry into one Animation2: its '#n' section sets repeatFrom, which is also
     * the result key, and each '@' section describes one frame passed to addFrame. Frame
     * statements are key=value pairs; the text after '@' up to the first ';' and any unknown key
     * are ignored, and a later statement overrides an earlier one for the same value. For
     * '#0@a;time=4;image=1.2;size=0,10,0,20,0,5', animation 0 gets one frame with time 4, image
     * set 1 frame 2, and x1=0, x2=10, y1=0, y2=20, z1=0, z2=5.
     */
    public HashMap<Integer, Animation2> parseAnimationEntries(String config) {
        HashMap<Integer, Animation2> animFamily = new HashMap();
        for (String entry : nonCommentLines(splitHashes(stripWhitespace(config)))) {
            // A new Animation2 is made for every entry and is stored even when the entry has no
            // '#' section, under whatever repeatFrom it starts with.
            Animation2 action = new Animation2();
            if (entry != null && !entry.isEmpty()) {
                for (String section : splitAtSigns(entry)) {
                    switch (section.substring(0, 1)) {
                        case "@": {
                            ArrayList<Animation2.FrameRange> images = new ArrayList<>();
                            ArrayList<Box> collisionBoxes = new ArrayList<>();
                            ArrayList<Box> objectBoxes = new ArrayList<>();
                            // Defaults used when a statement is absent: position and time 0, no
                            // flipping, scale 1 and loop 0; size and tsize values stay null and
                            // become -1 below.
                            String time = "0";
                            String x = "0";
                            String sizeY1 = null;
                            String sizeY2 = null;
                            String sizeX2 = null;
                            String sizeX1 = null;
                            String sizeZ1 = null;
                            String sizeZ2 = null;
                            String tsizeTop = null;
                            String tsizeBottom = null;
                            String tsizeFront = null;
                            String tsizeBack = null;
                            boolean flipH = false;
                            boolean flipV = false;
                            float scaleX = 1.0F;
                            float scaleY = 1.0F;
                            int loop = 0;
                            String y = "0";
                            for (String statement : nonCommentLines(splitSemicolons(section))) {
                                String[] kvp = splitEquals(statement);
                                switch (kvp[0]) {
                                    case "tsize.front":
                                        tsizeFront = kvp[1];
                                        break;
                                    // Pair forms are 'tsize.x=back,front', 'tsize.y=top,bottom'
                                    // and 'size.x=x1,x2' and the like; fewer than two values
                                    // throws ArrayIndexOutOfBoundsException.
                                    case "tsize.x": {
                                        String[] values = splitCommas(kvp[1]);
                                        tsizeBack = values[0];
                                        tsizeFront = values[1];
                                        break;
                                    }
                                    case "tsize.y": {
                                        String[] values = splitCommas(kvp[1]);
                                        tsizeTop = values[0];
                                        tsizeBottom = values[1];
                                        break;
                                    }
                                    case "size.x": {
                                        String[] values = splitCommas(kvp[1]);
                                        sizeX1 = values[0];
                                        sizeX2 = values[1];
                                        break;
                                    }
                                    case "size.y": {
                                        String[] values = splitCommas(kvp[1]);
                                        sizeY1 = values[0];
                                        sizeY2 = values[1];
                                        break;
                                    }
                                    case "size.z": {
                                        String[] values = splitCommas(kvp[1]);
                                        sizeZ1 = values[0];
                                        sizeZ2 = values[1];
                                        break;
                                    }
                                    case "tsize.back":
                                        tsizeBack = kvp[1];
                                        break;
                                    case "x":
                                        x = kvp[1];
                                        break;
                                    case "y":
                                        y = kvp[1];
                                        break;
                                    // Each collision box needs at least ten comma-separated
                                    // integers, and fewer throw; every 'col' statement adds
                                    // another box, so boxes pile up rather than override.
                                    case "col": {
                                        String[] values = splitCommas(kvp[1]);
                                        collisionBoxes.add(new Box(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                                                Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                                                Integer.parseInt(values[4]), Integer.parseInt(values[5]),
                                                Integer.parseInt(values[6]), Integer.parseInt(values[7]),
                                                Integer.parseInt(values[8]), Integer.parseInt(values[9])));
                                        break;
                                    }
                                    // Object boxes use the same ten-integer format as 'col' and
                                    // also pile up.
                                    case "obj": {
                                        String[] values = splitCommas(kvp[1]);
                                        objectBoxes.add(new Box(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                                                Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                                                Integer.parseInt(values[4]), Integer.parseInt(values[5]),
                                                Integer.parseInt(values[6]), Integer.parseInt(values[7]),
                                                Integer.parseInt(values[8]), Integer.parseInt(values[9])));
                                        break;
                                    }
                                    // Only 'h', 'v' and 'hv' have an effect; any other value,
                                    // including 'vh', changes nothing.
                                    case "flip":
                                        switch (kvp[1]) {
                                            case "h":
                                                flipH = true;
                                                break;
                                            case "v":
                                                flipV = true;
                                                break;
                                            case "hv":
                                                flipH = true;
                                                flipV = true;
                                                break;
                                        }
                                        break;
                                    case "loop":
                                        loop = Integer.parseInt(kvp[1]);
                                        break;
                                    // The six-value form sets all three axes at once in
                                    // x1,x2,y1,y2,z1,z2 order; a later 'size.x' can still override
                                    // one pair.
                                    case "size": {
                                        String[] values = splitCommas(kvp[1]);
                                        sizeX1 = values[0];
                                        sizeX2 = values[1];
                                        sizeY1 = values[2];
                                        sizeY2 = values[3];
                                        sizeZ1 = values[4];
                                        sizeZ2 = values[5];
                                        break;
                                    }
                                    case "time":
                                        time = kvp[1];
                                        break;
                                    // Each 'image' statement appends one FrameRange, so one frame
                                    // can hold several, in statement order.
                                    case "image": {
                                        String[] values = splitCommas(kvp[1]);
                                        // The image index is "set.frame", so "3.7" gives
                                        // FrameRange(3, 7).
                                        String[] index = splitDots(values[0]);
                                        Animation2.FrameRange image = new Animation2.FrameRange(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
                                        // Optional values are filled in order until the first one
                                        // that is missing or fails to parse; the rest keep the
                                        // FrameRange defaults.
                                        try {
                                            image.hitTrack.x = Float.parseFloat(values[1]);
                                            image.hitTrack.y = Float.parseFloat(values[2]);
                                            image.moveTrack.x = Float.parseFloat(values[3]);
                                            image.moveTrack.y = Float.parseFloat(values[4]);
                                            image.moveTrack.z = Float.parseFloat(values[5]);
                                            image.enabled = Integer.parseInt(values[6]) > 0;
                                        } catch (Exception e) {
                                            // the values after the image index are optional
                                        }
                                        images.add(image);
                                        break;
                                    }
                                    // One value sets both axes; there is no separate x or y scale
                                    // statement.
                                    case "scale":
                                        scaleX = Float.parseFloat(kvp[1]);
                                        scaleY = Float.parseFloat(kvp[1]);
                                        break;
                                    // The four-value form uses back,front,top,bottom order, the
                                    // same as tsize.x followed by tsize.y.
                                    case "tsize": {
                                        String[] values = splitCommas(kvp[1]);
                                        tsizeBack = values[0];
                                        tsizeFront = values[1];
                                        tsizeTop = values[2];
                                        tsizeBottom = values[3];
                                        break;
                                    }
                                    case "tsize.top":
                                        tsizeTop = kvp[1];
                                        break;
                                    case "tsize.bottom":
                                        tsizeBottom = kvp[1];
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Absent size and tsize values become -1; present ones must be
                            // integers, or Integer.parseInt throws NumberFormatException.
                            int y1 = sizeY1 != null ? Integer.parseInt(sizeY1) : -1;
                            int y2 = sizeY2 != null ? Integer.parseInt(sizeY2) : -1;
                            int x2 = sizeX2 != null ? Integer.parseInt(sizeX2) : -1;
                            int x1 = sizeX1 != null ? Integer.parseInt(sizeX1) : -1;
                            int z1 = sizeZ1 != null ? Integer.parseInt(sizeZ1) : -1;
                            int z2 = sizeZ2 != null ? Integer.parseInt(sizeZ2) : -1;
                            int top = tsizeTop != null ? Integer.parseInt(tsizeTop) : -1;
                            int bottom = tsizeBottom != null ? Integer.parseInt(tsizeBottom) : -1;
                            int front = tsizeFront != null ? Integer.parseInt(tsizeFront) : -1;
                            int back = tsizeBack != null ? Integer.parseInt(tsizeBack) : -1;
                            // x, y and time are also parsed only here, so a non-numeric value
                            // fails when the frame is built, after all of its statements are read.
                            action.addFrame(images, Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(time), flipH, flipV, scaleX, scaleY,
                                    loop, new Box(0, 0, 0, x2, x1, y1, y2, z1, z2, 0), new Offset(0, 0, front, back, top, bottom, 0),
                                    collisionBoxes, objectBoxes);
                            break;
                        }
                        case "#":
                            // Only the first statement of the '#' section is read, and it still
                            // starts with '#', so '#7;...' sets repeatFrom to 7.
                            action.repeatFrom = Integer.parseInt(nonCommentLines(splitSemicolons(section)).get(0).substring(1));
                            break;
                    }
                }
            }
            // Entries with the same repeatFrom replace each other in the result.
            animFamily.put(action.repeatFrom, action);
        }
        return animFamily;
    }

    /**
     * Reads flat 'key=value;' settings with no '#' or '@' structure; the whitespace is stripped
     * again inside parseProperties2, where nothing is left to remove.
     */
    public LinkedHashMap<String, String> parseSettings(String config) {
        return parseProperties2(stripWhitespace(config));
    }

    /**
     * Builds one ActionBinding per '#' entry, keyed by the header text after '#'. Each '?'
     * statement is added straight into the binding's scripts map, which addCondition changes in
     * place, so its return value is not needed. For '#jump;?jump:y<0', the binding 'jump' holds
     * one condition with flags 5 under key 'jump'. Statements of any other form are ignored, and
     * entries that share a label replace one another.
     */
    public HashMap<String, ActionBinding> parseSections(String config) {
        HashMap<String, ActionBinding> ret = new HashMap();
        String splitStr = stripWhitespace(config);
        String[] lines = splitHashes(splitStr);
        ArrayList<String> rawEntries = nonCommentLines(lines);
        for (String entry : rawEntries) {
            if (entry != null && !entry.isEmpty()) {
                ActionBinding actionBind = new ActionBinding();
                ArrayList<String> parts = nonCommentLines(splitSemicolons(entry));
                for (String part : parts) {
                    switch (part.substring(0, 1)) {
                        case "?":
                            addCondition(part, actionBind.scripts);
                            break;
                        case "#":
                            actionBind.label = part.substring(1);
                            break;
                    }
                }
                ret.put(actionBind.label, actionBind);
            }
        }
        return ret;
    }

    /**
     * Builds one ResourceSet per '#' entry from 'dir=', 'file=', 'name=', 'pxw=' and 'pxh='
     * statements, keyed by the number in the header. For
     * '#4;dir=img;file=hero.png;name=hero;pxw=32;pxh=48', the set under 4 gets dir 'img', file
     * 'hero.png', key 'hero', and 32 and 48 under the codes of 'pxw' and 'pxh'. Unknown statement
     * keys are ignored.
     */
    public HashMap<Short, ResourceSet> parseTextures(String config) {
        HashMap<Short, ResourceSet> ret = new HashMap();
        String splitStr = stripWhitespace(config);
        String[] lines = splitHashes(splitStr);
        ArrayList<String> rawEntries = nonCommentLines(lines);
        for (String entry : rawEntries) {
            if (entry != null && !entry.isEmpty()) {
                String dir = "";
                String file = "";
                String name = "";
                short key = -1;
                int w = -1;
                int h = -1;
                ArrayList<String> parts = nonCommentLines(splitSemicolons(entry));
                for (String part : parts) {
                    String[] kvp;
                    if ("#".equals(part.substring(0, 1))) {
                        // The header is parsed as a byte, so only -128 to 127 are accepted and
                        // '#200' throws NumberFormatException; an entry without a header is stored
                        // under -1.
                        key = Byte.parseByte(part.substring(1));
                    } else {
                        kvp = splitEquals(part);
                        switch (kvp[0]) {
                            case "pxw":
                                w = Integer.parseInt(kvp[1]);
                                break;
                            case "pxh":
                                h = Integer.parseInt(kvp[1]);
                                break;
                            case "file":
                                file = kvp[1];
                                break;
                            case "name":
                                name = kvp[1];
                                break;
                            case "dir":
                                dir = kvp[1];
                                break;
                        }
                    }
                }
                // A later entry with the same key replaces the earlier set before the extra values
                // are written onto the new one.
                ret.put((Short) key, new ResourceSet(key, dir, file));
                // name starts as an empty string, so this runs for every entry, and the key is
                // empty when no 'name=' statement is given.
                if (name != null) {
                    ret.get((Short) key).key = name;
                }
                // A negative or absent width or height is left out of indexes rather than stored.
                if (w >= 0) {
                    ret.get((Short) key).indexes.put(idOf("pxw"), w);
                }
                if (h >= 0) {
                    ret.get((Short) key).indexes.put(idOf("pxh"), h);
                }
            }
        }
        return ret;
    }

    /**
     * Builds a two-level map from '#set.frame' entries: the outer key is the number before the
     * dot, the inner key the number after it, and each value is a ResourceFrame with a file path
     * and optional x and y links. A 'file=' value is placed under the model's image path and the
     * name of its current image set, so model.imageSetIndex must select an existing set. With
     * rootDir 'data/', imagePath 'img', set name 'hero' and 'file=run.png', the path is
     * 'data/img/hero/run.png'; no slash is added after rootDir.
     */
    public HashMap<Integer, HashMap<Integer, ResourceSet.ResourceFrame>> parseImageFrames(String rootDir, ObjectDefinition model, String config) {
        HashMap<Integer, HashMap<Integer, ResourceSet.ResourceFrame>> textureFrames = new HashMap();
        String splitStr = stripWhitespace(config);
        String[] lines = splitHashes(splitStr);
        ArrayList<String> parts = nonCommentLines(lines);
        for (String frag : parts) {
            if (frag != null && !frag.isEmpty()) {
                // Stays at two nulls if the entry has no '#' header, and Integer.parseInt(null)
                // then throws NumberFormatException.
                String[] strIndex = new String[2];
                String file = "";
                String x = null;
                String y = null;
                ArrayList<String> statements = nonCommentLines(splitSemicolons(frag));
                for (String part : statements) {
                    if ("#".equals(part.substring(0, 1))) {
                        strIndex = splitDots(part.substring(1));
                    } else {
                        String[] kvp = splitEquals(part);
                        switch (kvp[0]) {
                            case "x":
                                x = kvp[1];
                                break;
                            case "y":
                                y = kvp[1];
                                break;
                            case "file":
                                // The path uses the model as it is when the statement is read; an
                                // entry without 'file=' keeps an empty path.
                                file = rootDir + model.imagePath + "/" + model.imageSets.get(model.imageSetIndex).name + "/" + kvp[1];
                                break;
                        }
                    }
                }
                // Frames of one set share an inner map, and a repeated set.frame pair replaces the
                // earlier frame.
                if (!textureFrames.containsKey(Integer.parseInt(strIndex[0]))) {
                    textureFrames.put(Integer.parseInt(strIndex[0]), new HashMap());
                }
                textureFrames.get(Integer.parseInt(strIndex[0])).put(Integer.parseInt(strIndex[1]), new ResourceSet.ResourceFrame(Integer.parseInt(strIndex[1]), file));
                // x and y are stored only when given, under the table codes of 'x' and 'y'.
                if (x != null) {
                    textureFrames.get(Integer.parseInt(strIndex[0])).get(Integer.parseInt(strIndex[1])).links.put(idOf("x"), Integer.parseInt(x));
                }
                if (y != null) {
                    textureFrames.get(Integer.parseInt(strIndex[0])).get(Integer.parseInt(strIndex[1])).links.put(idOf("y"), Integer.parseInt(y));
                }
            }
        }
        return textureFrames;
    }

    /**
     * Gives the flat statement list of a buffer without any '#' or '@' grouping; statements keep
     * their '=' text for the caller to split.
     */
    public ArrayList<String> splitStatements(String buffer) {
        return nonCommentLines(splitSemicolons(stripWhitespace(buffer)));
    }

    /**
     * Builds the same two-level 'set.frame' map with the same x and y handling as
     * parseImageFrames, except that 'file=' paths are built from model.soundPath and the name of
     * the set chosen by model.soundSetIndex, which must be valid when a 'file=' statement is read.
     */
    public HashMap<Integer, HashMap<Integer, ResourceSet.ResourceFrame>> parseRelativeImageFrames(String rootDir, ObjectDefinition model, String config) {
        HashMap<Integer, HashMap<Integer, ResourceSet.ResourceFrame>> textureFrames = new HashMap();
        String splitStr = stripWhitespace(config);
        String[] lines = splitHashes(splitStr);
        ArrayList<String> parts = nonCommentLines(lines);
        for (String frag : parts) {
            if (frag != null && !frag.isEmpty()) {
                String[] strIndex = new String[2];
                String file = "";
                String x = null;
                String y = null;
                ArrayList<String> statements = nonCommentLines(splitSemicolons(frag));
                for (String part : statements) {
                    if ("#".equals(part.substring(0, 1))) {
                        strIndex = splitDots(part.substring(1));
                    } else {
                        String[] kvp = splitEquals(part);
                        switch (kvp[0]) {
                            case "x":
                                x = kvp[1];
                                break;
                            case "y":
                                y = kvp[1];
                                break;
                            case "file":
                                file = rootDir + model.soundPath + "/" + model.soundSets.get(model.soundSetIndex).name + "/" + kvp[1];
                                break;
                        }
                    }
                }
                if (!textureFrames.containsKey(Integer.parseInt(strIndex[0]))) {
                    textureFrames.put(Integer.parseInt(strIndex[0]), new HashMap());
                }
                textureFrames.get(Integer.parseInt(strIndex[0])).put(Integer.parseInt(strIndex[1]), new ResourceSet.ResourceFrame(Integer.parseInt(strIndex[1]), file));
                if (x != null) {
                    textureFrames.get(Integer.parseInt(strIndex[0])).get(Integer.parseInt(strIndex[1])).links.put(idOf("x"), Integer.parseInt(x));
                }
                if (y != null) {
                    textureFrames.get(Integer.parseInt(strIndex[0])).get(Integer.parseInt(strIndex[1])).links.put(idOf("y"), Integer.parseInt(y));
                }
            }
        }
        return textureFrames;
    }

    /**
     * Reads each statement of each '#' entry on its own into a ValueHolder, with no state carried
     * between the statements of an entry. A '#name' header gives a boolean holder labelled with
     * that name and value false, 'val=' supplies value text with boolean type, 'type=' supplies a
     * type name with value '0', and any other statement becomes a false boolean.
     */
    public HashMap<String, ValueHolder> parseProperties(String config) {
        HashMap<String, ValueHolder> ret = new HashMap();
        String splitStr = stripWhitespace(config);
        String[] lines = splitHashes(splitStr);
        ArrayList<String> parts = nonCommentLines(lines);
        for (String item : parts) {
            if (item != null && !item.isEmpty()) {
                ArrayList<String> statements = nonCommentLines(this.splitSemicolons(item));
                for (String statement : statements) {
                    boolean flag = false;
                    boolean isHeader = "#".equals(statement.substring(0, 1));
                    String label = "";
                    String type;
                    String value;
                    if (isHeader) {
                        label = statement.substring(1);
                        type = "boolean";
                        value = "0";
                    } else {
                        String[] kvp = this.splitEquals(statement);
                        if (kvp[0].equals("val")) {
                            value = kvp[1];
                            label = "";
                            type = "boolean";
                        } else {
                            if (kvp[0].equals("type")) {
                                type = kvp[1];
                            } else {
                                type = "boolean";
                            }
                            value = "0";
                        }
                    }

                    // The type text picks the Java type the value is parsed into; numeric parses
                    // throw NumberFormatException on bad text, 'char' keeps only the first
                    // character, and 'string' or any unknown type keeps the text unchanged.
                    switch (type) {
                        case "boolean":
                        case "bool":
                            // Boolean text other than '0' or '1' leaves flag false, so 'val=yes'
                            // gives false rather than an error.
                            if (value.equals("0") || value.equals("1")) {
                                flag = value.equals("1");
                            }
                            // Each holder is stored under the statement minus its first character,
                            // so the header '#speed' lands under 'speed', and a later statement
                            // with the same text replaces it.
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, flag));
                            break;
                        case "byte":
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, Byte.parseByte(value)));
                            break;
                        case "short":
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, Short.parseShort(value)));
                            break;
                        case "int":
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, Integer.parseInt(value)));
                            break;
                        case "long":
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, Long.parseLong(value)));
                            break;
                        case "float":
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, Float.parseFloat(value)));
                            break;
                        case "double":
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, Double.parseDouble(value)));
                            break;
                        case "char":
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, value.toCharArray()[0]));
                            break;
                        case "string":
                        default:
                            ret.put(statement.substring(1), new ValueHolder<>(label, type, value));
                            break;
                    }
                }
            }
        }
        return ret;
    }
}
