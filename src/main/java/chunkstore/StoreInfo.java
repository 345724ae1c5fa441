/*
 * Locates a stored chunk by file id, byte length and, for appended chunks, offset; -1 means it has
 * its own file.
 */
package chunkstore;

public class StoreInfo {
	public int id;
	public int length;
	public int offset = -1;

	public boolean isSingleFile() {
		if (this.offset < 0) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		String s = this.id + ", length=" + this.length;
		if (this.offset > -1) {
			s += ", offset=" + this.offset;
		}
		return s;
	}
}
