/*
 * Hosts a ttorrent tracker on the local host's name at port 6969, and for every .torrent file in a
 * given directory announces it and starts two local clients that read the data from that file's
 * own directory. Running clients are kept per torrent, keyed by absolute path with
 * case-insensitive matching, so removeTorrent and close can stop them. start announces the files
 * before it starts the tracker, and only then creates clients; announce and generateTorrentFile
 * handle single files outside that scan.
 */
package com.cyvivio.torrent;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.common.Torrent;
import com.turn.ttorrent.tracker.TrackedTorrent;
import com.turn.ttorrent.tracker.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TorrentTracker implements AutoCloseable{
    private static final Logger logger = LoggerFactory.getLogger(TorrentTracker.class);

    private static final int TORRENT_CLIENTS = 2;

    private Path torrentFilesDirectory;
    private final Tracker tracker;
    private Map<String, List<Client>> clients;

    public TorrentTracker(Path torrentFilesDirectory) throws IOException{
        // Synchronized so several threads can update the map, but iterating its views still needs
        // the map's lock, which close takes.
        this.clients = Collections.synchronizedMap(new TreeMap<String, List<Client>> (String.CASE_INSENSITIVE_ORDER));
        this.torrentFilesDirectory=torrentFilesDirectory;
        //Create Tracker
        this.tracker = new Tracker(new InetSocketAddress(InetAddress.getLocalHost().getHostName(), 6969));
    }


    public void start(){
        File[] torrents = null;
        // With no directory or a missing one, torrents stays null: the tracker still starts but no
        // clients are created.
        if (torrentFilesDirectory!=null && torrentFilesDirectory.toFile().exists()) {
            FilenameFilter filter = (dir, name) -> name.endsWith(".torrent");

            torrents = torrentFilesDirectory.toFile().listFiles(filter);

            if (torrents != null) {
                for (File f : torrents) {
                    try {
                        tracker.announce(TrackedTorrent.load(f));
                    }
                    catch(Exception ex){
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
        }
        tracker.start();
        // Uses the same file list as the announce loop, so a file that failed to announce may
        // still get clients; failures here are logged per file.
        createTorrentFileClients(torrents);
    }

    private void createTorrentFileClients(File[] torrents) {
        if (torrents!=null) {
            for (File torrentFile : torrents) {
                try {
                    createClient(torrentFile);
                }
                catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    public void announce(File torrentFile)throws IOException, NoSuchAlgorithmException{
        tracker.announce(TrackedTorrent.load(torrentFile));
    }

    public void removeTorrent(File torrentFile) throws IOException, NoSuchAlgorithmException{
        tracker.remove(TrackedTorrent.load(torrentFile));

        // The key is built the same way as in createClient, and the map ignores letter case, so
        // paths that differ only in case match.
        List<Client> clientsForFile = clients.getOrDefault(torrentFile.getAbsolutePath(), null);
        if (clientsForFile!=null) {
            for (Client cl : clientsForFile) {
                cl.stop();
            }
            // The entry is removed only after every client has stopped; an exception from stop
            // leaves it in the map.
            clients.remove(torrentFile.getAbsolutePath());
        }
    }

    public void generateTorrentFile(File sharedFile, File torrentFile) throws IOException, URISyntaxException, InterruptedException, NoSuchAlgorithmException {
        // The announce URL is this tracker's own, so clients of the generated file contact this
        // tracker.
        Torrent torrent = Torrent.create(sharedFile, tracker.getAnnounceUrl().toURI(), "Cyvivio(c)");
        FileOutputStream fos = new FileOutputStream(torrentFile);
        torrent.save(fos);
        fos.close();
    }

    @Override
    public void close() throws Exception{
        // Holding the map's lock while iterating keeps other threads from changing it mid-loop.
        synchronized (clients) {
            for (List<Client> clientList : clients.values()) {
                for (Client cl : clientList) {
                    cl.stop();
                }
            }
            clients.clear();
        }
        tracker.stop();
    }

    public void createClient(File torrentFile) throws IOException, NoSuchAlgorithmException{

        List<Client> clientList = new ArrayList<>();
        // The list is registered before the clients are built, so a failure partway leaves the
        // clients made so far in the map for close to stop; a second call for the same path
        // replaces the earlier list.
        clients.put(torrentFile.getAbsolutePath(), clientList);
        for (int i=0; i<TORRENT_CLIENTS;i++) {
            // The data files are expected beside the .torrent file, in its parent directory.
            SharedTorrent torrent = SharedTorrent.fromFile(torrentFile, torrentFile.getParentFile());
            Client client = new Client(InetAddress.getLocalHost(), torrent);
            client.setMaxDownloadRate(Double.MAX_VALUE);
            client.setMaxUploadRate(Double.MAX_VALUE);
            client.share();
            clientList.add(client);
        }
    }

}
