/*
 * Holds an ordered list of steps; addStep appends an empty step and returns it for the caller to
 * fill. The text argument is not stored.
 */
package app.scene.geom;

import java.util.concurrent.CopyOnWriteArrayList;

public class Script {
    public byte flags = 0;
    public CopyOnWriteArrayList<ScriptStep> steps = new CopyOnWriteArrayList<>();

    public Script(String text) {

    }

    public ScriptStep addStep() {
        ScriptStep step = new ScriptStep();
        steps.add(step);
        return step;
    }

    public class ScriptStep {
        public short opcode;
        public byte argument;
        public Float value;
        public String text;

        public ScriptStep() {

        }
    }
}
