/*
 * Folder record whose identity is only its name bytes: equals and hashCode compare the array
 * contents, so id and isConfirmed never affect hash lookups.
 */
package calradex.storage;

import java.util.Arrays;

/*
 * A folder of a backup, its name encrypted.
 */
public class NFolder
{
  public int id;
  public byte[] name;
  public boolean isConfirmed;

  public NFolder(byte[] name)
  {
    this.name = name;
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(name);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof NFolder && Arrays.equals(this.name, ((NFolder) obj).name);
  }

  @Override
  public String toString()
  {
    return "NFolder [id=" + id + ", isConfirmed=" + isConfirmed + "]";
  }
}
