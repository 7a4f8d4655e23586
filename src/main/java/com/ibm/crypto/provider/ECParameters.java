/*
 * Implements the provider engine behind java.security.AlgorithmParameters for elliptic-curve
 * domain parameters over prime fields: a curve, a generator, an order and a cofactor. Values come
 * in from a spec (an explicit ECParameterSpec, or a curve name resolved by ECNamedCurve) or from
 * DER bytes through decodeECParameters. Either way they pass through ECUtils.getPrimeParameterSpec
 * before the four fields are set. Encoding first looks for a registered named curve with identical
 * values and emits that curve's encoding; otherwise it builds an explicit SEQUENCE from the public
 * static field, curve and point helpers, which callers can also use on their own. Message and name
 * text comes from a string table that the static initializer fills once.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.Map;

/**
 * The four fields below are empty until an engineInit overload runs. engineGetEncoded,
 * engineGetParameterSpec and engineToString all read them, so an instance must be initialized
 * before any of these is called.
 */
public class ECParameters extends AlgorithmParametersSpi {
    /**
     * Always holds the curve of the spec returned by ECUtils.getPrimeParameterSpec, and is set
     * together with the other three fields.
     */
    protected EllipticCurve curve;
    protected ECPoint generator;
    protected BigInteger order;
    /**
     * Kept as an int; on the DER path the decoded INTEGER is narrowed with intValue.
     */
    protected int cofactor;
    /**
     * Indexed text for exception messages, for the algorithm name used in toAlgorithmParameters,
     * for the class name loaded in engineGetParameterSpec and for the labels in engineToString;
     * filled by the static initializer.
     */
    private static final String[] strings;
    /**
     * Delegates to encodeECParameters, so the bytes are a named-curve encoding when the values
     * match a registered curve and an explicit SEQUENCE otherwise.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        return this.encodeECParameters();
    }
    
    /**
     * The format name is ignored; every format gives the same bytes as the no-argument form.
     */
    @Override
    protected byte[] engineGetEncoded(final String s) throws IOException {
        return this.engineGetEncoded();
    }
    
    /**
     * Loads the class named by strings[4] and builds a spec only when clazz is that class or one
     * of its subtypes. Any other request, or a failed class load, ends in
     * InvalidParameterSpecException.
     */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> clazz) throws InvalidParameterSpecException {
        try {
            if (Class.forName(ECParameters.strings[4]).isAssignableFrom(clazz)) {
                // A new spec is built from the stored fields on each call, so the caller never
                // gets a spec shared with this object.
                return clazz.cast(new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
            }
        }
        catch (ClassNotFoundException ex) {
            throw new InvalidParameterSpecException(ECParameters.strings[2] + ex.getMessage());
        }
        throw new InvalidParameterSpecException(ECParameters.strings[3]);
    }
    
    /**
     * Accepts an explicit ECParameterSpec, or an ECGenParameterSpec whose name ECNamedCurve can
     * resolve. Null, any other spec type and an unknown name are each rejected with their own
     * message.
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        if (algorithmParameterSpec == null) {
            throw new InvalidParameterSpecException(ECParameters.strings[5]);
        }
        final ECParameterSpec ecParameterSpec;
        if (algorithmParameterSpec instanceof ECParameterSpec) {
            ecParameterSpec = (ECParameterSpec)algorithmParameterSpec;
        }
        else {
            if (!(algorithmParameterSpec instanceof ECGenParameterSpec)) {
                throw new InvalidParameterSpecException(ECParameters.strings[6]);
            }
            final String name = ((ECGenParameterSpec)algorithmParameterSpec).getName();
            ecParameterSpec = ECNamedCurve.getECParameterSpec(name);
            if (ecParameterSpec == null) {
                throw new InvalidParameterSpecException(ECParameters.strings[7] + name);
            }
        }
        // Both branches are normalized here, so the stored fields take the same form as those set
        // from DER bytes. The four assignments come only after the lookup and normalization
        // succeed, so a rejected spec leaves any earlier values in place.
        final ECParameterSpec primeParameterSpec = ECUtils.getPrimeParameterSpec(ecParameterSpec);
        this.curve = primeParameterSpec.getCurve();
        this.generator = primeParameterSpec.getGenerator();
        this.order = primeParameterSpec.getOrder();
        this.cofactor = primeParameterSpec.getCofactor();
    }
    
    /**
     * decodeECParameters accepts a named-curve OID or an explicit SEQUENCE. Its decoding failures
     * surface as IOException, and the fields stay unchanged when that happens.
     */
    @Override
    protected void engineInit(final byte[] array) throws IOException {
        final ECParameterSpec primeParameterSpec = ECUtils.getPrimeParameterSpec(decodeECParameters(array));
        this.curve = primeParameterSpec.getCurve();
        this.generator = primeParameterSpec.getGenerator();
        this.order = primeParameterSpec.getOrder();
        this.cofactor = primeParameterSpec.getCofactor();
    }
    
    /**
     * The format name is ignored and decoding is the same as the one-argument form.
     */
    @Override
    protected void engineInit(final byte[] array, final String s) throws IOException {
        this.engineInit(array);
    }
    
    /**
     * Prints a, b, the field size in bits, the generator, the order and the cofactor, each after a
     * label from the string table. It reads every field, so it needs an initialized instance.
     */
    @Override
    protected String engineToString() {
        return ECParameters.strings[20] + this.curve.getA() + ECParameters.strings[22] + this.curve.getB() + ECParameters.strings[24] + this.curve.getField().getFieldSize() + ECParameters.strings[25] + ECUtils.pointToString(this.generator) + ECParameters.strings[23] + this.order.toString() + ECParameters.strings[21] + this.cofactor + "\n";
    }
    
    /**
     * Obtains an AlgorithmParameters object from the IBMJCE provider under the algorithm name in
     * strings[0] and initializes it with the given spec. A GeneralSecurityException from the
     * lookup or from init is rethrown as InvalidParameterSpecException, with the cause's text
     * appended to the message.
     */
    protected static AlgorithmParameters toAlgorithmParameters(final ECParameterSpec ecParameterSpec) throws InvalidKeyException, InvalidParameterSpecException {
        try {
            final AlgorithmParameters instance = AlgorithmParameters.getInstance(ECParameters.strings[0], IBMJCE.getInstance());
            instance.init(ecParameterSpec);
            return instance;
        }
        catch (GeneralSecurityException ex) {
            throw new InvalidParameterSpecException(ECParameters.strings[1] + ex);
        }
    }
    
    /**
     * Produces the uncompressed point, with each coordinate left-padded with zero bytes to the
     * field byte length. Example: a 256-bit field gives (256 + 7) >> 3 = 32, so the result is 65
     * bytes; a 521-bit field gives 66 and a 133-byte result.
     */
    public static byte[] encodePoint(final ECPoint ecPoint, final EllipticCurve ellipticCurve) {
        final int fieldLength = ellipticCurve.getField().getFieldSize() + 7 >> 3;
        // toByteArray adds a sign byte when the top bit is set, so a full 32-byte coordinate comes
        // back as 33 bytes. Stripping that byte lets it fit fieldLength.
        final byte[] xBytes = stripLeadingZeros(ecPoint.getAffineX().toByteArray());
        final byte[] yBytes = stripLeadingZeros(ecPoint.getAffineY().toByteArray());
        // A coordinate wider than the field can't be encoded, and this throws an unchecked
        // RuntimeException rather than IOException.
        if (xBytes.length > fieldLength || yBytes.length > fieldLength) {
            throw new RuntimeException(ECParameters.strings[15]);
        }
        // Uncompressed form: 0x04 || X || Y, each coordinate padded to the field length
        final byte[] array = new byte[1 + (fieldLength << 1)];
        array[0] = 4;
        // X starts at offset fieldLength - xBytes.length + 1. For example, a 31-byte X in a
        // 32-byte field lands at offset 2, so byte 1 stays zero as padding.
        System.arraycopy(xBytes, 0, array, fieldLength - xBytes.length + 1, xBytes.length);
        // Y is right-aligned against the end of the array, which pads it on the left in the same
        // way.
        System.arraycopy(yBytes, 0, array, array.length - yBytes.length, yBytes.length);
        return array;
    }
    
    /**
     * Inverse of encodePoint. The coordinates are read back as unsigned big-endian values, so the
     * padding zeros added by encodePoint make no difference to the numbers.
     */
    public static ECPoint decodePoint(final byte[] array, final EllipticCurve ellipticCurve) throws IOException {
        // Only the uncompressed form (leading 0x04) is accepted
        if (array.length == 0 || array[0] != 4) {
            throw new IOException(ECParameters.strings[16]);
        }
        final int fieldLength = ellipticCurve.getField().getFieldSize() + 7 >> 3;
        // The length must be exactly 2 * fieldLength + 1, for example 65 for a 256-bit field; a
        // shorter or longer array is rejected.
        if (array.length != fieldLength * 2 + 1) {
            throw new IOException(ECParameters.strings[17]);
        }
        final byte[] xBytes = new byte[fieldLength];
        final byte[] yBytes = new byte[fieldLength];
        System.arraycopy(array, 1, xBytes, 0, fieldLength);
        System.arraycopy(array, 1 + fieldLength, yBytes, 0, fieldLength);
        return new ECPoint(new BigInteger(1, xBytes), new BigInteger(1, yBytes));
    }
    
    /**
     * Removes leading zero bytes but always keeps at least one byte, so {0} and {0, 0} both come
     * back as {0}. An empty array, or one with nothing to strip, is returned as the same array;
     * otherwise the result is a new, shorter copy.
     */
    static byte[] stripLeadingZeros(final byte[] array) {
        int index = 0;
        while (index < array.length - 1 && array[index] == 0) {
            ++index;
        }
        if (index == 0) {
            return array;
        }
        final byte[] stripped = new byte[array.length - index];
        System.arraycopy(array, index, stripped, 0, stripped.length);
        return stripped;
    }
    
    /**
     * Writes the Curve SEQUENCE. It holds a and b as OCTET STRINGs of minimal length (sign byte
     * stripped, not padded to the field length), followed by the seed as a BIT STRING only when
     * the curve carries one.
     */
    public static DerValue encodeEllipticCurve(final EllipticCurve ellipticCurve) throws IOException {
        try {
            final byte[] aBytes = stripLeadingZeros(ellipticCurve.getA().toByteArray());
            final byte[] bBytes = stripLeadingZeros(ellipticCurve.getB().toByteArray());
            final byte[] seed = ellipticCurve.getSeed();
            final DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putOctetString(aBytes);
            derOutputStream.putOctetString(bBytes);
            if (seed != null) {
                derOutputStream.putBitString(seed);
            }
            return new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray());
        }
        catch (IOException ex) {
            // As in the other codec helpers, an IOException is rethrown with a prefix from the
            // string table and the cause's text folded into the message.
            throw new IOException(ECParameters.strings[11] + ex);
        }
    }
    
    /**
     * Reads a and b as unsigned integers and an optional trailing seed, then builds the curve
     * through ECUtils.getCurve, with or without the seed. It passes 1 when ECUtils.isNistPrime
     * accepts the field prime and 0 otherwise.
     */
    public static EllipticCurve decodeEllipticCurve(final DerValue derValue, final ECField ecField) throws IOException {
        try {
            if (derValue.getTag() != DerValue.tag_Sequence) {
                throw new IOException(ECParameters.strings[18]);
            }
            final DerInputStream data = derValue.getData();
            final BigInteger coefficientA = new BigInteger(1, data.getOctetString());
            final BigInteger coefficientB = new BigInteger(1, data.getOctetString());
            byte[] bitString = null;
            if (data.available() != 0) {
                bitString = data.getBitString();
            }
            int nistPrime = 0;
            // Callers pass the field built by decodePrimeFieldType. It is cast here to ECFieldFp
            // to reach p, and below to PrimeField for ECUtils.getCurve.
            if (ECUtils.isNistPrime(((ECFieldFp)ecField).getP())) {
                nistPrime = 1;
            }
            if (bitString == null) {
                return ECUtils.getCurve((PrimeField)ecField, coefficientA, coefficientB, nistPrime);
            }
            return ECUtils.getCurve((PrimeField)ecField, coefficientA, coefficientB, bitString, nistPrime);
        }
        catch (IOException ex) {
            throw new IOException(ECParameters.strings[19] + ex);
        }
    }
    
    /**
     * Writes the FieldID SEQUENCE: the prime-field OID 1.2.840.10045.1.1 followed by the prime p
     * as an INTEGER. decodePrimeFieldType reads back exactly this layout.
     */
    public static DerValue encodePrimeFieldType(final ECFieldFp ecFieldFp) throws IOException {
        try {
            final ObjectIdentifier objectIdentifier = new ObjectIdentifier(new int[] { 1, 2, 840, 10045, 1, 1 });
            final BigInteger p = ecFieldFp.getP();
            final DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putOID(objectIdentifier);
            derOutputStream.putInteger(p);
            return new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray());
        }
        catch (IOException ex) {
            throw new IOException(ECParameters.strings[12] + ex);
        }
    }
    
    /**
     * Requires a SEQUENCE whose first element is the same prime-field OID, then reads p. The field
     * is built by ECUtils.getField from p's bit length (for example 256 for a 256-bit prime), p
     * itself and whether p is a NIST prime.
     */
    public static ECFieldFp decodePrimeFieldType(final DerValue derValue) throws IOException {
        final ObjectIdentifier objectIdentifier = new ObjectIdentifier(new int[] { 1, 2, 840, 10045, 1, 1 });
        try {
            if (derValue.getTag() != DerValue.tag_Sequence) {
                throw new IOException(ECParameters.strings[10]);
            }
            final DerInputStream data = derValue.getData();
            final ObjectIdentifier oid = data.getOID();
            if (!oid.equals(objectIdentifier)) {
                throw new IOException(ECParameters.strings[8]);
            }
            final BigInteger prime = data.getInteger();
            return (ECFieldFp)ECUtils.getField(prime.bitLength(), prime, ECUtils.isNistPrime(prime));
        }
        catch (IOException ex) {
            throw new IOException(ECParameters.strings[9] + ex);
        }
    }
    
    /**
     * Prefers the named form: when getNamedCurve finds a registered curve with identical values,
     * that curve's own encoding is returned. Otherwise it writes an explicit SEQUENCE of version
     * 1, FieldID, Curve, the uncompressed base point, the order and the cofactor, in the order
     * decodeECParameters reads them.
     */
    public byte[] encodeECParameters() throws IOException {
        try {
            final ECNamedCurve namedCurve = getNamedCurve(new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
            if (namedCurve != null) {
                return namedCurve.getEncoded();
            }
            final ECField field = this.curve.getField();
            final DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putInteger(1);
            // Only prime fields can be written in explicit form; any other ECField type is refused
            // with an IOException.
            if (!(field instanceof ECFieldFp)) {
                throw new IOException(ECParameters.strings[27]);
            }
            derOutputStream.putDerValue(encodePrimeFieldType((ECFieldFp)field));
            derOutputStream.putDerValue(encodeEllipticCurve(this.curve));
            derOutputStream.putOctetString(encodePoint(this.generator, this.curve));
            derOutputStream.putInteger(this.order);
            derOutputStream.putInteger(this.cofactor);
            // The buffered elements are wrapped in an outer SEQUENCE, and the complete DER bytes
            // are returned.
            return new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray()).toByteArray();
        }
        catch (IOException ex) {
            throw new IOException(ECParameters.strings[26] + ex);
        }
    }
    
    /**
     * Accepts either a bare OBJECT IDENTIFIER naming a curve or the explicit SEQUENCE that
     * encodeECParameters writes. Both paths return a spec that callers then normalize with
     * ECUtils.getPrimeParameterSpec.
     */
    public static ECParameterSpec decodeECParameters(final byte[] array) throws IOException {
        try {
            final DerValue derValue = new DerInputStream(array).getDerValue();
            if (derValue.getTag() != DerValue.tag_Sequence) {
                // Not a SEQUENCE: only a named curve OID is accepted
                if (derValue.getTag() != 6) {
                    throw new IOException(ECParameters.strings[13]);
                }
                // The OID's dotted-decimal string is the lookup key for ECNamedCurve. An OID it
                // does not know is reported with the OID text appended.
                final ECParameterSpec namedSpec = ECNamedCurve.getECParameterSpec(derValue.getOID().toString());
                if (namedSpec == null) {
                    throw new IOException(ECParameters.strings[7] + derValue.getOID());
                }
                return namedSpec;
            }
            final DerInputStream data = derValue.getData();
            // Version is read but not checked
            data.getInteger().intValue();
            // The order of these steps matters: the field decoded first supplies the curve, and
            // the curve's field size then fixes the point length that decodePoint checks.
            final ECFieldFp primeFieldType = decodePrimeFieldType(data.getDerValue());
            final EllipticCurve ellipticCurve = decodeEllipticCurve(data.getDerValue(), primeFieldType);
            final ECPoint generator = decodePoint(data.getOctetString(), ellipticCurve);
            final BigInteger order = data.getBigInteger();
            boolean hasCofactor = false;
            int cofactor = 0;
            // The cofactor is optional and counts as present whenever any bytes remain after the
            // order.
            if (data.available() != 0) {
                hasCofactor = true;
                cofactor = data.getInteger().intValue();
            }
            // When it is absent, the fallback below computes (p + 1 + order / 2) / order. For
            // example, p = 31 and order 7 give (32 + 3) / 7 = 5, where plain 32 / 7 would truncate
            // to 4.
            if (hasCofactor) {
                return new ECParameterSpec(ellipticCurve, generator, order, cofactor);
            }
            // No cofactor given: the curve has p + 1 - t points, |t| <= 2 sqrt(p), so it is (p + 1) / n rounded
            return new ECParameterSpec(ellipticCurve, generator, order, primeFieldType.getP().add(BigInteger.ONE).add(order.shiftRight(1)).divide(order).intValue());
        }
        catch (IOException ex) {
            throw new IOException(ECParameters.strings[14] + ex);
        }
    }
    
    /**
     * Searches ECNamedCurve.getCurves() in order, comparing both sides in prime-parameter form by
     * a, b, field size in bits, seed, generator, order and cofactor. The first entry that matches
     * on all of them comes back as a new ECNamedCurve built from its map key. Any exception during
     * the search yields null, so callers treat a failure the same as no match.
     */
    public static ECNamedCurve getNamedCurve(ECParameterSpec ecParameterSpec) {
        try {
            for (final Object object : ECNamedCurve.getCurves().entrySet()) {
                final Map.Entry entry = (Map.Entry)object;
                final String name = (String)entry.getKey();
                final ECParameterSpec primeParameterSpec = ECUtils.getPrimeParameterSpec((ECParameterSpec)entry.getValue());
                final ECParameterSpec targetSpec = ecParameterSpec = ECUtils.getPrimeParameterSpec(ecParameterSpec);
                final BigInteger a = primeParameterSpec.getCurve().getA();
                final BigInteger targetA = targetSpec.getCurve().getA();
                final BigInteger b = primeParameterSpec.getCurve().getB();
                final BigInteger targetB = targetSpec.getCurve().getB();
                final int fieldSize = primeParameterSpec.getCurve().getField().getFieldSize();
                final int targetFieldSize = targetSpec.getCurve().getField().getFieldSize();
                final byte[] seed = primeParameterSpec.getCurve().getSeed();
                final byte[] targetSeed = targetSpec.getCurve().getSeed();
                // The cheap scalar comparisons come first, so most non-matching entries are
                // skipped before seeds or points are looked at.
                if (!a.equals(targetA) || !b.equals(targetB) || fieldSize != targetFieldSize) {
                    continue;
                }
                // The seeds must be both absent, or both present with the same length and equal
                // bytes. A seed on only one side rules the entry out.
                if (seed != null || targetSeed != null) {
                    if ((seed == null && targetSeed != null) || (seed != null && targetSeed == null)) {
                        continue;
                    }
                    if (seed != null && targetSeed != null) {
                        if (seed.length != targetSeed.length) {
                            continue;
                        }
                        boolean seedsMatch = true;
                        for (int i = 0; i < seed.length; ++i) {
                            if (seed[i] != targetSeed[i]) {
                                seedsMatch = false;
                                break;
                            }
                        }
                        if (!seedsMatch) {
                            continue;
                        }
                    }
                }
                // ECPoint.equals compares the affine coordinates, so a generator equal in value
                // matches even when it is a different object.
                if (!primeParameterSpec.getGenerator().equals(targetSpec.getGenerator())) {
                    continue;
                }
                if (!primeParameterSpec.getOrder().equals(targetSpec.getOrder())) {
                    continue;
                }
                // The cofactor is the last check; an entry that passes it ends the search at once.
                if (primeParameterSpec.getCofactor() == targetSpec.getCofactor()) {
                    return new ECNamedCurve(name);
                }
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    // Decodes the XOR-masked string table
    static {
        // Each pass XORs the characters of the current encoded string with one of five keys chosen
        // by position modulo 5, so positions 0, 5, 10 and so on share a key. The result is
        // interned and stored at the current index.
        final String[] decoded = new String[28];
        int index = 0;
        // step drives the sequence. It starts at -1, so the first pass takes the default branch
        // and fills slot 0; each later case fills the next slot and moves step on by one.
        int step = -1;
        String encoded = "";
        decode:
        while (true) {
            final char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 20;
                        break;
                    case 2:
                        key = 55;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 63;
                        break;
                }
                chars[i] ^= (char)key;
            }
            final String value = new String(chars).intern();
            // The branches run in order from default through case 26 and fill slots 0 to 27. Case
            // 26 stores the last slot and leaves the loop, so all 28 entries are set before
            // strings is assigned.
            switch (step) {
                default: {
                    decoded[index] = value;
                    index = 1;
                    step = 0;
                    encoded = "";
                    continue;
                }
                case 0: {
                    decoded[index] = value;
                    index = 2;
                    step = 1;
                    encoded = "";
                    continue;
                }
                case 1: {
                    decoded[index] = value;
                    index = 3;
                    step = 2;
                    encoded = "";
                    continue;
                }
                case 2: {
                    decoded[index] = value;
                    index = 4;
                    step = 3;
                    encoded = "";
                    continue;
                }
                case 3: {
                    decoded[index] = value;
                    index = 5;
                    step = 4;
                    encoded = "";
                    continue;
                }
                case 4: {
                    decoded[index] = value;
                    index = 6;
                    step = 5;
                    encoded = "";
                    continue;
                }
                case 5: {
                    decoded[index] = value;
                    index = 7;
                    step = 6;
                    encoded = "";
                    continue;
                }
                case 6: {
                    decoded[index] = value;
                    index = 8;
                    step = 7;
                    encoded = "";
                    continue;
                }
                case 7: {
                    decoded[index] = value;
                    index = 9;
                    step = 8;
                    encoded = "";
                    continue;
                }
                case 8: {
                    decoded[index] = value;
                    index = 10;
                    step = 9;
                    encoded = "";
                    continue;
                }
                case 9: {
                    decoded[index] = value;
                    index = 11;
                    step = 10;
                    encoded = "";
                    continue;
                }
                case 10: {
                    decoded[index] = value;
                    index = 12;
                    step = 11;
                    encoded = "";
                    continue;
                }
                case 11: {
                    decoded[index] = value;
                    index = 13;
                    step = 12;
                    encoded = "";
                    continue;
                }
                case 12: {
                    decoded[index] = value;
                    index = 14;
                    step = 13;
                    encoded = "";
                    continue;
                }
                case 13: {
                    decoded[index] = value;
                    index = 15;
                    step = 14;
                    encoded = "";
                    continue;
                }
                case 14: {
                    decoded[index] = value;
                    index = 16;
                    step = 15;
                    encoded = "";
                    continue;
                }
                case 15: {
                    decoded[index] = value;
                    index = 17;
                    step = 16;
                    encoded = "";
                    continue;
                }
                case 16: {
                    decoded[index] = value;
                    index = 18;
                    step = 17;
                    encoded = "";
                    continue;
                }
                case 17: {
                    decoded[index] = value;
                    index = 19;
                    step = 18;
                    encoded = "";
                    continue;
                }
                case 18: {
                    decoded[index] = value;
                    index = 20;
                    step = 19;
                    encoded = "";
                    continue;
                }
                case 19: {
                    decoded[index] = value;
                    index = 21;
                    step = 20;
                    encoded = "";
                    continue;
                }
                case 20: {
                    decoded[index] = value;
                    index = 22;
                    step = 21;
                    encoded = "";
                    continue;
                }
                case 21: {
                    decoded[index] = value;
                    index = 23;
                    step = 22;
                    encoded = "";
                    continue;
                }
                case 22: {
                    decoded[index] = value;
                    index = 24;
                    step = 23;
                    encoded = "";
                    continue;
                }
                case 23: {
                    decoded[index] = value;
                    index = 25;
                    step = 24;
                    encoded = "";
                    continue;
                }
                case 24: {
                    decoded[index] = value;
                    index = 26;
                    step = 25;
                    encoded = "";
                    continue;
                }
                case 25: {
                    decoded[index] = value;
                    index = 27;
                    step = 26;
                    encoded = "";
                    continue;
                }
                case 26: {
                    decoded[index] = value;
                    break decode;
                }
            }
        }
        // Assigned once, after the loop has finished, so every method sees the full table once the
        // class has been initialized.
        strings = decoded;
    }
}
