package library.version;

/**
 * The one defaults object every LibraryVersionComponent shares; LibraryVersionFactory creates it on first use.
 */
public final class LibraryVersionDefaults
{
  public static volatile LibraryVersionDefaults instance;

  public LibraryVersionDefaults()
  {
  }
}
