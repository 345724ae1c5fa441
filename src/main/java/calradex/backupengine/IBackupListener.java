/*
 * Callback interface that is given a name for the current file and for each upload.
 */
package calradex.backupengine;

public interface IBackupListener {
	void currentFile(String name);
	void uploading(String name);
}
