package se.elnolia.security.launcher;

/**
 * Defines a specific application file. Every
 * file has a file name and a file path, which is
 * the URL where the file can be found.
 *
 *
 */
public interface ApplicationFileInterface {

    /** Get the name of this file.
     *
     * @design Outer part defines this method.
     * @return file name
     */
    String getName();

    /**
     * Get the file path of this file.
     *
     * @return
     */
    String getFilePath();

    /**
     * The products number of this file
     * @return
     */
    String getProductNumber();

    /**
     * The products version of this file
     * @return
     */
    String getRevision();
}
