package se.elnolia.security.launcher;

/** Represent an ETE application file.
 *
 */
public class ApplicationFile implements ApplicationFileInterface {

    private String name;
    private String filePath;
    private Revision revision;
    private Revision productNumber;
    private int checkSum;

    /** Creates a new instance of ApplicationFile
     *
     * @param name The name of the file
     * @param filePath The path to the file. I.e. on the Network Element
     * @param productNumber The products number of the file
     * @param revision The version of the file
     */
    public ApplicationFile(String name, String filePath,
        String productNumber, String revision) {

        this.name = name;
        this.filePath = filePath;
        this.productNumber = new Revision(productNumber);
        this.revision = new Revision(revision);

    }

    /** Get the name of this file.
     *
     * @return file name
     */
    public String getName() {
        return name;
    }

    /** Get the file path of this file.
     *
     * @return The file path
     */
    public String getFilePath() {
        return filePath;
    }

    public String getProductNumber() {
        return productNumber.getRevisionString();
    }

    public String getRevision() {
        return revision.getRevisionString();
    }

    public void setCheckSum(int checkSum) {
        this.checkSum = checkSum;
    }

    public int getCheckSum() {
        return checkSum;
    }

    public String toString() {
        return getFilePath() + " " + getName() + " " + getProductNumber()
            + " " + getRevision();
    }

    public boolean equals(Object object) {
        if (object instanceof ApplicationFile) {
            ApplicationFileInterface o = (ApplicationFileInterface)object;
            return (getProductNumber().equals(o.getProductNumber())
                && getRevision().equals(o.getRevision()));
        }
        return false;
    }

    public int hashCode() {
        return getProductNumber().hashCode() + getRevision().hashCode();
    }
}
