/*
 * Checks that LibraryVersionFactory.INSTANCE.create makes a component whose ids are only the
 * host's LibraryVersion values and whose defaults are LibraryVersionDefaults.instance, and that a
 * later call makes a new component sharing those defaults.
 */
package library.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import app.library.base.component.DefaultComponentHost;

import java.util.Set;

import org.junit.Test;

public class LibraryVersionFactoryTest {

    @Test
    public void createsComponentFromTheHostsVersions() {
        LibraryVersion core = new LibraryVersion("core", "1.2.0");
        LibraryVersion maps = new LibraryVersion("maps", "3.0.1");
        // The string between the two versions is not a LibraryVersion, and the first assertion
        // expects it to be left out of libraryIds.
        DefaultComponentHost host = new DefaultComponentHost(core, "not a version", maps);

        LibraryVersionComponent first = (LibraryVersionComponent) LibraryVersionFactory.INSTANCE.create(host);
        assertEquals(Set.of(core, maps), first.libraryIds);
        assertSame(LibraryVersionDefaults.instance, first.defaults);

        // This is a second core 1.2.0 equal to the first, so the size staying at 2 expects equal
        // versions to count once.
        host.register(new LibraryVersion("core", "1.2.0"));
        LibraryVersionComponent second = (LibraryVersionComponent) LibraryVersionFactory.INSTANCE.create(host);
        assertNotSame(first, second);
        assertEquals(2, second.libraryIds.size());
        assertSame(first.defaults, second.defaults);
    }
}
