/*
 * Password-based cipher: it turns a password key plus a salt and iteration count into a 5-byte
 * (40-bit) RC4 key, then hands all data processing to one RC4 engine. All three init overloads
 * lead to the one taking an AlgorithmParameterSpec, which derives the key and initializes the
 * engine. Update, doFinal, wrap and unwrap therefore work only after one of those inits. Salt and
 * iteration count are kept in fields so engineGetParameters can later report the values used,
 * including a salt generated at encrypt time. Error messages come from a static string table
 * filled once at class load.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi {
    /**
     * Message table of 14 entries, indexed directly by the exception paths below; assigned only
     * when the static decoder reaches its last state.
     */
    private static final String[] strings;
    /**
     * Used as is when no parameter spec is given, so it keeps the default of 10 or whatever count
     * the last spec supplied.
     */
    protected int iterationCount = 10;
    /**
     * Single RC4 engine created in the constructor; every data, size and IV call is forwarded to
     * it.
     */
    protected RC4 rc4Engine;
    /**
     * Null until the first init, which makes engineGetParameters return null.
     */
    protected byte[] salt;

    // Decode the XOR-masked message table.
    static {
        String[] result = new String[14];
        String[] target = result;
        int index = 0;
        String pending = "";
        // Starts at -1 so the first pass falls to the default branch, which fills index 0 and
        // moves to state 0.
        int nextState = -1;
        byte state;
        decode:
        while (true) {
            state = (byte) nextState;
            char[] chars = pending.toCharArray();
            char[] decoded = chars;
            for (int k = 0; k < decoded.length; k++) {
                char ch = decoded[k];
                // Mask cycles with period 5 by position, so characters 0 and 5 both use 94, and 1
                // and 6 both use 52.
                byte mask = switch (k % 5) {
                    case 0 -> 94;
                    case 1 -> 52;
                    case 2 -> 92;
                    case 3 -> 105;
                    default -> 58;
                };
                decoded[k] = (char) (ch ^ mask);
            }
            String value = new String(decoded).intern();
            // Each state stores the decoded value at the current index and sets up the next one:
            // default fills index 0 and state n fills n+1, so 14 passes cover indices 0 to 13.
            switch (state) {
                case 0 -> {
                    target[index] = value;
                    target = result;
                    index = 2;
                    pending = "";
                    nextState = 1;
                }
                case 1 -> {
                    target[index] = value;
                    target = result;
                    index = 3;
                    pending = "";
                    nextState = 2;
                }
                case 2 -> {
                    target[index] = value;
                    target = result;
                    index = 4;
                    pending = "";
                    nextState = 3;
                }
                case 3 -> {
                    target[index] = value;
                    target = result;
                    index = 5;
                    pending = "";
                    nextState = 4;
                }
                case 4 -> {
                    target[index] = value;
                    target = result;
                    index = 6;
                    pending = "";
                    nextState = 5;
                }
                case 5 -> {
                    target[index] = value;
                    target = result;
                    index = 7;
                    pending = "";
                    nextState = 6;
                }
                case 6 -> {
                    target[index] = value;
                    target = result;
                    index = 8;
                    pending = "";
                    nextState = 7;
                }
                case 7 -> {
                    target[index] = value;
                    target = result;
                    index = 9;
                    pending = "";
                    nextState = 8;
                }
                case 8 -> {
                    target[index] = value;
                    target = result;
                    index = 10;
                    pending = "";
                    nextState = 9;
                }
                case 9 -> {
                    target[index] = value;
                    target = result;
                    index = 11;
                    pending = "";
                    nextState = 10;
                }
                case 10 -> {
                    target[index] = value;
                    target = result;
                    index = 12;
                    pending = "";
                    nextState = 11;
                }
                case 11 -> {
                    target[index] = value;
                    target = result;
                    index = 13;
                    pending = "";
                    nextState = 12;
                }
                // Last entry: only here is the finished array published to the static field and
                // the loop left.
                case 12 -> {
                    target[index] = value;
                    strings = result;
                    break decode;
                }
                default -> {
                    target[index] = value;
                    target = result;
                    index = 1;
                    pending = "";
                    nextState = 0;
                }
            }
        }
    }

    public PBEWithSHAAnd40BitRC4() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Construction fails with a SecurityException unless the provider reports this class as
        // verified; the RC4 engine is created only after that check passes.
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(strings[9]);
        }
        rc4Engine = new RC4();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Mode and padding are fixed; every call to either setter throws, whatever the argument.
        throw new NoSuchAlgorithmException(strings[10]);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException(strings[5]);
    }

    @Override
    protected int engineGetBlockSize() {
        // Block size, output size and IV all come straight from the RC4 engine, so they reflect
        // its state, not the password settings.
        return rc4Engine.engineGetBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return rc4Engine.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return rc4Engine.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Nothing to report before an init has set a salt.
        if (salt == null) {
            return null;
        }
        PBEParameterSpec algorithmParameterSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            // The spec is wrapped in a parameters object from the IBMJCE provider; a missing
            // algorithm or rejected spec becomes an unchecked RuntimeException, because this
            // method declares no checked exceptions.
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance(strings[13], IBMJCE.getInstance());
            algorithmParameters.init(algorithmParameterSpec);
            return algorithmParameters;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[12]);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(algorithmParameterSpec.getClass() + strings[11]);
        }
    }

    @Override
    protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decrypting needs the original salt and count, which this overload cannot receive, so
        // those modes are refused here; encryption continues with a null spec and a fresh salt.
        if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(strings[7]);
        }
        try {
            engineInit(mode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // Checked parameter errors are rethrown unchecked, keeping only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec parameterSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decrypt and unwrap must reuse the salt and count used to encrypt, so a missing spec is
        // an error; encrypt and wrap may proceed without one.
        if ((mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) && parameterSpec == null) {
            throw new InvalidAlgorithmParameterException(strings[0]);
        }
        try {
            // The key's algorithm name is upper-cased and matched by prefix, so case does not
            // matter; a null key and a key of another family both give InvalidKeyException.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[4])) {
                throw new InvalidKeyException(strings[2]);
            }
            if (parameterSpec == null) {
                // Encrypt path without spec: an 8-byte salt is drawn from the caller's
                // SecureRandom, and the iteration count field is left as it is.
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                if (!(parameterSpec instanceof PBEParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(strings[1]);
                }
                // Salt and count are taken from the spec and kept for engineGetParameters.
                salt = ((PBEParameterSpec) parameterSpec).getSalt();
                iterationCount = ((PBEParameterSpec) parameterSpec).getIterationCount();
            }
            byte[] encoded = key.getEncoded();
            char[] password = new char[encoded.length];
            // Each key byte becomes one password char with its top bit cleared, e.g. byte 0xC1
            // (-63) gives 0x41, while byte 0x41 stays 0x41.
            for (int i = 0; i < password.length; ++i) {
                password[i] = (char) (encoded[i] & 127);
            }
            // The encoded bytes are zeroed right after the copy, and the password chars are
            // overwritten with spaces after derivation, so neither array keeps the secret once
            // this call ends.
            Arrays.fill(encoded, (byte) 0);
            // Derivation asks for 5 bytes using id byte 1, the digest named by strings[3], the
            // salt and the count; 5 bytes is 40 bits, the size engineGetKeySize reports.
            byte[] derivedKey = PBEKeyDeriver.deriveKey((byte) 1, strings[3], password, salt, iterationCount, 5);
            Arrays.fill(password, ' ');
            RC4SecretKey secretKey = new RC4SecretKey(derivedKey);
            // The RC4 engine gets the same mode, so the derived key drives RC4 in whichever
            // direction was requested.
            rc4Engine.engineInit(mode, secretKey, random);
        } catch (NoSuchAlgorithmException e) {
            // A missing derivation algorithm surfaces as InvalidKeyException carrying the original
            // exception's text.
            throw new InvalidKeyException(e.toString());
        }
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters parameters, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec algorithmParameterSpec = null;
        if (parameters != null) {
            try {
                // Only a PBEParameterSpec is taken from the parameters object; a null object
                // passes through as a null spec, so decrypt then fails in the spec overload.
                algorithmParameterSpec = parameters.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[8]);
            }
        }
        engineInit(mode, key, algorithmParameterSpec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Data calls go to the RC4 engine unchanged; this class adds no buffering of its own.
        return rc4Engine.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        return rc4Engine.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return rc4Engine.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return rc4Engine.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Fixed at 40 whatever key is passed, matching the 5-byte derived key.
        return 40;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;
        try {
            byte[] encodedKey = key.getEncoded();
            // A key with no encoding, null or empty, cannot be wrapped.
            if (encodedKey == null || encodedKey.length == 0) {
                throw new InvalidKeyException(strings[6]);
            }
            // Wrapping is one doFinal over the encoded key; if that throws BadPaddingException the
            // exception is dropped and null is returned.
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException ignored) {
        }
        return wrappedKey;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encodedKey;
        try {
            // Unwrapping decrypts the whole input in one doFinal; padding or block-size failures
            // become an InvalidKeyException without a message.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // The decrypted bytes are rebuilt by ConstructKeys according to type; any other type value
        // leaves key null, and null is returned.
        switch (type) {
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.decodePublicKey(encodedKey, algorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.decodePrivateKey(encodedKey, algorithm);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.makeSecretKey(encodedKey, algorithm);
                break;
        }
        return key;
    }
}
