/*
 * Mutable holder for a file name plus a product number and revision, all starting empty; every
 * setter raises the touched flag so isSet can tell a configured object from a fresh one.
 */
package se.elnolia.security.launcher.parser;

public class EmApplicationConfiguration implements ProductInfoCarrier {
    private String fileName = "";
    private String customApplProdNo = "";
    private String customApplRev = "";
    private boolean touched = false;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        touched = true;
    }

    public String getCustomApplProdNo() {
        return customApplProdNo;
    }

    public void setCustomApplProdNo(String customApplProdNo) {
        this.customApplProdNo = customApplProdNo;
        touched = true;
    }

    public String getCustomApplRev() {
        return customApplRev;
    }

    public void setCustomApplRev(String customApplRev) {
        this.customApplRev = customApplRev;
        touched = true;
    }

    /**
     * Stays true once any setter has run, including a call that stores an empty string.
     */
    public boolean isSet() {
        return touched;
    }
} // End of class EmApplicationConfiguration
