/*
 * Callback interface that reports online status, messages, per-chunk receipts, errors, aborts,
 * file completion and comparison status, decrypted paths and completion to a listener.
 */
package calradex.recover;

public interface IDownloadListener {

    void userOnlineStatus(boolean online);

    void sendMessage(String message);

    void chunckRecieved(String path, int index, int retry, int chunckBytes);

    void sendError(String message);

    void downloadAborted();

    void fileDownloadCompleted(String path);

    void fileComparedStatus(String status);

    void pathsReady(PathsDecrypter paths);

    void done();
}
