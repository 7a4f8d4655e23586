/*
 * Checks that the provider's GCM AlgorithmParameters returns the tag length and IV it was
 * initialised with, and that it refuses a spec of another class.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameters;
import java.security.Security;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class GCMParametersTest {

    @Test
    void givesBackTheSpecPutIn() throws Exception {
        // addProvider does nothing when a provider of the same name is already installed, so
        // several tests can call it safely.
        Security.addProvider(IBMJCE.getInstance());
        byte[] iv = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2 };
        AlgorithmParameters params = AlgorithmParameters.getInstance("GCM", "IBMJCE");
        // 96 is the tag length in bits, and the IV is 12 bytes long.
        params.init(new GCMParameterSpec(96, iv));
        GCMParameterSpec spec = params.getParameterSpec(GCMParameterSpec.class);
        assertEquals(96, spec.getTLen());
        assertArrayEquals(iv, spec.getIV());
        // A new instance is used because the first one is already initialised and would throw for
        // that reason alone. An IvParameterSpec is not a GCMParameterSpec, so init must throw.
        assertThrows(InvalidParameterSpecException.class,
                () -> AlgorithmParameters.getInstance("GCM", "IBMJCE").init(new IvParameterSpec(iv)));
    }
}
