/*
 * Steps through a shared array of script lines. A block starts at a header line
 * "npc<id>state<state>", chosen from that NPC's stored state, and runs until the next "END" line.
 * nextLine returns one line per call, then returns endMarker once and resets so that the following
 * call finds a new block.
 */
package syterix;

public class DialogScript 
{
    static final int NPC_COUNT = 12;
    private static int currentNpc = 1;
    private static int[] npcStates = new int[NPC_COUNT];
    
    private static int endIndex = 0;
    private static int cursor = 0;
    private static boolean started = false;

    public static String endMarker = "IS_OVER";

    public static String[] lines;


    public void reset() 
    {
    }

    public static String nextLine(int npc) 
    {
        if (!started) 
        {
            // The header is searched from the current cursor, which is 0 at first and again after
            // each finished block. The "END" search then starts from the header's index. Example:
            // lines {"npc1state1","Hi","END"} gives cursor 0 and endIndex 2. The first call
            // returns "Hi", and the second returns endMarker.
            cursor = findLine(
                                npc,
                                npcStates[npc]
                                );
            endIndex = findLine(
                                88,
                                currentNpc
                                );
            started = true;
        }

        cursor++;
        if(cursor == endIndex) 
        {
            cursor = 0;
            endIndex = 0;
            started = false;
            return endMarker;
        }
        
        return lines[cursor];
    }

    public static int findLine(int npc, int state) 
    {
        String key;
       
        // The end key is "END" whatever state is passed, so only the search start decides which
        // END is found.
        if(npc == 88) 
        {
            key = "END";
        }
        else 
        {
            key = (new StringBuffer()).append("npc")
                        .append(npc)
                        .append("state")
                        .append(state)
                        .toString();
        }
        
        for (int line = cursor;line < lines.length;line++)
        	if(key.equals(lines[line]))
        		return line;
        
        return -1;
    }
    public static void setNpcState(int id, int state) 
    {
        npcStates[id] = state;
    }

    public static int getNpcState(int id) 
    {
        return npcStates[id];
    }

    public void resetNpcStates() 
    {
        // Each state is set to 1; before this call the array holds Java's default 0.
        for (int i = 0;i < NPC_COUNT;i++)
        	npcStates[i] = 1;
    }
    

}
