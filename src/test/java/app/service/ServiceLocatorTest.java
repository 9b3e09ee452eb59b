package app.service;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Services are built once by their fetcher and rebuilt after the name is registered again. */
public class ServiceLocatorTest {

    @Test
    public void aServiceIsBuiltOnceUntilItsNameIsRegisteredAgain() {
        // The fetcher ignores its context, so null is passed; each call of the fetcher makes a new
        // Object.
        ServiceLocator.register("test", context -> new Object());
        Object first = ServiceLocator.get(null, "test");
        assertSame(first, ServiceLocator.get(null, "test"));

        // Registering the name again drops the built instance, so the next get builds a new one.
        ServiceLocator.register("test", context -> new Object());
        assertNotSame(first, ServiceLocator.get(null, "test"));
        assertNull(ServiceLocator.get(null, "never registered"));
    }
}
