/*
 * Plain mutable holder for the parameters of one file-sending job, with no behavior.
 */
package calradex.recover;

import calradex.domain.Backup;

public class FileSenderJob {
    public Backup backup;
    public int downloadId;
    public int retryNo;
    public int[] hashes;
    public int fromIndex;
    public String downloadSession;
    public int correlationId;
}
