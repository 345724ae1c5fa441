/*
 * Mutable holder of integer fields describing one chunk, with no behavior.
 */
package calradex.storage;

public class Chunk {
    public int id;
    public int size;
    public int alder32;
    public int appendToId;
    public int appendOffset;
    public int alder32checked;
}
