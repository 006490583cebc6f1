package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * An PenAttribute collects an assortment of display attributes for the
 * text to be drawn in a window.
 * Objects of this class are immutable.
 */
public final class PenAttributes {

    /**
     * All fields are final and set only in the constructor. The TextTag may be null, since
     * TextTag.getTextTag returns null for unknown IDs.
     */
    private final PenSize size;
    private final FontStyle font;
    private final TextTag textTag;
    private final PenOffset offset;
    private final boolean italic;
    private final boolean underline;
    private final EdgeType edgeType;

    /**
     * Ctor
     * @param size
     * @param font
     * @param textTag
     * @param offset
     * @param italic
     * @param underline
     * @param edgeType
     */
    public PenAttributes(PenSize size,
                         FontStyle font,
                         TextTag textTag,
                         PenOffset offset,
                         boolean italic,
                         boolean underline,
                         EdgeType edgeType) {
        this.size = size;
        this.font = font;
        this.textTag = textTag;
        this.offset = offset;
        this.italic = italic;
        this.underline = underline;
        this.edgeType = edgeType;
    }

    /**
     * returns the EdgeType of this PenAttributes
     * @return
     */
    public final EdgeType getEdgeType() {
        return edgeType;
    }

    /**
     * returns the FontStyle of this PenAttributes
     * @return
     */
    public final FontStyle getFont() {
        return font;
    }

    /**
     * returns the italic flag
     * @return
     */
    public final boolean isItalic() {
        return italic;
    }

    /**
     * returns the offset of this PenAttributes
     * @return
     */
    public final PenOffset getOffset() {
        return offset;
    }

    /**
     * returns the size of this PenAttributes
     * @return
     */
    public final PenSize getSize() {
        return size;
    }

    /**
     * returns the TextTag of this PenAttributes
     * @return
     */
    public final TextTag getTextTag() {
        return textTag;
    }

    /**
     * returns the underline flag
     * @return
     */
    public final boolean isUnderline() {
        return underline;
    }

    @Override
    public boolean equals(Object o) {

        boolean result = true;

        // Only another PenAttributes can be equal, so null or any other type gives false.
        if( o != null && o.getClass().equals(this.getClass())) {
            PenAttributes pa = (PenAttributes)o;

            // Fields are compared by identity, which for enum constants matches value equality. A
            // null field equals only another null.
            if( pa.size != this.size ) {
                result = false;
            }
            else if( pa.font != this.font ) {
                result = false;
            }
            else if( pa.textTag != this.textTag ) {
                result = false;
            }
            else if( pa.offset != this.offset ) {
                result = false;
            }
            else if( pa.italic != this.italic ) {
                result = false;
            }
            else if( pa.underline != this.underline ) {
                result = false;
            }
            else if( pa.edgeType != this.edgeType ) {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Every instance hashes to 0. This keeps equal objects' hashes equal, but puts all of them in
     * one bucket of a hash-based collection.
     */
    @Override
    public int hashCode() {
        // constant hash, consistent with equals
        return 0;
    }

}
