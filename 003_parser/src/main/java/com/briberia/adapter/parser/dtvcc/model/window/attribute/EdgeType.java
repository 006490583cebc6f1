package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * The EdgeType defines the border draw style of the characters
 */
public enum EdgeType {

    NONE,
    RAISED,
    DEPRESSED,
    UNIFORM,
    LEFT_DROP_SHADOW,
    RIGHT_DROP_SHADOW;
    
    /**
    * Returns an EdgeType from an ID
    * @param edgeID
    * @return
    */
   public final static EdgeType getEdgeType(int edgeID) {
       // IDs of 6 or more fall back to NONE. Smaller IDs index by ordinal, so 3 gives UNIFORM.
       if( edgeID >= EdgeType.values().length ) {
           return EdgeType.NONE;
       }
       else 
       {
           return EdgeType.values()[edgeID];
       }
   }  
}
