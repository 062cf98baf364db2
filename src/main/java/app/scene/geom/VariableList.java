/*
 * Collects variable entries in insertion order through addEntry; an entry keeps neither its name
 * nor its options, and version is not set here.
 */
package app.scene.geom;

import java.util.ArrayList;
import java.util.HashMap;

public class VariableList {
	public int version;
	public ArrayList<VariableEntry> entries;
	
	public VariableList() {
		init();
	}
	
	private void init() {
		entries = new ArrayList<>();
	}
	
	public void addEntry(String name, HashMap<Short, String> options) {
		entries.add(new VariableEntry(name, options));
	}
	
	public class VariableEntry {
		public VariableEntry(String name, HashMap<Short, String> options) {
		}
	}
}
