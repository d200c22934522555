package app.library.base.component;

/**
 * Holds the objects that component factories build from.
 */
public interface ComponentHost
{
}
