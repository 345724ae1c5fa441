/*
 * Indexes the backup's configured folders on a background thread, walking each with
 * Files.walkFileTree with links followed. Every accepted folder and file is recorded in a
 * BackupSnapshot with its size and modification time. The visitor callbacks keep a stack of
 * FolderInfo entries so each file lands in the folder being visited. Folders are screened by the
 * filter and, when enabled, by hidden status, and files the same way. An error is kept as a
 * message and rethrown by waitToFinishAndThrowExceptionOnError after the join, and requestStop
 * makes the next callback end the walk.
 */
package calradex.backupengine;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.EnumSet;
import java.util.Stack;

import calradex.Common;
import calradex.Log;
import calradex.domain.BackupSetting;
import calradex.domain.BackupSnapshot;
import calradex.domain.FolderInfo;

/*
 * A thread for collecting all files and folders with length and lastModified.
 * The actual gathering is done by the Java libraries.
 * Updates the BackupSetting instance with the total number of files and their size.
 */
public class FileSnapshotThread extends Thread implements FileVisitor<Path> {
    /**
     * Entries are pushed in preVisitDirectory and popped in postVisitDirectory. Skipped subtrees
     * are never pushed, and walkFileTree does not call postVisitDirectory for them, so the stack
     * stays balanced.
     */
    Stack<FolderInfo> foldersStack = new Stack<>();
    volatile boolean running = true;
    private BackupSnapshot snapshot = new BackupSnapshot();
    private BackupSetting backup;
    private String error;
    private boolean excludeHiddenFiles;
    private FilterEngine filter;
    
    public FileSnapshotThread(BackupSetting backup) {
        setName("BackupSnapshotThread");
        this.backup = backup;
    }

    public void requestStop() {
        // The cleared flag makes the next visitor callback return TERMINATE.
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        filter = new FilterEngine(backup.filterFile);
        excludeHiddenFiles = backup.excludeHiddenFiles;
        // isIndexing is cleared in the finally block on every exit, including errors.
        backup.isIndexing = true;
        
        // Get total number of files async so the user knows how much to backup
        try {
            Log.write("Creating backup snapshot");
            GetTotalState();
            Log.write("Backup snapshot done " + snapshot);
            backup.filesIndexing = 0;      // Clear properties set for the user
            backup.sizeInBytesIndexing = 0;
            // After a stop, the partial totals are not copied into the settings.
            if (running) {
                backup.files = snapshot.totalFiles;
                backup.totalSizeInBytes = snapshot.totalSizeInBytes;
            }
        } catch (Exception ex) {
            Log.write("Backup snapshot error ", ex);
            // Some exceptions have no message, so toString keeps the error non-null. A non-null
            // error is what makes the waiting caller throw.
            error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            return;
        } finally {
            Log.write("FileSnapshotThread ended");
            backup.isIndexing = false;
        }
    }

    // Wait for thread to end and return the snapshot obtained
    public BackupSnapshot waitToFinishAndThrowExceptionOnError() throws Exception
    {
        // join blocks until run returns, so error and snapshot are final when read here.
        join();
        if(error != null)
            throw new Exception(error);
        return snapshot;
    }
    
    // Uses Java to get the tree info
    private void GetTotalState() throws Exception {
        for (String path : backup.getPaths()) {
            Log.write("Indexing folder: " + path);
            File folder = new File(path);
            // Paths that are not existing directories are skipped without an error.
            if(folder.isDirectory())
                Files.walkFileTree(Paths.get(path), 
                        EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, this);
        }
    }
    
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        if (!running)
            return FileVisitResult.TERMINATE;  // stop requested
        String path = dir.toString();

        if (!filter.validateFolder(path))
            return FileVisitResult.SKIP_SUBTREE;
        
        if(excludeHiddenFiles)
        {
             if(Common.isWindows)
             {
                 // Root folder is never skipped like "C:\\"
                boolean isRoot = path.endsWith(":\\");
                // Example: a drive root like C:\ ends with ":\" and is kept, while C:\Users is
                // checked through both Files.isHidden and the DOS hidden attribute.
                if (!isRoot) {
                    if (Files.isHidden(dir) || Files.readAttributes(dir, DosFileAttributes.class).isHidden())
                        return FileVisitResult.SKIP_SUBTREE;
                }
             }
             else
             {
                 if (Files.isHidden(dir))
                     return FileVisitResult.SKIP_SUBTREE;
             }
        }

        FolderInfo folder = snapshot.addFolder(path);
        foldersStack.push(folder);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (!running)
            return FileVisitResult.TERMINATE;
        // The stack top is the directory being walked, because files are reported only inside a
        // directory already entered through preVisitDirectory.
        FolderInfo folder = foldersStack.peek();
        
        if(excludeHiddenFiles)
            if(Files.isHidden(file))
                return FileVisitResult.CONTINUE;  // ignore file (go to next)

        String filePath = file.toString();
        // Files rejected by the filter are dropped silently. Accepted ones are added with the size
        // and last-modified milliseconds taken from the walk's attributes.
        if(filter.validate(filePath))
            snapshot.addFile(folder, file.getFileName().toString(), attrs.size(), attrs.lastModifiedTime().toMillis());
        
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        // Unreadable entries are logged and skipped, so one failure does not end the indexing.
        Log.write("visitFileFailed " + file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        foldersStack.pop();
        return FileVisitResult.CONTINUE;
    }
}
