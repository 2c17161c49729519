/*
 * Runs several local torrent peers for one torrent file against a shared storage directory, and
 * lets a caller block until they finish. start may be called more than once, and its peers build
 * up in one list that waitForCompletion empties and close stops.
 */
package com.cyvivio.torrent;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class TorrentClient implements AutoCloseable {
    private File torrentFile;
    private Path storage;
    private List<Client> clients;

    public TorrentClient(File torrentFile, Path storage) {
        this.clients = new ArrayList<>();
        this.torrentFile = torrentFile;
        this.storage = storage;
    }

    public List<Client> start(int peerCount) throws IOException, NoSuchAlgorithmException{
        for (int i=0; i<peerCount;i++) {
            // Each peer loads its own SharedTorrent from the same file and storage directory, so
            // all peers share the same data files on disk.
            Client client = new Client(InetAddress.getLocalHost(), SharedTorrent.fromFile(torrentFile, storage.toFile()));
            client.setMaxDownloadRate(0.0);
            client.setMaxUploadRate(0.0);
            client.share(0);
            clients.add(client);
        }
        // Returns a copy, so the caller's list keeps its entries when waitForCompletion clears the
        // internal one.
        return new ArrayList<>(clients);
    }

    public void waitForCompletion() {
        // Blocks on the peers one after another; after the clear, close finds nothing to stop.
        clients.forEach(client -> client.waitForCompletion());
        clients.clear();
    }

    @Override
    public void close() {
        for (Client client: clients) {
            // A failure while stopping one peer is swallowed so the rest still get a stop call.
            try {
                client.stop();
            }
            catch (Exception ex) {
                //ignore
            }
        }
    }
}
