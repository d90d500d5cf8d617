/*
 * Mutable holder for four strings describing a custom application: name, product number, revision
 * and init class. Each starts empty, and every setter also raises a shared touched flag that isSet
 * reports.
 */
package se.elnolia.security.launcher.parser;

public class EmApplication implements ProductInfoCarrier {
    private String customApplName = "";
    private String customApplProdNo = "";
    private String customApplRev = "";
    private String customApplInitClass = "";
    /**
     * Becomes true on the first setter call and never resets, even when the value stored is an
     * empty string.
     */
    private boolean touched = false;

    public String getCustomApplInitClass() {
        return customApplInitClass;
    }

    public void setCustomApplInitClass(String customApplInitClass) {
        this.customApplInitClass = customApplInitClass;
        touched = true;
    }

    public String getCustomApplName() {
        return customApplName;
    }

    public void setCustomApplName(String customApplName) {
        this.customApplName = customApplName;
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
     * Tells whether any setter ran, not whether any field holds text.
     */
    public boolean isSet() {
        return touched;
    }
} // End of class EmApplication
