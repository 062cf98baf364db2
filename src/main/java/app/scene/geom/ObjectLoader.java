/*
 * Loads object definitions from a per-object resource directory and records which requesters
 * depend on each loaded object. loadObject reads config.cfg, whose entries name the other files,
 * parses the define file into numeric fields and dock slots, then passes the interaction, image
 * set, sound set, animation, action, command, execute, variable and alias files to the
 * ConfigParser. addDependency loads a definition by id, caches it, records the requester and
 * follows a non-null category as another id. recycleBitmaps releases bitmaps of the current
 * definition and every cached one, so loadCurrent must run before it.
 */
package app.scene.geom;

import android.graphics.Bitmap;

import app.actor.scene.ActorScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

public class ObjectLoader {
    /**
     * Set only by loadCurrent and null until then.
     */
    private ObjectDefinition current;
    private ActorScene context;
    /**
     * Built once from the scene's attribute keys and reused for every file of every object.
     */
    private ConfigParser reader;
    private HashMap<String, ObjectDefinition> objects = new HashMap<>();
    /**
     * Maps an object id to its requesters; each call appends, so a requester added twice appears
     * twice.
     */
    private HashMap<String, ArrayList<String>> dependents = new HashMap<>();

    public ObjectLoader(ActorScene context) {
        this.context = context;
        reader = new ConfigParser(context.getAttributeKeys());
    }

    /**
     * Every call reads the object again and replaces any cached definition for that id.
     */
    public void addDependency(String objectId, String requesterUrl) {
        ObjectDefinition definition = loadObject(objectId);
        objects.put(objectId, definition);

        // Example: calls for id a from r1 and then r2 leave the list for a as [r1, r2].
        if (dependents.containsKey(objectId)) {
            ArrayList<String> list = dependents.get(objectId);
            Objects.requireNonNull(list).add(requesterUrl);
        } else {
            ArrayList<String> list = new ArrayList<>();
            list.add(requesterUrl);
            dependents.put(objectId, list);
        }

        // A non-null category is treated as another object id and loaded with the same requester,
        // so the requester is recorded against each ancestor in turn.
        String category = definition.category;
        if (category != null) {
            addDependency(category, requesterUrl);
        }
    }

    /**
     * True only for ids added through addDependency; loadCurrent does not fill the cache.
     */
    public boolean isLoaded(String objectId) {
        return objects.containsKey(objectId);
    }

    public ObjectDefinition getObject(String objectId) {
        return objects.get(objectId);
    }

    public ObjectDefinition getCurrent() {
        return current;
    }

    /**
     * Returns null for an id never added or one removed by removeObject.
     */
    public ArrayList<String> getDependents(String url) {
        return dependents.get(url);
    }

    public ObjectDefinition loadObject(String objectId) {
        // Every file of the object is resolved under this base, so for id hero the config is read
        // from the resource dir followed by hero/config.cfg.
        String baseUrl = context.getResourceDir() + objectId + "/";
        // config.cfg maps keys to file names; later steps read the define, interaction, imageset,
        // soundset, animation, action, command, execute, variable and alias entries from it.
        LinkedHashMap<String, String> configFields = reader.parseSettings(context.getResourceText(baseUrl + "config.cfg"));

        ObjectDefinition definition = new ObjectDefinition(configFields.get("code"), configFields.get("name"), "ver");
        String sceneType = configFields.get("e.ver");
        String scriptVersion = configFields.get("app");
        String author = configFields.get("author");
        definition.imagePath = configFields.get("img");
        definition.soundPath = configFields.get("snd");
        String textPath = configFields.get("str");

        HashMap<String, String> infoFields = reader.parseSettings(context.getResourceText(baseUrl + configFields.get("define")));

        // One try covers all these fields: the first missing or non-numeric value jumps to the
        // catch, leaving that field and every later one in the block at 0 while earlier ones keep
        // their values. fpms is parsed first, so if it is absent or invalid no border, tile or
        // site value is set.
        try {
            short fps = Short.parseShort(infoFields.get("fpms"));
            definition.frontBorder = Integer.parseInt(Objects.requireNonNull(infoFields.get("front")));
            definition.backBorder = Integer.parseInt(Objects.requireNonNull(infoFields.get("back")));
            definition.leftBorder = Integer.parseInt(Objects.requireNonNull(infoFields.get("left")));
            definition.rightBorder = Integer.parseInt(Objects.requireNonNull(infoFields.get("right")));
            definition.topBorder = Integer.parseInt(Objects.requireNonNull(infoFields.get("top")));
            definition.bottomBorder = Integer.parseInt(Objects.requireNonNull(infoFields.get("bottom")));
            definition.tileFront = Integer.parseInt(Objects.requireNonNull(infoFields.get("tfront")));
            definition.tileBack = Integer.parseInt(Objects.requireNonNull(infoFields.get("tback")));
            definition.tileTop = Integer.parseInt(Objects.requireNonNull(infoFields.get("ttop")));
            definition.tileBottom = Integer.parseInt(Objects.requireNonNull(infoFields.get("tbottom")));
            definition.siteBack = Integer.parseInt(Objects.requireNonNull(infoFields.get("site.back")));
            definition.siteFront = Integer.parseInt(Objects.requireNonNull(infoFields.get("site.front")));
            definition.siteBottom = Integer.parseInt(Objects.requireNonNull(infoFields.get("site.bottom")));
            definition.siteTop = Integer.parseInt(Objects.requireNonNull(infoFields.get("site.top")));
            definition.siteLeft = Integer.parseInt(Objects.requireNonNull(infoFields.get("site.left")));
            definition.siteRight = Integer.parseInt(Objects.requireNonNull(infoFields.get("site.right")));
            float wForward = Float.parseFloat(Objects.requireNonNull(infoFields.get("vel.wlk.fwd")));
            float wBack = Float.parseFloat(Objects.requireNonNull(infoFields.get("vel.wlk.bwd")));
            float rForward = Float.parseFloat(Objects.requireNonNull(infoFields.get("vel.run.fwd")));
            float rBack = Float.parseFloat(Objects.requireNonNull(infoFields.get("vel.run.bwd")));
        } catch (Exception ignored) {
        }

        // The shadow mode must be present, but its value is not stored.
        switch (Objects.requireNonNull(infoFields.get("shadow"))) {
            // Unknown values fall through with no effect; only an absent key throws, and since
            // this switch is outside any try that aborts loadObject.
            case "none":
            case "default":
            case "image":
            case "round":
            case "duplicate":
                break;
        }

        try {
            float gravity = Float.parseFloat(Objects.requireNonNull(infoFields.get("gravity")));
        } catch (Exception ignored) {
        }

        try {
            float friction = Float.parseFloat(Objects.requireNonNull(infoFields.get("friction")));
        } catch (Exception ignored) {
        }

        // Unlike the block above, mass, bounciness and join limit each have their own try, so one
        // bad value resets only that field to 0.
        try {
            definition.mass = Float.parseFloat(Objects.requireNonNull(infoFields.get("mass")));
        } catch (Exception ignored) {
            definition.mass = 0;
        }

        try {
            definition.bounciness = Float.parseFloat(Objects.requireNonNull(infoFields.get("bouncy")));
        } catch (Exception ignored) {
            definition.bounciness = 0;
        }

        try {
            definition.joinLimit = Integer.parseInt(Objects.requireNonNull(infoFields.get("join.limit")));
        } catch (Exception ignored) {
            definition.joinLimit = 0;
        }

        // The common slot is present after loading even when the dock entry is missing or
        // malformed.
        definition.docks.clear();
        definition.docks.put("common", new ObjectDefinition.DockSlot(-1, 0, 0, 0));

        try {
            // Format is entries separated by |, each name:x,y,w,h; for example
            // hand:10,20,4,4|foot:0,0,2,2 adds slots hand and foot. A bad entry ends the loop,
            // keeping slots parsed before it, and a slot named common replaces the default.
            String dockString = infoFields.get("dock");
            Objects.requireNonNull(dockString);
            String[] dockParts = dockString.split("\\|");

            for (String part : dockParts) {
                String[] keyValue = part.split(":");
                String[] coords = keyValue[1].split(",");
                definition.docks.put(keyValue[0], new ObjectDefinition.DockSlot(
                        Integer.parseInt(coords[0]),
                        Integer.parseInt(coords[1]),
                        Integer.parseInt(coords[2]),
                        Integer.parseInt(coords[3])));
            }
        } catch (Exception ignored) {
        }

        // These six keys are required, with no try around them: a missing key or an out-of-range
        // value throws out of loadObject. imgset and sndset are parsed as bytes, so 200 fails even
        // though the field is a short.
        definition.imageSetIndex = (short) Byte.parseByte(Objects.requireNonNull(infoFields.get("imgset")));
        definition.soundSetIndex = (short) Byte.parseByte(Objects.requireNonNull(infoFields.get("sndset")));
        definition.defaultAction = Integer.parseInt(Objects.requireNonNull(infoFields.get("actdef")));
        definition.defaultExecute = Integer.parseInt(Objects.requireNonNull(infoFields.get("exedef")));
        int defaultInteraction = Integer.parseInt(Objects.requireNonNull(infoFields.get("exeinterdef")));
        byte interactionType = Byte.parseByte(Objects.requireNonNull(infoFields.get("intertype")));

        // The results of splitStatements here and of parseSections, parseProperties and
        // parseItemEntries below are not assigned to the definition.
        reader.splitStatements(context.getResourceText(baseUrl + configFields.get("interaction")));

        // Sets are parsed first so each set's path is known; the loop then reads that path under
        // the base and fills the set's frames.
        definition.imageSets = reader.parseTextures(context.getResourceText(baseUrl + configFields.get("imageset")));
        for (short imageIndex : definition.imageSets.keySet()) {
            Objects.requireNonNull(definition.imageSets.get(imageIndex)).frames = reader.parseImageFrames(baseUrl, definition, context.getResourceText(baseUrl + Objects.requireNonNull(definition.imageSets.get(imageIndex)).path));
        }

        // Sound sets follow the same two steps, but their frame files go through
        // parseRelativeImageFrames.
        definition.soundSets = reader.parseTextures(context.getResourceText(baseUrl + configFields.get("soundset")));
        for (short imageIndex : definition.soundSets.keySet()) {
            Objects.requireNonNull(definition.soundSets.get(imageIndex)).frames = reader.parseRelativeImageFrames(baseUrl, definition, context.getResourceText(baseUrl + Objects.requireNonNull(definition.soundSets.get(imageIndex)).path));
        }

        definition.animations = reader.parseAnimationEntries(context.getResourceText(baseUrl + configFields.get("animation")));
        definition.actions = reader.parseSpriteEntries(context.getResourceText(baseUrl + configFields.get("action")));
        reader.parseSections(context.getResourceText(baseUrl + configFields.get("command")));
        definition.executes = reader.parseSpriteEntries(context.getResourceText(baseUrl + configFields.get("execute")));

        reader.parseProperties(context.getResourceText(baseUrl + configFields.get("variable")));
        reader.parseItemEntries(context.getResourceText(baseUrl + configFields.get("alias")));

        return definition;
    }

    /**
     * Drops the cached definition and its requester list; its bitmaps are not recycled, and
     * requester lists of other ids are left as they are.
     */
    public void removeObject(String objectId) {
        objects.remove(objectId);
        dependents.remove(objectId);
    }

    /**
     * current must be set by loadCurrent first, or reading its bitmaps throws
     * NullPointerException. Each bitmap is recycled, then the inner and outer maps are cleared so
     * recycled bitmaps are not handed out again.
     */
    public void recycleBitmaps() {
        HashMap<Integer, HashMap<Integer, Bitmap>> currentSet = current.bitmaps;
        for (int imgSetIndex : currentSet.keySet()) {
            HashMap<Integer, Bitmap> imgSet = Objects.requireNonNull(currentSet.get(imgSetIndex));
            for (int imgIndex : imgSet.keySet()) {
                Objects.requireNonNull(imgSet.get(imgIndex)).recycle();
            }
            imgSet.clear();
        }
        currentSet.clear();

        // Cached definitions get the same treatment but skip a null inner map; a null bitmap
        // inside an inner map still throws.
        for (String key : objects.keySet()) {
            HashMap<Integer, HashMap<Integer, Bitmap>> set = Objects.requireNonNull(objects.get(key)).bitmaps;
            for (int imgSetIndex : set.keySet()) {
                HashMap<Integer, Bitmap> imgSet = set.get(imgSetIndex);
                if (imgSet != null) {
                    for (int imgIndex : imgSet.keySet()) {
                        Objects.requireNonNull(imgSet.get(imgIndex)).recycle();
                    }
                    imgSet.clear();
                }
            }
            set.clear();
        }
    }

    /**
     * Reads the object again without touching the cache or the dependents map.
     */
    public void loadCurrent(String objectId) {
        current = loadObject(objectId);
    }
}
