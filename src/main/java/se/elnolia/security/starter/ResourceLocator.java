package se.elnolia.security.starter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.starter.investigator.EmApplicationInfo;
import se.elnolia.security.starter.investigator.EmApplicationInfoFactory;
import se.elnolia.security.starter.investigator.NodeTypeInvestigator;
import se.elnolia.security.starter.investigator.resource.ResourceInfo;
import se.elnolia.security.starter.investigator.resource.ResourceInfoFactory;
import se.elnolia.security.utils.EmLogger;

/**
 * Helps to find resources from the node and cache them locally.
 * 
 */
public class ResourceLocator
{
    private static final EmLogger LOG = EmLogger.STARTER;
    private NodeTypeInvestigator nodeTypeInvestigator = new NodeTypeInvestigator();
    private transient PropertyManager pm;
    /**
     * Both lists are replaced as a whole by the setters or updateCurrentInfos. Readers check them
     * for null before use.
     */
    private volatile ArrayList<EmApplicationInfo> currentEmAppInfos;
    private ArrayList<ResourceInfo> currentResourceInfos;

    public ResourceLocator()
    {
        nodeTypeInvestigator.init();
        pm = PropertyManager.getInstance(getClass().getClassLoader());

    }

    /**
     * Gets the icon file contents.
     * 
     * @param emApp
     *            EmApplicationInfo emApp object to use to construct the wanted icon file path
     * @return icon file as byte array.
     */
    public byte[] getIconBytesForEmApplicationInfo(EmApplicationInfo emApp, ArrayList<ResourceInfo> resourceInfos, URL hostUrl)
    {
        LOG.finer("getIconBytesForEmApplicationInfo, hostUrl: " + hostUrl + " Thread: " + Thread.currentThread().getName());
        byte[] iconAsBytes = new byte[0];

        String jarFilePath = getIconJarFilePath(emApp, resourceInfos, hostUrl);
        // An empty path means no jar was found; the empty array is returned then.
        if (jarFilePath.length() > 0)
        {
            iconAsBytes = nodeTypeInvestigator.getFileInJarAsByteArray(emApp.getIconResourcePath() + "/" + emApp.getIconResourceName(),
                    jarFilePath);
        }
        return iconAsBytes;
    }

    /**
     * Returns the jar file path where icon file exists (maybe exists).
     * 
     * @param emApp
     *            EmApplicationInfo emApp object to use to construct the wanted icon file path
     * @return icon file path as String.
     */
    public String getIconJarFilePath(EmApplicationInfo emApp, ArrayList<ResourceInfo> resourceInfos, URL hostUrl)
    {
        LOG.finer("getIconJarFilePath, hostUrl: " + hostUrl + " Thread: " + Thread.currentThread().getName());
        String jarFilePath = "";
        // The reference is compared ignoring case, so "Launcher.JAR" also selects the launcher's
        // own jar.
        if (emApp.getIconResourceRefSee().equalsIgnoreCase("launcher.jar"))
        {
            // the icon is inside the launcher jar itself, no cache lookup is needed
            jarFilePath = nodeTypeInvestigator.getJarFilePathForThisLauncherJar();
        }
        else
        {
            jarFilePath = getIconJarFilePathInCache(emApp, resourceInfos, hostUrl);
        }
        return jarFilePath;
    }

    /**
     * Returns the jar file path in the cache where icon file exists (maybe exists).
     * 
     * @param emApp
     *            EmApplicationInfo emApp object to use to construct the wanted icon file path
     * @return icon file path as String.
     */
    private String getIconJarFilePathInCache(EmApplicationInfo emApp, ArrayList<ResourceInfo> resourceInfos, URL hostUrl)
    {
        LOG.finer("getIconJarFilePathInCache, hostUrl: " + hostUrl + " Thread: " + Thread.currentThread().getName());
        String iconRefSee = emApp.getIconResourceRefSee();
        String dirPath = "";
        String cxc = "";
        String rev = "";
        String jarFilePath = "";
        // The match ignores case and the loop does not stop at a hit, so the last matching
        // resource decides the directory, number and revision.
        for (ResourceInfo iconResource : resourceInfos)
        {
            if (iconResource.getResourceFileName().equalsIgnoreCase(iconRefSee))
            {
                dirPath = iconResource.getDirectoryPath();
                cxc = iconResource.getProductNumber();
                rev = iconResource.getProductRevision();
            }
        }
        // without product number and revision the resource cannot be found in the cache
        if (cxc.length() > 0 && rev.length() > 0)
        {
            URL url;
            try
            {
                String host = hostUrl.toExternalForm();
                if (host.endsWith("/") && dirPath.startsWith("/"))
                {
                    host = host.substring(0, host.length() - 1);
                }
                url = new URL(host + dirPath + "/" + iconRefSee);
                jarFilePath = nodeTypeInvestigator.getFile(url, iconRefSee, cxc, rev, pm);
            } catch (Exception e)
            {
                LOG.finer("getIconJarFilePathInCache did not find jar file path in cache to a resource file containing an icon.");
            }

        }
        return jarFilePath;
    }

    /**
     * Gets current selected icon path or the default icon if the selected has not been update or
     * has not yet been handled.
     * 
     * The function uses internal variables: - currentEmAppInfos - currentResourceInfos
     * 
     * @return String path to icon file cached locally, or defaultPath if none could be resolved
     */
    public String getSelectedEmApplicationIconFilePath(String defaultPath, URL hostUrl)
    {
        LOG.finer("getSelectedEmApplicationIconFilePath defaultPath: " + defaultPath + " hostUrl:" + hostUrl + " Thread: "
                + Thread.currentThread().getName());
        String theIconPath = defaultPath;
        // Falls back to the default application when none is selected.
        EmApplicationInfo app = getSelectedEmApplication(true);
        if (currentEmAppInfos != null && currentResourceInfos != null && app != null)
        {
            // Get icon from resourcefile.
            byte[] iconbytes = getIconBytesForEmApplicationInfo(app, currentResourceInfos, hostUrl);
            String jarfilePath = getIconJarFilePath(app, currentResourceInfos, hostUrl);
            // Uses the position of the resource jar name in its cached path to cut off the
            // directory. For example, "/cache/x/res.jar" with "res.jar" gives "/cache/x/". Only
            // the first occurrence of the name is used.
            int jfilenamePlace = jarfilePath.indexOf(app.getIconResourceRefSee());
            LOG.finer("getSelectedEmApplicationIconFilePath jarfilePath : " + jarfilePath);
            LOG.finer("getSelectedEmApplicationIconFilePath jfilenamePlace : " + jfilenamePlace);
            // An empty resource name would match at index 0, and an empty icon name would target
            // the directory itself, so both are rejected.
            if (jfilenamePlace != -1 && !"".equals(app.getIconResourceRefSee()) && !"".equals(app.getIconResourceName()))

            {
                String dir = jarfilePath.substring(0, jfilenamePlace);

                File iconFile = new File(dir + File.separator + app.getIconResourceName());

                // The icon name comes from the application info and may contain ".." or
                // separators, so the target must be confirmed to stay inside the cache directory
                // before it is checked or written.
                if (!isInsideDirectory(iconFile, new File(dir + File.separator)))
                {
                    LOG.finer("getSelectedEmApplicationIconFilePath, icon file name does not resolve to a file inside: " + dir);
                }
                else if (iconFile.exists())
                {
                    theIconPath = iconFile.getAbsolutePath();
                    LOG.finer("Icon file exists already: " + theIconPath);
                }
                else
                {
                    // write bytes to file
                    try
                    {
                        // Reached only when the file is not cached yet, so an existing icon is
                        // never rewritten. The path is returned only if the write completes.
                        FileOutputStream outStream = new FileOutputStream(iconFile);
                        try
                        {
                            outStream.write(iconbytes);
                            outStream.flush();
                        } finally
                        {
                            outStream.close();
                        }
                        theIconPath = iconFile.getAbsolutePath();

                        // Makes the icon readable for all users on non-Windows systems. The
                        // command is started without waiting for it, and a failure is only logged.
                        if (!EmasUtilities.runningOnWindows())
                        {
                            Runtime rt = Runtime.getRuntime();
                            rt.exec(new String[] { "chmod", "a+r", iconFile.toString() });
                        }
                    } catch (Exception e)
                    {
                        LOG.finer("getSelectedEmApplicationIconFilePath, something got wrong when writing or chmodding icon file: "
                            + e.getMessage());
                    }
                }
            }
        }
        return theIconPath;
    }

    /**
     * Gets default or selected config file path.
     * 
     * @param defaultPath
     *            - to use if no selected could be found
     * @param includeDefaultApp
     *            - if the default application should be considered when no selected app exists
     * @return the application config file path stored in emapps info
     */
    public String getSelectedEmApplicationConfigFilePath(String defaultPath, boolean includeDefaultApp)
    {
        LOG.finer("getSelectedEmApplicationConfigFilePath, default: " + defaultPath);
        String theAppPath = defaultPath;
        EmApplicationInfo app = getSelectedEmApplication(includeDefaultApp);
        if (app != null)
        {
            theAppPath = app.getConfigFileName();
            LOG.finer("getSelectedEmApplicationConfigFilePath, found: " + theAppPath);
        }
        return theAppPath;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * A trailing separator is forced onto the base so that "/cache/ab" is not counted as inside
     * "/cache/a". If either path cannot be resolved the file is treated as outside.
     */
    private static boolean isInsideDirectory(File file, File baseDir)
    {
        try
        {
            String base = baseDir.getCanonicalPath();
            if (!base.endsWith(File.separator))
            {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e)
        {
            return false;
        }
    }

    private EmApplicationInfo getSelectedEmApplication(boolean includeDefaultApp)
    {
        // A selected application always wins over a default one. In both passes the first match in
        // list order is returned.
        if (currentEmAppInfos != null)
        {
            LOG.finer("getSelectedEmApplication, currentEmAppInfos size = " + currentEmAppInfos.size());
            for (int i = 0; i < currentEmAppInfos.size(); i++)
            {
                if (currentEmAppInfos.get(i).isSelected())
                {
                    return currentEmAppInfos.get(i);
                }
            }
            if (includeDefaultApp)
            {

                for (int i = 0; i < currentEmAppInfos.size(); i++)
                {
                    if (currentEmAppInfos.get(i).isDefault())
                    {
                        return currentEmAppInfos.get(i);
                    }
                }
            }

        }
        return null;

    }

    public ArrayList<ResourceInfo> getCurrentResourceInfos()
    {
        return currentResourceInfos;
    }

    public void setCurrentResourceInfos(ArrayList<ResourceInfo> currentResourceInfos)
    {
        this.currentResourceInfos = currentResourceInfos;
    }

    public ArrayList<EmApplicationInfo> getCurrentEmAppInfos()
    {
        return currentEmAppInfos;
    }

    public void setCurrentEmAppInfos(ArrayList<EmApplicationInfo> currentEmAppInfos)
    {
        this.currentEmAppInfos = currentEmAppInfos;
    }

    /**
     * Updates current info from the node's emapplications.xml.
     * 
     * @param hostAddress
     *            url to get em apps from.
     * @throws Exception
     *             Exception
     */
    public void updateCurrentInfos(URL hostAddress) throws Exception
    {
        String fileContents = nodeTypeInvestigator.getEmApplicationsFileContentsFromNode(hostAddress, "/em/emapplications.xml");
        // Empty contents leave the previous infos in place. Otherwise both lists are rebuilt from
        // the same file, which keeps them consistent with each other.
        if (!"".equals(fileContents))
        {
            LOG.finest("emapplications.xml file contents:\n" + fileContents);
            currentEmAppInfos = EmApplicationInfoFactory.constructEmAppInfos(fileContents);
            currentResourceInfos = ResourceInfoFactory.constructResourceInfos(fileContents);

        }

    }
}
