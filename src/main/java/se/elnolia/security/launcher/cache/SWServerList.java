package se.elnolia.security.launcher.cache;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

/**
 * 
 * This class handles the information of what servers to be used when fetching software. It has a cache that is updated when a new NE is used.
 *
 *
 */
public class SWServerList {
    private static final EmLogger LOG = EmLogger.LAUNCHER;
    private PropertyManager pm;
    
    /**
     * Keyed by host only, so URLs that differ only in port or protocol share one list.
     */
    private Map<String, ArrayList<String>> neToServerList = new HashMap<String, ArrayList<String>>();
    private List<String> quarantinedServers = new ArrayList<String>();
    
    /**
     * 
     * @param pm property manager
     */
    public SWServerList(PropertyManager pm) {
        this.pm = pm;
    }

    /**
     * Fetched at most once per host and cached even when empty; a failed fetch is not cached, so a
     * later call tries again.
     */
    void readSWServerList(URL ne) throws CacheException {
        if (neToServerList.containsKey(ne.getHost())) {
            // already found list
            LOG.fine("SW_server.cfg already fetched for " + ne.getHost());
            return;
        }

        URL swServerListUrl = null;
        try {
            String swServerListPath = pm.getString("se.elnolia.security.launcher.swserver_address_url", true);
            // Allow ports other than default for same protocol
            swServerListUrl = new URL(ne.getProtocol(), ne.getHost(), ne.getPort(), swServerListPath);
        } catch (MalformedURLException e) {
            throw new CacheException("Could not construct URL for swserver_address.cfg");
        }

        String serverStringDelimiter = ",";
        StringBuffer sb = new StringBuffer();
        
        InputStream is;
        try {
            is = EmasUtilities.getInstance().getInputStreamByUrl(swServerListUrl);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                String line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    // Lines are joined with commas and then split on commas, so one line may hold
                    // several servers. Example: lines "a,b" and "" give "a,b,," and the list [a,
                    // b].
                    sb.append(serverStringDelimiter);
                    line = br.readLine();
                }
            } finally {
                br.close();
            }
            is.close();
        } catch (FileNotFoundException e) {
            LOG.fine("Did not find software server configuration on node: " + ne.getHost());
            throw new CacheException("No SW server configuration found.");
        } catch (IOException e) {
            LOG.fine("Did not find software server configuration on node: " + ne.getHost());
            throw new CacheException("No SW server configuration found.");
        }
        
        String servers = sb.toString();
        String[] serverlist = servers.split(serverStringDelimiter);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < serverlist.length; i++) {
            if (serverlist[i].length() > 0)
                list.add(serverlist[i]);
        }
        neToServerList.put(ne.getHost(), list);
        if(list.isEmpty())
            LOG.fine("No software servers were specified in configuration on node: " + ne.getHost());
        // Servers quarantined before this host was read are removed from its new list as well.
        cleanQuarantinedSWServers();
    }
    
    String[] getSWServerList(URL ne) {
        List<String> list = neToServerList.get(ne.getHost());
        if (list != null) {
            // Returns a new array; for a host never read it is empty.
            return list.toArray(new String[0]);
        } else {
            return new String[]{};
        }
    }
    
    void quarantineSWServer(String server) {
        LOG.fine("Put " + server + " into quarantine.");
        // Quarantine is never lifted and removes the server from every host's list, including
        // lists read later.
        quarantinedServers.add(server);
        cleanQuarantinedSWServers();
    }
    
    private void cleanQuarantinedSWServers() {
        for ( ArrayList<String> list : neToServerList.values()) {
            if (list.removeAll(quarantinedServers)) {
                LOG.fine("Removed server from NEToServerList");
            }
        }
    }
}
