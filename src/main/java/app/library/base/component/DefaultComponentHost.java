package app.library.base.component;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A host given its objects through the constructor or register; getAll hands back those of a type.
 */
public class DefaultComponentHost
  implements ComponentHost
{
  private final List<Object> objects = new ArrayList<Object>();

  public DefaultComponentHost(Object... objects)
  {
    for (Object object : objects)
      register(object);
  }

  public synchronized void register(Object object)
  {
    objects.add(object);
  }

  public synchronized Set getAll(Class type)
  {
    Set result = new LinkedHashSet();
    for (Object object : objects)
      if (type.isInstance(object))
        result.add(object);
    return result;
  }
}
