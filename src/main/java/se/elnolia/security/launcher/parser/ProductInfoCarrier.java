package se.elnolia.security.launcher.parser;

public interface ProductInfoCarrier {
    public String getCustomApplProdNo();

    public void setCustomApplProdNo(String customAppProdName);

    public String getCustomApplRev();

    public void setCustomApplRev(String customAppRev);

    public boolean isSet();

}
