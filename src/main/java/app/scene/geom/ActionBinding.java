/*
 * Holds a label and a map from string keys to lists of scripts.
 */
package app.scene.geom;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionBinding {
    public String label;
    public HashMap<String, ArrayList<Script>> scripts = new HashMap<>();

    public ActionBinding() {

    }
}
