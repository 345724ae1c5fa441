package calradex.recover;

public interface IDownloadListener {

    void userOnlineStatus(boolean online);

    void sendMessage(String message);

    void chunckRecieved(String guid, int total, int hasRetried, int chunckIndex);

    void sendError(String message);

    void downloadAborted();

    void fileDownloadCompleted(String backupGuid);

    void fileComparedStatus(String fileName);

    void pathsReady(PathsDecrypter paths);

    void done();
}
