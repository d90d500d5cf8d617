package se.elnolia.security.launcher;

/**
 * Simple wrapper class for a revision string.
 * 
 */
public class Revision {
    
    private String revision;
    
    /**
     * @return the canonized revision string
     */
    public String getRevisionString() {
        return revision;
    }
    
    /**
     * A "/" in the revision string (PRxxx/y) is turned into an "_" to be
     * accepted as a valid filename.
     */
    public String getRevisionStringPreferred() {
        return revision.replaceAll( "/", "_" );
    }
    
    /**
     * A "/" in the revision string (PRxxx/y) is turned into a "%" to be
     * accepted as a valid filename.
     */
    public String getRevisionStringAlternative() {
        return revision.replaceAll( "/", "%" );
    }
    
    /**
     * Preferred rewriter for the file name
     * @param s filename to be translated
     * @return the file name with every "/" replaced by "_"
     */
    public static String rewritePreferred( String s ) {
        return s.replaceAll( "/", "_" );
    }
    
    /**
     * Alternative rewriter for the file name
     * @param s filename to be translated
     * @return the file name with every "/" replaced by "%"
     */
    public static String rewriteAlternative( String s ) {
        return s.replaceAll( "/", "%" );
    }
    
    /**
     * Create the class given the revision string that should become canonized:
     * it is upper-cased and all whitespace is removed.
     * 
     * @param aRevision the string that should get trimmed and prepared
     */
    public Revision( String aRevision ) {
        revision = aRevision.toUpperCase().replaceAll( "\\s", "" );
    }
    
    public boolean equals( Object obj ) { 
        if ( obj instanceof Revision ) {
            Revision o = (Revision) obj;
            return this.getRevisionString().equals( o.getRevisionString() );
        }
        return false;
    }

    public int hashCode() {
        return getRevisionString().hashCode();
    }

}
