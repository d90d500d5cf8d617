/*
 * Declares getter and setter pairs for a product number and a revision string, plus an isSet
 * query.
 */
package se.elnolia.security.launcher.parser;

public interface ProductInfoCarrier {
    public String getCustomApplProdNo();

    public void setCustomApplProdNo(String customApplProdNo);

    public String getCustomApplRev();

    public void setCustomApplRev(String customApplRev);

    /**
     * The interface does not say which values make this true.
     */
    public boolean isSet();

}
