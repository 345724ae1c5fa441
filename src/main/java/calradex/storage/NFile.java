/*
 * Holds one file's entry: its folder id, name bytes, size, lastModified, confirmation flag, and
 * the ids of the hash chunks that make up its content. The id array is either set once with
 * setFirstHashIds or sized with ensureHashIdsSize. hashCompleted caches whether every slot holds a
 * real id: 1 for yes, 0 for no, and -1 for not yet known. Equality and hashCode use only folderId
 * and the name bytes.
 */
package calradex.storage;

import java.util.Arrays;

/*
 * Header of a file: its folder, name, size and the ids of the hashes of its data.
 */
public class NFile
{
  public int id;
  public int folderId;
  public long size;
  public long lastModified;

  public boolean isConfirmed;
  public byte[] name;

  /**
   * A null array means the ids were never set, which differs from an array of zero length.
   */
  private int[] hashIds; // null == hashes not set
  public byte hashCompleted = -1;


  public boolean hashNotSet()
  {
    return hashIds == null;
  }
  public int[] getHashes()
  {
    // An unset array yields a new empty array rather than null; a set one is returned itself, so
    // writes into it change this file's ids without resetting hashCompleted.
    if (hashNotSet())
    {
      return new int[0];
    }
    return hashIds;
  }


  public int getHashCount()
  {
    if (hashIds == null)
    {
      return 0;
    }
    return hashIds.length;
  }

  public boolean hashCompleted()
  {
    // The result is computed once and cached; for example, ids {5, 0, 9} hit NOHASH at index 1,
    // which stores 0 and returns false.
    if (hashCompleted != -1)
    {
      return hashCompleted == 1;
    }

    if (hashNotSet())
    {
      hashCompleted = 0;
      return false;
    }

    for (int hashId: hashIds)
    {
      if (hashId == HashStore.NOHASH)
      {
        hashCompleted = 0;
        return false;
      }
    }

    hashCompleted = 1;
    return true;
  }

  public int getHash(int index)
  {
    return hashIds[index];
  }

  public void setHash(int index, int val)
  {
    hashIds[index] = val;
    // Writing NOHASH can break a complete file, and a real id can complete an incomplete one, so
    // both reset the cache to -1; only a cached 1 kept by a non-zero value survives.
    if (val == HashStore.NOHASH || hashCompleted == 0)
    {
      hashCompleted = -1;
    }
  }

  public void setFirstHashIds(int[] hashIds)
  {
    // The caller's array is held directly rather than copied.
    if (this.hashIds != null)
    {
      throw new RuntimeException("hashIds already set");
    }
    this.hashIds = hashIds;
    hashCompleted = -1;
  }

  public int[] ensureHashIdsSize(int size)
  {
    if (hashIds == null)
    {
      hashIds = new int[size];
    }
    else
    {
      // A new array is always allocated; growing from 3 to 5 leaves two trailing zeros (NOHASH),
      // and shrinking to 2 drops the last id, so the cached completeness is reset.
      int[] newHashIds = new int[size];
      System.arraycopy(hashIds, 0, newHashIds, 0, Math.min(size, hashIds.length));
      hashIds = newHashIds;
    }
    hashCompleted = -1;
    return hashIds;
  }

  public NFile(int folderId, byte[] fileName)
  {
    this.folderId = folderId;
    this.name = fileName;
  }


  @Override
  public int hashCode()
  {
    return folderId + Arrays.hashCode(name);
  }

  @Override
  public boolean equals(Object obj)
  {
    // This matches hashCode, so two entries with the same folder and name bytes are equal whatever
    // their id or size.
    if (!Arrays.equals(this.name, ((NFile) obj).name))
    {
      return false;
    }
    if (this.folderId != ((NFile) obj).folderId)
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    return "NFile ["
      + "id=" + id +
      ", folderId=" + folderId + ", size=" + size + ", lastModified=" + lastModified +
      ", isConfirmed=" + isConfirmed + ", " +
      (name != null ? "name=" + Arrays.toString(name) + ", " : "") +
      (hashIds != null ? "hashIds=" + Arrays.toString(hashIds) : "") + "]";
  }

  public boolean hasName(byte[] name)
  {
    // The comparison is byte by byte and gives the same result as Arrays.equals for two non-null
    // arrays.
    if (this.name.length != name.length)
    {
      return false;
    }
    for (int i = 0; i < this.name.length; i++)
    {
      if (this.name[i] != name[i])
      {
        return false;
      }
    }
    return true;
  }
}
