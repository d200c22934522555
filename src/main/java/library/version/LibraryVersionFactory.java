/*
 * Component factory that builds a `LibraryVersionComponent` from every `LibraryId` registered in
 * the host, together with one `LibraryVersionDefaults` shared by all calls and created on first
 * use. The host must be a `DefaultComponentHost`, because it is cast before lookup.
 */
package library.version;

import app.library.base.component.ComponentFactory;
import app.library.base.component.ComponentHost;
import app.library.base.component.DefaultComponentHost;

import java.util.Set;

public final class LibraryVersionFactory
  implements ComponentFactory
{
  /**
   * One shared factory; it holds no state of its own.
   */
  public static final LibraryVersionFactory INSTANCE = new LibraryVersionFactory();

  public final Object create(ComponentHost host)
  {
    Set libraryIds = ((DefaultComponentHost)host).getAll(LibraryId.class);
    // Lazily create the shared defaults instance (double-checked locking)
    LibraryVersionDefaults defaults = LibraryVersionDefaults.instance;
    if (defaults == null)
    {
      synchronized (LibraryVersionDefaults.class)
      {
        // The value is read again inside the lock, so a thread that waited there reuses the
        // instance another thread just created instead of making a second one.
        defaults = LibraryVersionDefaults.instance;
        if (defaults == null)
        {
          defaults = new LibraryVersionDefaults();
          LibraryVersionDefaults.instance = defaults;
        }
      }
    }
    return new LibraryVersionComponent(libraryIds, defaults);
  }
}
