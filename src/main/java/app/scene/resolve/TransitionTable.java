/*
 * Builds four small transition maps, each keyed by an integer state and then by a byte key, that
 * give the next state. The constructor fills every map and then exposes it as a public mutable
 * field for other code to walk. Each table has a state 0. A key missing from a state's inner map
 * has no entry, so the lookup returns null rather than a state.
 */
package app.scene.resolve;

import java.util.HashMap;

// Each table maps a state to (token type -> next state); -1 leads to no further state.
public class TransitionTable{
	/**
	 * Unlike the other three, this map is created in the constructor. It holds only state 0, where
	 * key -1 goes straight to -1.
	 */
	public HashMap<Integer,HashMap<Byte,Integer>> initialTable;
	public HashMap<Integer,HashMap<Byte,Integer>> primaryTable=new HashMap<>();
	public HashMap<Integer,HashMap<Byte,Integer>> secondaryTable=new HashMap<>();
	public HashMap<Integer,HashMap<Byte,Integer>> tertiaryTable=new HashMap<>();

	public TransitionTable(){
		initialTable=new HashMap<>();
		initialTable.put(0,new HashMap<>());
		initialTable.get(0).put((byte)-1,-1);

		primaryTable.put(0,new HashMap<>());
		// From state 0, key -2 moves to state 1. State 1 repeats state 0's other keys but not -2,
		// so -2 can be taken at most once.
		primaryTable.get(0).put((byte)-2,1);
		// Keys 6, 5 and 4 lead to state 2, and keys 8, 1 and 2 lead to state 3. Each of those
		// states then ends only on a key from the other group: 5 then 1 ends, while 5 then 6 has
		// no entry.
		primaryTable.get(0).put((byte)6,2);
		primaryTable.get(0).put((byte)5,2);
		primaryTable.get(0).put((byte)4,2);
		primaryTable.get(0).put((byte)8,3);
		primaryTable.get(0).put((byte)1,3);
		primaryTable.get(0).put((byte)2,3);
		primaryTable.put(1,new HashMap<>());
		primaryTable.get(1).put((byte)6,2);
		primaryTable.get(1).put((byte)5,2);
		primaryTable.get(1).put((byte)4,2);
		primaryTable.get(1).put((byte)8,3);
		primaryTable.get(1).put((byte)1,3);
		primaryTable.get(1).put((byte)2,3);
		primaryTable.put(2,new HashMap<>());
		primaryTable.get(2).put((byte)8,-1);
		primaryTable.get(2).put((byte)1,-1);
		primaryTable.get(2).put((byte)2,-1);
		primaryTable.put(3,new HashMap<>());
		primaryTable.get(3).put((byte)6,-1);
		primaryTable.get(3).put((byte)5,-1);
		primaryTable.get(3).put((byte)4,-1);

		// After an optional -2, only key 3 is accepted, and it ends at -1.
		secondaryTable.put(0,new HashMap<>());
		secondaryTable.get(0).put((byte)-2,1);
		secondaryTable.get(0).put((byte)3,-1);
		secondaryTable.put(1,new HashMap<>());
		secondaryTable.get(1).put((byte)3,-1);


		// After an optional -2, key k moves to state k+2 for k from 1 to 7, and 8 first moves to
		// state 2. Each state accepts only its next few keys, so 8, 1, 3, 5, 7, 8 walks 0, 2, 3,
		// 5, 7, 9 and then ends at -1.
		tertiaryTable.put(0,new HashMap<>());
		tertiaryTable.get(0).put((byte)-2,1);
		tertiaryTable.get(0).put((byte)8,2);
		tertiaryTable.get(0).put((byte)1,3);
		tertiaryTable.get(0).put((byte)2,4);
		tertiaryTable.put(1,new HashMap<>());
		tertiaryTable.get(1).put((byte)8,2);
		tertiaryTable.get(1).put((byte)1,3);
		tertiaryTable.get(1).put((byte)2,4);
		tertiaryTable.put(2,new HashMap<>());
		tertiaryTable.get(2).put((byte)1,3);
		tertiaryTable.get(2).put((byte)2,4);
		tertiaryTable.get(2).put((byte)3,5);
		tertiaryTable.put(3,new HashMap<>());
		tertiaryTable.get(3).put((byte)2,4);
		tertiaryTable.get(3).put((byte)3,5);
		tertiaryTable.get(3).put((byte)4,6);
		tertiaryTable.put(4,new HashMap<>());
		tertiaryTable.get(4).put((byte)3,5);
		tertiaryTable.get(4).put((byte)4,6);
		tertiaryTable.get(4).put((byte)5,7);
		tertiaryTable.put(5,new HashMap<>());
		tertiaryTable.get(5).put((byte)4,6);
		tertiaryTable.get(5).put((byte)5,7);
		tertiaryTable.get(5).put((byte)6,8);
		tertiaryTable.put(6,new HashMap<>());
		tertiaryTable.get(6).put((byte)5,7);
		tertiaryTable.get(6).put((byte)6,8);
		tertiaryTable.get(6).put((byte)7,9);
		tertiaryTable.put(7,new HashMap<>());
		tertiaryTable.get(7).put((byte)6,8);
		tertiaryTable.get(7).put((byte)7,9);
		// Key 8 ends here from states 7 to 9, and key 1 ends from states 8 and 9.
		tertiaryTable.get(7).put((byte)8,-1);
		tertiaryTable.put(8,new HashMap<>());
		tertiaryTable.get(8).put((byte)7,9);
		tertiaryTable.get(8).put((byte)8,-1);
		tertiaryTable.get(8).put((byte)1,-1);
		tertiaryTable.put(9,new HashMap<>());
		tertiaryTable.get(9).put((byte)8,-1);
		tertiaryTable.get(9).put((byte)1,-1);
	}
}
