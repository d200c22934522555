/*
 * Immutable pair of a library name and a version, both required non-null, with equality over both
 * fields and a hash that mixes both. `toString` builds its text through `HtmlTextFormatter`.
 */
package library.version;

import app.util.text.builder.HtmlTextFormatter;

public final class LibraryVersion extends LibraryId
{
  public final String libraryName;
  public final String version;

  public LibraryVersion(String libraryName, String version)
  {
    // Null arguments are rejected at construction, so `equals` and `hashCode` can dereference both
    // fields without checks.
    if (libraryName == null)
      throw new NullPointerException("Null libraryName");
    this.libraryName = libraryName;
    if (version == null)
      throw new NullPointerException("Null version");
    this.version = version;
  }

  public boolean equals(Object other)
  {
    boolean result = true;
    if (other == this)
      return true;
    if (other instanceof LibraryId)
    {
      LibraryVersion otherVersion = (LibraryVersion)other;
      if ((!this.libraryName.equals(otherVersion.libraryName)) || (!this.version.equals(otherVersion.version)))
        result = false;
      return result;
    }
    return false;
  }

  public int hashCode()
  {
    // The multiply wraps in int arithmetic; for example, with both field hashes 0 the result is
    // 1000003 × 1000003 = 1000006000009, which wraps to -721379959.
    return (1000003 * (1000003 ^ this.libraryName.hashCode())) ^ this.version.hashCode();
  }

  public String toString()
  {
    return HtmlTextFormatter.appendAndBuild(HtmlTextFormatter.newBuilder("LibraryVersion{libraryName=").append(this.libraryName).append(", version="), this.version, "}");
  }
}
