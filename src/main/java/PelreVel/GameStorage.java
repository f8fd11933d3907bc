/*
 * Saves game progress to a record store named "PelreVel" as twelve UTF string records, and loads
 * it back into static GameState fields and a GameState instance. save writes, in slot order, the
 * high score, best break, name, six ball-data columns, an options digit string, frame counters and
 * difficulty. load reads the records back in that same slot order. Comma lists are split by
 * parseInts. Every exception is caught and printed, so fields assigned before a failure keep their
 * new values.
 */
package PelreVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStorage {
	
    /**
     * Null until the first save or load in this instance opens the store; save deletes the old
     * store only once this is set.
     */
    private RecordStore store = null;
    
    public final void save( GameState state ) {
        // Deleting first leaves the twelve records below as the only ones, in the order load
        // expects; a failed delete is logged and saving goes on.
        if( store != null )
            try {
            	RecordStore.deleteRecordStore("PelreVel");
            } catch (Exception e) {
            	System.out.println("Exception thrown when trying to delete RMS");
            	e.printStackTrace();
            }
        try {
            // true creates the store when it is absent, as it is right after the delete above.
            store = RecordStore.openRecordStore("PelreVel",true);
            String[] data = new String[12];
            String sTemp="";
            //data[0] to data[2]: high score, best break, player name
            data[0] = ""+GameState.highScore;
            data[1] = ""+GameState.bestBreak;
            data[2] = GameState.playerName;
            //data[3] to data[8]: ball data columns
	        sTemp = "";
            // Each ball line holds one column for the eight balls, each value followed by a comma,
            // e.g. "3,0,1,...,", which is the form parseInts needs.
            for (int i=0; i<8; i++) {
	        	sTemp += ""+state.ballData[i][0]+",";
            }
            data[3] = sTemp;
	        sTemp = "";
            for (int i=0; i<8; i++) {
	        	sTemp += ""+state.ballData[i][1]+",";
            }
            data[4] = sTemp;
	        sTemp = "";
            for (int i=0; i<8; i++) {
	        	sTemp += ""+state.ballData[i][2]+",";
            }
            data[5] = sTemp;
            sTemp = "";
            for (int i=0; i<8; i++) {
	        	sTemp += ""+state.ballData[i][3]+",";
            }
            data[6] = sTemp;
	        sTemp = "";
            for (int i=0; i<8; i++) {
	        	sTemp += ""+state.ballData[i][4]+",";
            }
            data[7] = sTemp;
	        sTemp = "";
            // Column 7 goes into slot 8; columns 5 and 6 are not written.
            for (int i=0; i<8; i++) {
	        	sTemp += ""+state.ballData[i][7]+",";
            }
            data[8] = sTemp;
            //data[9]: Options
	        sTemp = "";
            // The four options are joined with no separator and load reads one character each, so
            // each must be a single digit: sound 1, game 0, start 2 and guide on give "1021".
            sTemp += ""+state.soundOption;
            sTemp += ""+state.gameOption;
            sTemp += ""+state.startMode;
            if ( state.aimGuideOption ) sTemp += "1";
            else sTemp += "0";
            data[9] = sTemp;
            //data[10]: frame values
	        sTemp = "";
	        sTemp += ""+GameState.redsRemaining+",";
	        sTemp += ""+GameState.colorsRemaining+",";
	        sTemp += ""+GameState.foulCount+",";
	        sTemp += ""+GameState.breakScore+",";
	        sTemp += ""+GameState.turnIndex+",";
	        sTemp += ""+GameState.lastPot+",";
	        sTemp += ""+GameState.lastFoul+",";
	        sTemp += ""+GameState.frameNumber+",";
            data[10] = sTemp;
            data[11] = ""+GameState.difficulty;
            // Each slot becomes its own record, so the order of the addRecord calls fixes which
            // slot load assigns it to.
            for( int i = 0; i < data.length; ++i ) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.writeUTF(data[i]);
                o.flush();
                byte[] record = b.toByteArray();
                store.addRecord(record, 0, record.length);
                o.close();
                b.close();
            }
            store.closeRecordStore();
        } catch( Exception ex ) {
        	System.out.println("Exception thrown when saving to RMS");
        	ex.printStackTrace();
        }
    }

    public final void load( GameState state ) {
        try {
            // false makes the open fail when no store exists; the catch below then logs it and
            // nothing is loaded.
            store = RecordStore.openRecordStore("PelreVel",false);
            String[] data=new String[12];
            // Absent or zero-length records leave an empty slot, and parsing an empty slot throws,
            // which ends the load in the catch.
            for (int i=0; i<data.length; i++) data[i] ="";
            if (store.getNumRecords()> 0) {
            	for( int i = 1; i <= store.getNumRecords(); ++i ) {
                    int size = store.getRecordSize(i);
                    if( size > 0 ) {
                        ByteArrayInputStream b = new ByteArrayInputStream(store.getRecord(i));
                        DataInputStream o = new DataInputStream(b);
                        // Record ID i fills slot i-1, matching the order in which save added the
                        // records.
                        data[i-1] = o.readUTF();
                        o.close();
                        b.close();
                    }
            	}
            	GameState.highScore=Integer.valueOf(data[0]).intValue();
            	GameState.bestBreak=Integer.valueOf(data[1]).intValue();
            	GameState.playerName = data[2];
            	GameState.difficulty=Integer.valueOf(data[11]).intValue();
            	// data[9] is still the empty literal when no options record was read
            	if ( data[9]!="" ) {
	            	// Slots 3 to 7 hold ball columns 0 to 4, so slot i+3 fills column i.
	            	for (int i=0; i<5; i++) {
	            		int[] temp = parseInts(data[i+3]);
	            		for (int j=0; j<8; j++) state.ballData[j][i] = temp[j];
	            	}
	            	int[] temp = parseInts(data[8]);
	            	for (int j=0; j<8; j++) state.ballData[j][7] = temp[j];
	            	
	            	//column 5 of each ball is not saved; it is reset to 1
	            	for (int j=0; j<8; j++) state.ballData[j][5] = 1;
	            
	            	state.soundOption=Integer.valueOf(""+data[9].charAt(0)).intValue();
	            	state.gameOption=(byte)Integer.valueOf(""+data[9].charAt(1)).intValue();
	            	state.startMode=(byte)Integer.valueOf(""+data[9].charAt(2)).intValue();
	            	String sTemp;
	            	sTemp=""+data[9].charAt(3);
	            	if ( Integer.valueOf(sTemp).intValue()==1) state.aimGuideOption=true;
	            	else state.aimGuideOption=false;
            	}
            	int[] ints = parseInts(data[10]);
            	GameState.redsRemaining = ints[0]; 
            	GameState.colorsRemaining = (byte)ints[1]; 
            	GameState.foulCount = (byte)ints[2]; 
            	// A nonzero foul count marks a pending foul; a zero count leaves foulPending
            	// unchanged.
            	if ( GameState.foulCount!=0) GameState.foulPending=true;
            	GameState.breakScore = ints[3]; 
            	GameState.turnIndex = ints[4];
            	GameState.lastPot = (byte)ints[5];
            	GameState.lastFoul = (byte)ints[6];
            	GameState.frameNumber = (byte)ints[7];    	
            }
            store.closeRecordStore();
        } catch( Exception ex ) {
        	System.out.println("Exception thrown when loading from RMsS");
        	ex.printStackTrace();
        }
    }
    
    /**
     * Parses comma-terminated integers into an array trimmed to the count read, holding at most 20
     * values.
     */
    private static int[] parseInts( String data ) {
    	char ch;
        int[] ints = new int[20];
        String current = "";
        int index = 0;
        int counter = 0;
        // read comma-terminated values until a comma ends at or past the last-but-one character
        while ( true ) {
        	// For "3,15,0," the commas leave index at 2, 5 and 7, and only 7 reaches length-1 = 6,
        	// giving {3,15,0}; input without such a final comma runs past its end and throws.
        	ch=data.charAt(index);
        	index++;
        	if (ch==',') {
        		ints[counter]=Integer.valueOf(current).intValue();
        		counter++;
        		current="";
        		if ( index >= data.length()-1 ) break;
        	} else {
        		current+=""+ch;
        	}
        }
        int[] ints2 = new int[counter];
        for (int i = 0; i<counter; i++) ints2[i] = ints[i];
        return ints2;
    }
}
