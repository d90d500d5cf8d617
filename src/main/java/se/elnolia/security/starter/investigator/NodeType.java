package se.elnolia.security.starter.investigator;

/**
 * All known types of Nodes
 * 
 * Add new node types according to the following template. The Node Type shall describe the known node types. Node type denoted
 * UNKNOWN shall be used when the node cannot be identified by the other node types. DISPLAY_NAME shall be the name of the node
 * displayed for the user. FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE shall be a file on the file system that is only existing on this
 * specific type of node.
 * 
 * Example:
 * 
 * XXX( "DISPLAY_NAME", "/path/onNode/file", "se/elnolia/security/starter/investigator/myEmApplications.xml"),
 * 
 * Note! If no emapplication file is available under that path in "this launcher JAR", use "" and add default content to the
 * "UNKNOWN" node type. Note!
 * 
 * Make sure you understand the requirements document and also make sure that you align your solution with guidelines from the
 * network EMs. Otherwise, you will break other nodes functionality.
 */
public enum NodeType {

    RXI("RXI", "/cello/xem/xem.xml", "se/elnolia/security/starter/investigator/rxiEmApplications.xml"),
    RNC("RNC", "/em/rnc_em_cfig.xml", "se/elnolia/security/starter/investigator/rncEmApplications.xml"),
    RBS_G1("RBS", "/em/rbsemconfig.xml", "se/elnolia/security/starter/investigator/wcdmaRbsEmApplications.xml"),
    RBS_G2("RBS", "/em/clitool_config.xml", ""),
    MMGW("M-MGw", "/mmgw/nm_config.xml", ""),
    CPP("CPP", "/cello/emas/nexcfg.xml", "se/elnolia/security/starter/investigator/cppEmApplications.xml"),
    UNKNOWN("", "", "");

    public final String DISPLAY_NAME;

    /**
     * FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE shall be an unique file on the file system that is only existing on this specific type
     * of node. This file must be located less than one level down inside the root name space. It must have a suffix such that the
     * request of the file will go through an extension supporting secure mobile download ie. A HTTP GET of the file will receive
     * and un-encrypted response from the actual RNC file system if FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE ends with ".xml" but not
     * if it ends with any other suffix, like ".cfg" As it makes no sense to encrypt a file that is not there we need to be
     * thoughtful here. Secure Mobile download is usually implemented using AIs if it is a Node running AP1.0, or a node running
     * something else but with AIs.
     */
    protected final String FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE;

    /**
     * Path to a emapplications.xml file to be used as default. This file will be used if no file can be downloaded from the
     * node. An empty path means that no default file is available.
     */
    protected final String DEFAULT_EMAPPLICATIONS_XML_FILE;

    private NodeType(final String DISPLAY_NAME, final String FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE,
            final String DEFAULT_EMAPPLICATIONS_XML_FILE) {
        this.DISPLAY_NAME = DISPLAY_NAME;
        this.FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE = FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE;
        this.DEFAULT_EMAPPLICATIONS_XML_FILE = DEFAULT_EMAPPLICATIONS_XML_FILE;
    }
}
