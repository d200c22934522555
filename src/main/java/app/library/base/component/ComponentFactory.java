package app.library.base.component;

/**
 * Builds one component from the objects a host holds.
 */
public interface ComponentFactory
{
  Object create(ComponentHost host);
}
