package library.version;

import java.util.Set;

/**
 * The library versions a host held when the component was created, with the shared defaults.
 */
public final class LibraryVersionComponent
{
  public final Set libraryIds;
  public final LibraryVersionDefaults defaults;

  public LibraryVersionComponent(Set libraryIds, LibraryVersionDefaults defaults)
  {
    this.libraryIds = libraryIds;
    this.defaults = defaults;
  }
}
