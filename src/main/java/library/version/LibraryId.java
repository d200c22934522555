/*
 * Empty base type, used as the lookup class for library identifiers in a component host.
 */
package library.version;

public abstract class LibraryId
{
}
