/*
 * Signs and verifies messages with ECDSA over prime-field curves, using a message digest that
 * subclasses supply and finish. The init methods pick the key and mode and reset the digest. The
 * update calls feed data into the digest. Signing or verifying then rebuilds the curve, generator
 * and order from the key, finishes the digest through computeDigest, and either builds a DER
 * SEQUENCE of the INTEGERs r and s or parses one and checks it. A nonce fixed through
 * engineSetParameter replaces the random per-signature secret until it is cleared.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;

public abstract class AbstractSHAwithECDSA extends SignatureSpi {
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_SIGN = 1;
    private static final int STATE_VERIFY = 2;
    /**
     * Set by engineInitSign and engineInitVerify to record which operation the object was last
     * prepared for.
     */
    private int state = STATE_UNINITIALIZED;
    protected MessageDigest messageDigest;
    private ECParameterSpec paramSpec;
    private EllipticPoint generator;
    private EllipticPoint publicPoint;
    private BigInteger order;
    private int cofactor;
    protected int fieldSize;
    private BigInteger privateS;
    private BigInteger nonce;
    PrimeField field = null;
    PrimeCurve curve = null;
    java.security.interfaces.ECPrivateKey privateKey = null;
    java.security.interfaces.ECPublicKey publicKey = null;
    /**
     * Starts true so the first resetDigest really resets. Each update sets it, and a reset or a
     * finish clears it, so resetDigest skips the reset when no data has been fed since the last
     * one.
     */
    private boolean dirty = true;
    public AbstractSHAwithECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {}
    /**
     * Called from both init methods so a signature never covers data fed before the key was set.
     */
    protected void resetDigest() {
        if (!dirty) {
            return;
        }
        if (messageDigest != null) {
            messageDigest.reset();
        }
        dirty = false;
    }
    
    protected byte[] finishDigest()
        throws SignatureException
    {
        // The digest is finished here, so a following resetDigest has nothing to clear and returns
        // at once.
        dirty = false;
        return computeDigest();
    }
    
    /**
     * Subclasses return the hash of all data fed through engineUpdate since the last reset.
     */
    protected abstract byte[] computeDigest();
    @Override
    protected Object engineGetParameter(String param)
        throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected void engineInitSign(PrivateKey key)
        throws InvalidKeyException
    {
        // The key's string form is appended to the error text so the rejected key shows in the
        // exception.
        if (!(key instanceof java.security.interfaces.ECPrivateKey)) {
            throw new InvalidKeyException(stringTable[0] + key);
        }
        state = STATE_SIGN;
        this.privateKey = (java.security.interfaces.ECPrivateKey)key;
        publicKey = null;
        // The key's curve parameters are checked now, so an unusable key fails at init rather than
        // at sign time.
        paramSpec = ECUtils.getPrimeParameterSpec(this.privateKey.getParams());
        if (paramSpec == null) {
            throw new InvalidKeyException(stringTable[1]);
        }
        resetDigest();
    }
    
    @Override
    protected void engineInitVerify(PublicKey key)
        throws InvalidKeyException
    {
        if (!(key instanceof java.security.interfaces.ECPublicKey)) {
            throw new InvalidKeyException(stringTable[3] + key);
        }
        state = STATE_VERIFY;
        publicKey = (java.security.interfaces.ECPublicKey)key;
        privateKey = null;
        paramSpec = ECUtils.getPrimeParameterSpec(publicKey.getParams());
        if (paramSpec == null) {
            throw new InvalidKeyException(stringTable[2]);
        }
        resetDigest();
    }
    
    @Override
    protected void engineSetParameter(String name, Object params)
        throws InvalidParameterException
    {
        if (!"".equals(name)) {
            throw new UnsupportedOperationException();
        }
        // A null value clears the fixed nonce, and signing goes back to drawing a random k. A
        // String is parsed as a decimal BigInteger and used as k for every later signature until
        // it is cleared.
        if (params == null) {
            nonce = null;
            return;
        }
        if (params instanceof String) {
            try {
                nonce = (new BigInteger((String) params));
            } catch (Exception e) {
                throw new UnsupportedOperationException(e);
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }
    
    @Override
    protected byte[] engineSign()
        throws SignatureException
    {
        // A fresh SecureRandom is made for each signature. signWith takes the random source as an
        // argument so that callers can supply their own.
        return signWith(new java.security.SecureRandom());
    }
    
    protected byte[] signWith(java.security.SecureRandom random) throws SignatureException {
        byte[] digestValue;
        BigInteger messageDigestValue;
        DerOutputStream dos;
        // The curve, generator, order and field size are rebuilt from the private key on each
        // call.
        privateS = privateKey.getS();
        paramSpec = ECUtils.getPrimeParameterSpec(privateKey.getParams());
        if (paramSpec == null) {
            throw new SignatureException(stringTable[5]);
        }
        curve = ECUtils.getPrimeCurve(paramSpec.getCurve());
        field = (PrimeField) curve.getField();
        generator = curve.toEllipticPoint(paramSpec.getGenerator());
        order = paramSpec.getOrder();
        cofactor = paramSpec.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        BigInteger bigK;
        // per-signature secret in the field's internal representation
        Object internalK;
        if (nonce == null) {
            BigInteger k;
            // Draws fieldSize random bits and redraws until 1 < k < order. For example, with order
            // 7 and fieldSize 3, the draws 0, 1 and 7 are rejected.
            do {
            k = new BigInteger(fieldSize, random);
            } while (!(k.compareTo(order) < 0) || k.compareTo(BigInteger.ONE) <= 0);
            bigK = k;
            internalK = field.bigIntegerTointernal(bigK);
        } else {
            internalK = field.bigIntegerTointernal(nonce);
            bigK = nonce;
        }
        // r is the affine x coordinate of k·G, reduced modulo the group order.
        BigInteger r = curve.multiply(internalK, generator).getAffine().getAffineX().mod(order);
        digestValue = finishDigest();
        // The digest bytes are read as an unsigned big-endian integer e.
        messageDigestValue = new BigInteger(1, digestValue);
        // s = k⁻¹·(e + r·d) mod n, where d is the private scalar.
        BigInteger s = modInverse(bigK, order).multiply(messageDigestValue.add(r.multiply(privateS))).mod(order);
        try {
            dos = new DerOutputStream(100);
            dos.putInteger(r);
            dos.putInteger(s);
            // The two INTEGERs are wrapped in a SEQUENCE tag, giving the encoding SEQUENCE { r, s
            // }.
            return new DerValue(DerValue.tag_Sequence, dos.toByteArray()).toByteArray();
        }
        catch (IOException ioe) {
            throw new SignatureException(stringTable[4]);
        }
    }
    
    @Override
    protected void engineUpdate(byte input)
        throws SignatureException
    {
        messageDigest.update(input);
        dirty = true;
    }
    
    @Override
    protected void engineUpdate(byte[] input, int dataOffset, int dataLength)
        throws SignatureException
    {
        messageDigest.update(input, dataOffset, dataLength);
        dirty = true;
    }
    
    // extended Euclidean algorithm: inverse of k modulo the given modulus
    private BigInteger modInverse(BigInteger k, BigInteger modulus) {
        BigInteger oldr = modulus;
        BigInteger r = k;
        BigInteger olds = BigInteger.ZERO;
        BigInteger s = BigInteger.ONE;
        do {
            BigInteger quotient = oldr.divide(r);
            BigInteger temp = r;
            r = oldr.subtract(quotient.multiply(temp));
            oldr = temp;
            temp = s;
            s = olds.subtract(quotient.multiply(temp));
            olds = temp;
        } while (r.compareTo(BigInteger.ZERO) > 0);
        return olds.mod(modulus);
    }
    
    @Override
    protected boolean engineVerify(byte[] sig) throws SignatureException {
        BigInteger r;
        BigInteger s;
        byte[] digestValue;
        BigInteger messageDigestValue;
        BigInteger sInv;
        BigInteger u1;
        BigInteger u2;
        BigInteger v;
        // The parameters and the public point W are rebuilt from the public key on each verify.
        paramSpec = ECUtils.getPrimeParameterSpec(publicKey.getParams());
        if (paramSpec == null) {
            throw new SignatureException(stringTable[6]);
        }
        curve = ECUtils.getPrimeCurve(paramSpec.getCurve());
        field = (PrimeField) curve.getField();
        generator = curve.toEllipticPoint(paramSpec.getGenerator());
        publicPoint = curve.toEllipticPoint(publicKey.getW());
        order = paramSpec.getOrder();
        cofactor = paramSpec.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        // The digest is finished before the signature is parsed, so the fed data is used up even
        // when parsing fails.
        digestValue = finishDigest();
        try {
            DerInputStream dis = new DerInputStream(sig, 0, sig.length, false);
            // Exactly two elements are required, and no bytes may follow the sequence. Any other
            // shape is reported as a SignatureException.
            DerValue[] value = dis.getSequence(2);
            if (value.length != 2 || dis.available() != 0) {
                throw new IOException(stringTable[8]);
            }
            r = value[0].getInteger();
            s = value[1].getInteger();
        }
        catch (IOException e) {
            throw new SignatureException(stringTable[7] + e);
        }
        // r and s must both lie in [1, order-1]. Values outside that range make the check return
        // false instead of throwing.
        if (r.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (s.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (r.compareTo(order) >= 0)
            return false;
        if (s.compareTo(order) >= 0)
            return false;
        messageDigestValue = new BigInteger(1, digestValue);
        sInv = modInverse(s, order);
        // u1 = e·s⁻¹ and u2 = r·s⁻¹ mod n. The signature holds only if the x coordinate of u1·G +
        // u2·W, reduced mod n, equals r.
        u1 = messageDigestValue.multiply(sInv).mod(order);
        u2 = r.multiply(sInv).mod(order);
        v = curve.add(curve.multiply(field.bigIntegerTointernal(u1), generator), curve.multiply(field.bigIntegerTointernal(u2), publicPoint)).getAffine().getAffineX().mod(order);
        return v.compareTo(r) == 0;
    }
    // strings are stored XOR-masked with a five-value key
    private static final String[] stringTable;
    static {
        // Nine error texts, indexed by the throw sites above and decoded once when the class is
        // loaded.
        String[] strings = new String[9];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        stringTable = strings;
    }

    /**
     * XORs each character with a key value chosen by its position modulo 5. Applying the method
     * twice returns the input. The result is interned.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int size = cs.length;
        for (int idx = 0; size > idx; ++idx) {
            char c = cs[idx];
            int off;
            switch (idx%5) {
                case  0:
                    off = 6;
                    break;
                case  1:
                    off = 118;
                    break;
                case  2:
                    off = 35;
                    break;
                case  3:
                    off = 121;
                    break;
                default:
                    off = 43;
            }
            cs[idx] = (char) (c ^ off);
        }
        return (new String(cs)).intern();
    }
}
