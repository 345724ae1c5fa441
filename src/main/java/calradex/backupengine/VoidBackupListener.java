package calradex.backupengine;

/**
 * this is a dummy listener to substitute null
 *
 *
 */
class VoidBackupListener implements IBackupListener {
	@Override
	public void currentFile(String name) {
	}

	@Override
	public void uploading(String name) {
	}
}
