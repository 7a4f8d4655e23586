/*
 * Checks that the installed provider is the shared instance and lists exactly the services it
 * registers. It also checks that the class tests accept a provider class and reject other classes.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;
import java.security.Security;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class IBMJCETest {

    @Test
    void installedProviderListsItsServices() {
        Security.addProvider(IBMJCE.getInstance());
        Provider provider = Security.getProvider("IBMJCE");
        // assertSame shows that getProvider returns the shared instance itself.
        assertSame(IBMJCE.getInstance(), provider);
        Set<String> services = new TreeSet<>();
        for (Provider.Service service : provider.getServices()) {
            // Each service is rebuilt as type.algorithm so it can be compared with the keys that
            // were registered.
            services.add(service.getType() + "." + service.getAlgorithm());
        }
        // The sets must be exactly equal, so adding or dropping any registration makes this test
        // fail. Sorting makes the order of services irrelevant.
        assertEquals(new TreeSet<>(Set.of("KeyGenerator.AES", "KeyGenerator.DES", "KeyGenerator.Blowfish",
                "KeyGenerator.RC4", "KeyGenerator.SEAL", "SecretKeyFactory.AES", "SecretKeyFactory.MARS",
                "SecretKeyFactory.RC2", "SecretKeyFactory.RC4", "SecretKeyFactory.SEAL", "Cipher.SEAL",
                "AlgorithmParameters.GCM", "AlgorithmParameterGenerator.GCM")), services);
    }

    @Test
    void classChecksPassOnlyTheProvidersOwnClasses() {
        // Seal comes from the same code source as IBMJCE, so it passes.
        assertTrue(IBMJCE.verifyClass(Seal.class));
        // String comes from the boot path and has a null code source. The test class passes the
        // check only if its code source differs from IBMJCE's.
        for (Class<?> outsider : new Class<?>[] { IBMJCETest.class, String.class }) {
            assertFalse(IBMJCE.verifyClass(outsider));
            assertFalse(IBMJCE.isClassVerified(outsider));
            assertFalse(IBMJCE.isAuthorized(outsider));
            assertFalse(IBMJCE.isTrusted(outsider));
            assertFalse(IBMJCE.check(outsider));
        }
    }
}
