/*
 * Works out which files in the launcher's on-disk cache belong to an installed application, using
 * a cache laid out as cacheDir/productNumber/revision/file. getCachedFiles parses each revision's
 * configuration file for the product. It collects paths for the files listed there directly, then
 * resolves files that are only referenced by name by searching other cached configuration files
 * through searchLeafConfigFile and locateConfigFiles. getCachedConfigFiles instead collects the
 * configuration files themselves, following references transitively through
 * getAllReferredConfigFiles. Each public call builds its own PropertyManager lookup and Cache, so
 * calls share no state. Unreadable or unparsable configuration files are logged or skipped rather
 * than failing the call.
 */
package se.elnolia.security.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import se.elnolia.security.launcher.cache.Cache;
import se.elnolia.security.launcher.cache.StubbedVerifyListener;
import se.elnolia.security.launcher.download.StubbedDownloadListener;
import se.elnolia.security.launcher.parser.ConfigurationAccess;
import se.elnolia.security.launcher.parser.ConfigurationAccessFactory;
import se.elnolia.security.launcher.parser.EmApplicationFile;
import se.elnolia.security.launcher.parser.EmApplicationSee;
import se.elnolia.security.launcher.parser.ParserException;
import se.elnolia.security.launcher.parser.ParserInputEmptyException;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

public class InstalledApplications implements LauncherInstallerInterface {

    private static final EmLogger LOG = EmLogger.LAUNCHER;

    /**
     * Returned by searchLeafConfigFile. It pairs the product number found for a searched file with
     * the file-name-to-product-number map gathered from every configuration file read on the way.
     */
    class ProdNrPlusFilesDescribedOnPath {

        String prodNr;

        Hashtable<String, String> files;

        ProdNrPlusFilesDescribedOnPath(String prodNr, Hashtable<String, String> files) {
            this.prodNr = prodNr;
            this.files = files;
        }

        Hashtable<String, String> getFiles() {
            return files;
        }

        String getProdNr() {
            return prodNr;
        }
    }

    /**
     * Adds the file path and its revision directory to files, skipping any path already present.
     * The bare file name goes into fileNames only when its full path is new. For example, cacheDir
     * c, prodNr P1, revision R2 and file a.jar with separator / add c/P1/R2/a.jar and c/P1/R2.
     */
    private void insertPath(String cacheDir, String prodNr, String revision, String fileName,
                            Collection<String> files, Collection<String> fileNames) {
        String separator = System.getProperty("file.separator");
        String fileNamePath = cacheDir + separator + prodNr + separator + revision + separator + fileName;
        String fileRevisionPath = cacheDir + separator + prodNr + separator + revision;
        if (!files.contains(fileNamePath)) {
            files.add(fileNamePath);
            fileNames.add(fileName);
        }
        if (!files.contains(fileRevisionPath)) {
            files.add(fileRevisionPath);
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks and decodes it with the platform default charset.
     * On any IOException it prints the trace and returns an empty string, which callers then hand
     * to the parser as the file content.
     */
    private String contentOfFile(String fileName) {
        ByteArrayOutputStream wholeContent = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(fileName)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                wholeContent.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return wholeContent.toString();
    }

    /**
     * The method returns complete paths to all downloaded jars for a given product number
     * 
     * @param productNumber Product number of the application
     */

    public String[] getCachedFiles(String productNumber) {
        PropertyManager pm = PropertyManager.getInstance(this.getClass().getClassLoader());
        Cache cache = new Cache(new StubbedDownloadListener(), new StubbedVerifyListener(), pm);

        String cacheDir = pm.getString("se.elnolia.security.launcher.cachedirname", true);
        String separator = System.getProperty("file.separator");

        File theRoot = new File(cacheDir + separator + productNumber);
        // list() returns null when the product directory does not exist or is not a directory, and
        // the method then returns an empty array.
        String[] configFileRevisions = theRoot.list();

        if (configFileRevisions == null) {
            return new String[0];
        }

        // Caches referenced file names against the product number found for them, so each name is
        // searched for at most once across all references in the second pass.
        Hashtable<String, String> filesDescribedInAllParsedConfigFiles = new Hashtable<String, String>();

        // files keeps insertion order for the returned array. fileNames records the file names
        // already resolved, so the second pass can skip them.
        Collection<String> files = new Vector<String>();
        Collection<String> fileNames = new HashSet<String>();

        // First pass: files that a configuration file describes directly, together with their
        // product numbers.
        for (String configFileRevision : configFileRevisions) {
            LOG.fine("Found revision: " + configFileRevision);
            String fileName = cache.getConfigurationFileName(productNumber, configFileRevision);

            if (fileName != null) {
                ConfigurationAccess confAccess = ConfigurationAccessFactory.getConfigurationAccess();
                try {
                    confAccess.setFileContent(contentOfFile(fileName));
                } catch (ParserInputEmptyException e) {
                    LOG.warning("The configuration file " + fileName + " is empty");
                }

                Collection<EmApplicationFile> filesComplete = null;
                try {
                    filesComplete = confAccess.getEmApplicationFile();
                } catch (ParserException pe) {
                    LOG.warning("The files of the configuration file " + fileName + " could not be read", pe);
                }
                if (filesComplete != null) {
                    for (EmApplicationFile emApplicationFile : filesComplete) {
                        String prodNr = emApplicationFile.getFileProdNo();
                        if (prodNr == null) {
                            System.out.println("prod nr is null!!!");
                            continue;
                        }
                        // Trims the product number and removes every remaining space, so " AB 12 "
                        // becomes "AB12" and matches the cache directory name.
                        prodNr = prodNr.trim().replaceAll(" ", "");
                        File prodDir = new File(cacheDir + separator + prodNr);
                        String[] jarFileRevisions = prodDir.list();
                        // The file path is added under every revision directory of that product,
                        // whether or not that revision actually holds the file.
                        if (jarFileRevisions != null) {
                            for (int j = 0; j < jarFileRevisions.length; j++)
                                insertPath(cacheDir, prodNr, jarFileRevisions[j], emApplicationFile.getFileName(),
                                        files, fileNames);
                        }
                        // Also adds the product directory itself.
                        String jarFileProdNrPath = cacheDir + separator + prodNr;
                        if (!files.contains(jarFileProdNrPath)) {
                            files.add(jarFileProdNrPath);
                        }
                    }

                }

            }
        }

        // Second pass, run after fileNames holds every directly described file, so references to
        // files that are already resolved are skipped. Each configuration file is parsed again
        // here, and parse problems are ignored silently because the first pass already logged
        // them.
        for (String configFileRevision : configFileRevisions) {
            LOG.fine("Found revision: " + configFileRevision);
            String fileName = cache.getConfigurationFileName(productNumber, configFileRevision);
            if (fileName != null) {
                ConfigurationAccess confAccess = ConfigurationAccessFactory.getConfigurationAccess();
                try {
                    confAccess.setFileContent(contentOfFile(fileName));
                } catch (ParserInputEmptyException e) {
                }

                Collection<EmApplicationSee> filesReference = null;
                try {
                    filesReference = confAccess.getEmApplicationSee();
                } catch (ParserException pe) {
                }

                if (filesReference != null) {
                    for (EmApplicationSee emApplicationSee : filesReference) {
                        if (!fileNames.contains(emApplicationSee.getRefName())) {
                            String prodNr = filesDescribedInAllParsedConfigFiles.get(emApplicationSee.getRefName());
                            if (prodNr == null) {
                                // On a cache miss, searches from the referenced configuration file
                                // for an entry with the referenced name.
                                ProdNrPlusFilesDescribedOnPath theInfo = searchLeafConfigFile(
                                        emApplicationSee.getFileName(), emApplicationSee.getRefName(), cacheDir,
                                        filesDescribedInAllParsedConfigFiles);
                                if (theInfo != null) {
                                    // Merges every name-to-product-number pair seen during the
                                    // search into the cache, not only the one being looked up.
                                    filesDescribedInAllParsedConfigFiles.putAll(theInfo.getFiles());
                                    prodNr = theInfo.getProdNr();
                                }
                            }
                            if (prodNr != null) {
                                prodNr = prodNr.trim().replaceAll(" ", "");
                                File prodDir = new File(cacheDir + separator + prodNr);
                                String[] jarFileRevisions = prodDir.list();
                                if (jarFileRevisions != null) {
                                    for (int j = 0; j < jarFileRevisions.length; j++)
                                        insertPath(cacheDir, prodNr, jarFileRevisions[j], emApplicationSee.getRefName(),
                                                files, fileNames);
                                }
                                String jarFileProdNrPath = cacheDir + separator + prodNr;
                                if (!files.contains(jarFileProdNrPath)) {
                                    files.add(jarFileProdNrPath);
                                }
                            }
                        }
                    }

                }

            }
        }
        // Returns paths in insertion order: files and revision directories interleaved with
        // product directories.
        return files.toArray(new String[0]);

    }

    /**
     * The method returns complete paths to all cached configuration files, including the ones they
     * refer to, and their directories for a given product number
     * 
     * @param productNumber Product number of the application
     */
    public String[] getCachedConfigFiles(String productNumber) {
        PropertyManager pm = PropertyManager.getInstance(this.getClass().getClassLoader());
        Cache cache = new Cache(new StubbedDownloadListener(), new StubbedVerifyListener(), pm);
        String cacheDir = pm.getString("se.elnolia.security.launcher.cachedirname", true);
        String separator = System.getProperty("file.separator");
        String prodNrDirName = cacheDir + separator + productNumber;
        File theRoot = new File(prodNrDirName);
        Vector<String> files = new Vector<String>();
        String[] configFileRevisions = theRoot.list();
        // Each revision that has a configuration file contributes that file, its revision
        // directory and everything it refers to. The product directory is added once after the
        // loop, and only when the listing succeeded.
        if (configFileRevisions != null) {

            for (int i = 0; i < configFileRevisions.length; i++) {
                LOG.fine("Found revision: " + configFileRevisions[i]);
                String fileName = cache.getConfigurationFileName(productNumber, configFileRevisions[i]);
                if (fileName != null) {
                    File file = new File(fileName);
                    files.add(fileName);
                    files.add(file.getParentFile().getAbsolutePath());
                    getAllReferredConfigFiles(fileName, files, cacheDir);
                }
            }
            files.add(prodNrDirName);
        }
        return files.toArray(new String[0]);
    }

    /**
     * Appends to paths, depth-first, every configuration file that configFileName refers to, with
     * their revision directories, and recurses into each one.
     */
    private void getAllReferredConfigFiles(String configFileName, Vector<String> paths, String cacheDir) {
        ConfigurationAccess confAccess = ConfigurationAccessFactory.getConfigurationAccess();
        try {
            confAccess.setFileContent(contentOfFile(configFileName));
        } catch (ParserInputEmptyException e) {
        }

        Collection<EmApplicationSee> filesReferenced = null;
        try {
            filesReferenced = confAccess.getEmApplicationSee();
        } catch (ParserException pe) {
        }

        if (filesReferenced != null) {
            for (EmApplicationSee emApplicationSee : filesReferenced) {
                String referredFileName = emApplicationSee.getFileName();
                String[] configFilePaths = locateConfigFiles(referredFileName, cacheDir);
                // A reference is followed only when its first located copy is not yet in paths.
                // This check is what stops the recursion from revisiting configuration files it
                // has already collected.
                if (configFilePaths.length != 0 && !paths.contains(configFilePaths[0])) {
                    File file = new File(configFilePaths[0]);
                    // The product directory is the grandparent of the located file, that is
                    // revision then product. It is added after all revisions have been handled.
                    String configFileProdNrDir = file.getParentFile().getParentFile().getAbsolutePath();
                    for (int i = 0; i < configFilePaths.length; i++) {
                        file = new File(configFilePaths[i]);
                        paths.add(configFilePaths[i]);
                        paths.add(file.getParentFile().getAbsolutePath());
                        getAllReferredConfigFiles(configFilePaths[i], paths, cacheDir);
                    }
                    paths.add(configFileProdNrDir);
                }
            }
        }
    }

    /**
     * Looks for jarName as a file entry in the configuration file name, checking every revision
     * copy of it. If none of them lists it, it follows a reference named jarName into another
     * configuration file and repeats the search there. It returns null when neither step succeeds.
     */
    private ProdNrPlusFilesDescribedOnPath searchLeafConfigFile(String name, String jarName, String cacheDir,
            Hashtable<String, String> filesDescribedInConfigFiles) {
        String[] configFilePaths = locateConfigFiles(name, cacheDir);
        String productNrToReturn = "";
        Hashtable<String, String> filesInTheseConfigFiles = new Hashtable<String, String>();
        Iterator<EmApplicationFile> iter;
        boolean found = false;
        // Stops at the first revision copy that lists jarName. The map still collects every entry
        // from all copies read up to that point.
        for (String configFilePath : configFilePaths) {
            ConfigurationAccess confAccess = ConfigurationAccessFactory.getConfigurationAccess();
            try {
                confAccess.setFileContent(contentOfFile(configFilePath));
            } catch (ParserInputEmptyException pe) {
            }
            Collection<EmApplicationFile> filesComplete = null;
            try {
                filesComplete = confAccess.getEmApplicationFile();
            } catch (ParserException pe) {
            }
            if (filesComplete != null) {
                iter = filesComplete.iterator();
                found = false;
                while (iter.hasNext()) {
                    EmApplicationFile emApplicationFile = iter.next();
                    if (emApplicationFile.getFileName().equals(jarName)) {
                        found = true;
                        productNrToReturn = emApplicationFile.getFileProdNo();
                    }
                    filesInTheseConfigFiles.put(emApplicationFile.getFileName(), emApplicationFile.getFileProdNo());
                }
                // Merges the caller's map after the local entries, so on a duplicate name the
                // caller's product number wins.
                filesInTheseConfigFiles.putAll(filesDescribedInConfigFiles);
            }
            if (found)
                break;
        }
        if (found)
            return new ProdNrPlusFilesDescribedOnPath(productNrToReturn, filesInTheseConfigFiles);
        for (String configFilePath : configFilePaths) {
            ConfigurationAccess confAccess = ConfigurationAccessFactory.getConfigurationAccess();
            try {
                confAccess.setFileContent(contentOfFile(configFilePath));
            } catch (ParserInputEmptyException pe) {
            }
            Collection<EmApplicationSee> filesReferenced = null;
            try {
                filesReferenced = confAccess.getEmApplicationSee();
            } catch (ParserException pe) {
            }
            if (filesReferenced != null) {
                Iterator<EmApplicationSee> iter1 = filesReferenced.iterator();
                found = false;
                while (iter1.hasNext()) {
                    EmApplicationSee emApplicationSee = iter1.next();
                    // Only the first matching reference across the revision copies is followed.
                    // The accumulated map is passed down so the final result carries entries from
                    // the whole search path.
                    if (emApplicationSee.getRefName().equals(jarName))
                        return searchLeafConfigFile(emApplicationSee.getFileName(), jarName, cacheDir,
                                filesInTheseConfigFiles);
                }
            }
        }
        return null;
    }

    /**
     * Walks startPoint depth-first and returns as soon as some branch yields a non-empty result.
     * Because File.list() order is unspecified, which match is found first depends on the file
     * system. A directory with no match, or a non-matching file, yields an empty array.
     */
    private String[] locateConfigFiles(String name, String startPoint) {
        File file = new File(startPoint);
        String[] files = file.list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String path = startPoint + System.getProperty("file.separator") + files[i];
                String[] filePath = locateConfigFiles(name, path);
                if (filePath.length != 0)
                    return filePath;
            }
            return new String[0];
        }
        // A file entry whose name matches is taken to sit at product/revision/name. The result
        // holds that name under every entry of the product directory, whether or not the file
        // exists there. For example, a match at c/P1/R1/app.xml with revisions R1 and R2 gives
        // c/P1/R1/app.xml and c/P1/R2/app.xml.
        if (file.getName().equals(name)) {
            String separator = System.getProperty("file.separator");
            File prodNrDirectory = file.getParentFile().getParentFile();
            String[] xmlFileRevisions = prodNrDirectory.list();
            if (xmlFileRevisions != null) {
                String[] filePath = new String[xmlFileRevisions.length];
                for (int i = 0; i < xmlFileRevisions.length; i++) {
                    filePath[i] = prodNrDirectory.getAbsolutePath();
                    // Adds a separator only when the absolute path lacks one, which is the case
                    // for every path except a file-system root.
                    if (!filePath[i].endsWith(separator)) {
                        filePath[i] += separator;
                    }
                    filePath[i] += xmlFileRevisions[i] + separator + name;
                }
                return filePath;
            }
            return new String[0];
        }
        return new String[0];
    }

}
