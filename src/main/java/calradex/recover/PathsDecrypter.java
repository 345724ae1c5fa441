/*
 * Opens a PathStore read-only from raw bytes and turns its encrypted names into plain text with a
 * password-based StringEncrypter. One readAndDecrypt returns the store's tracked file versions,
 * grouped by decrypted folder and thinned to hash or folder changes. The other fills the public
 * fields versions, folderNodes and fileNodes with tree nodes for folders and files. Callers read
 * those fields after that call returns.
 */
package calradex.recover;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import calradex.cryptography.StringEncrypter;
import calradex.domain.FileTreeNode;
import calradex.storage.NFile;
import calradex.storage.NFolder;
import calradex.storage.PathStore;
import calradex.storage.TrackFile;
import calradex.storage.Version;

public class PathsDecrypter {

    public ArrayList<Version> versions;
    public ArrayList<FileTreeNode> folderNodes;
    public ArrayList<FileTreeNode> fileNodes;
    public int serverBackupId;

    public PathsDecrypter(int serverBackupId) {
        this.serverBackupId = serverBackupId;
    }

    /**
     * A non-null name is encrypted with the encrypting StringEncrypter and passed to
     * PathStore.openReadOnly as bytes; a null name passes null.
     */
    public ArrayList<TrackFile> readAndDecrypt(byte[] data, String password, int fileId, String name) throws Exception {
        byte[] nameBytes = null;
        if (name != null) {
            StringEncrypter encrypter = new StringEncrypter(password, true);
            nameBytes = encrypter.encryptToBytes(name);
        }
        PathStore ps = PathStore.openReadOnly(data, fileId, nameBytes);
        StringEncrypter decrypter = new StringEncrypter(password, false);
        return filterTrackedFilesOnEveryHashIdChange(decrypter, ps);
    }

    /*
    Sorts the tracked versions by folder name and last modified time and
    keeps a version only when its hashes or folder differ from the version
    kept just before it. A file changing back to earlier contents therefore
    still counts as a new version.
     */
    private ArrayList<TrackFile> filterTrackedFilesOnEveryHashIdChange(StringEncrypter decrypter, PathStore ps) {
        // HashMap on byte[] keys compares arrays by identity, so the cache only hits when
        // TrackFile entries share the same array object; equal bytes in distinct arrays are
        // decrypted again.
        HashMap<byte[], String> decyptedNames = new HashMap<byte[], String>();
        for (TrackFile tf : ps.fileVersions) {
            if (!decyptedNames.containsKey(tf.folderName)) {
                decyptedNames.put(tf.folderName, decrypter.decryptFromBytes(tf.folderName));
            }
            tf.folderNameStr = decyptedNames.get(tf.folderName);
        }
        // Every folderNameStr was set by the loop above, so compareTo never sees null here; the
        // sort puts each folder's versions next to each other in time order, which the filter
        // below relies on.
        ps.fileVersions.sort(new Comparator<TrackFile>() {
            @Override
            public int compare(TrackFile result1, TrackFile result2) {
                int v = result1.folderNameStr.compareTo(result2.folderNameStr);
                if (v == 0)
                    v = Long.compare(result1.lastModified, result2.lastModified);
                return v;
            }
        });

        TrackFile last = null;
        ArrayList<TrackFile> result = new ArrayList<TrackFile>();
        for (TrackFile tf : ps.fileVersions) {
            // With lastModified 1, 2, 3 and hashes X, X, Y in one folder, only the entries at 1
            // and 3 are kept.
            if (last == null || !last.hashesAreEqual(tf) || !last.folderNameStr.equals(tf.folderNameStr)) {
                result.add(tf);
                last = tf;
            }
        }
        return result;
    }

    /**
     * When version is null the store's list of versions is also kept in this.versions; otherwise
     * that field is left as it was. The store is closed at once, and afterwards only its folders,
     * files and versions lists are read.
     */
    public void readAndDecrypt(byte[] data, String password, Date version) throws Exception {
    	StringEncrypter decrypter = new StringEncrypter(password, false);
        PathStore ps = PathStore.openReadOnly(data, version);
        ps.close();
        if (version == null) {
            this.versions = ps.versions;
        }
        // File nodes look up their decrypted folder name here, so folders must be converted before
        // files.
        Map<Integer, String> folderNameById = new HashMap<Integer, String>();
        folderNodes = new ArrayList<FileTreeNode>(ps.folders.size());
        for (NFolder folder : ps.folders) {
            String name = decrypter.decryptFromBytes(folder.name);
            folderNameById.put(folder.id, name);
            Path p = Paths.get(name);
            // A root path such as "/" has no file name, so the whole path becomes the directory
            // and the name is empty; "/home/a" gives directory "/home" and name "a".
            boolean isRoot = p.getFileName() == null;

            String fileName = isRoot ? "" : p.getFileName().toString();
            String directory = isRoot ? p.toString() : p.getParent().toString();
            folderNodes.add(new FileTreeNode(folder.id, directory, fileName));
        }
        ps.folders.clear();

        fileNodes = new ArrayList<FileTreeNode>(ps.files.size());
        for (NFile file : ps.files) {
            // A folderId with no decrypted folder yields a null folder name.
            String folderName = folderNameById.get(file.folderId);
            // intern makes equal file names across nodes share one String instance.
            String fileName = decrypter.decryptFromBytes(file.name).intern();
            FileTreeNode node = new FileTreeNode(file.id, folderName, fileName, file.getHashes(), file.folderId);
            node.lastModified = file.lastModified;
            node.size = file.size;
            fileNodes.add(node);
        }
    }
}
