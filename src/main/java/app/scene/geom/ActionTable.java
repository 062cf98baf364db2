/*
 * Stores action rows in insertion order, each pairing a short key with its own text map and script
 * map.
 */
package app.scene.geom;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionTable {
	public int currentIndex = -1;
	public HashMap<Short, String> labels;
	public ArrayList<ActionRow> rows;
	
	public ActionTable() {
		init();
	}
	
	private void init() {
		labels = new HashMap<>();
		rows = new ArrayList<>();
	}
	
	/**
	 * The labels parameter shadows the field, so the table's own labels map is left untouched. The
	 * passed maps are stored in the row by reference.
	 */
	public void addRow(short triggerColor, HashMap<Short, String> labels, HashMap<String, ArrayList<Script>> scripts) {
		rows.add(new ActionRow(triggerColor, labels, scripts));
	}
	
	public class ActionRow {
		public short key;
		public HashMap<Short, String> texts;
		public HashMap<String, ArrayList<Script>> bindings;
		
		public ActionRow(short key, HashMap<Short, String> texts, HashMap<String, ArrayList<Script>> scripts) {
			this.key = key;
			this.texts = texts;
			this.bindings = scripts;
		}
	}
}
