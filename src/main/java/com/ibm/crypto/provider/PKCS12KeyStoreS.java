/*
 * Implements a KeyStoreSpi that keeps entries in memory and reads and writes them as a PKCS#12
 * PFX. engineLoad parses the PFX and verifies its MAC. It then pairs each private key with a
 * certificate chain found by a trial signature and files the results under friendly names or under
 * aliases built from certificate fields. engineStore decrypts each held key with the password it
 * receives and writes keys and certificates into a new PFX. Aliases are lowercased on every insert
 * and lookup, and the methods that change or serialize the table synchronize on it.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class PKCS12KeyStoreS extends KeyStoreSpi
{
    /**
     * Creation date reported for every alias; it is set once in the static initializer.
     */
    private static Date creationDate;

    /**
     * Maps each lowercased alias to a PrivateKeyEntry, ShroudedKeyEntry, CertificateEntry or
     * UnkeyedCertEntry. Key entries hold encrypted key bytes and an optional chain; certificate
     * entries hold one certificate.
     */
    private Hashtable entries;

    /**
     * Fixed bytes that buildChain signs with a candidate private key and then verifies with each
     * certificate's public key.
     */
    private static final byte[] signingData;

    /**
     * Set by engineLoad. It stays null until then, or when the lookup fails, and in that case the
     * getters return stored certificates unchanged.
     */
    private CertificateFactory certFactory;

    /**
     * Class that the getters test certificates against before re-creating them; it is null when
     * Class.forName fails.
     */
    private static Class providerClass;

    /**
     * Message, property, algorithm and provider texts, looked up by position; each one is produced
     * by decode in the static initializer.
     */
    private static final String[] strings;

    /**
     * Runs once per class load. A failing class lookup is swallowed, so the keystore still works
     * with providerClass left null.
     */
    static
    {
        // All 23 slots are filled before the array is published, so every later strings[n] read
        // sees a decoded value.
        final String[] decoded = new String[23];
        for (int index = 0; index < decoded.length; index++)
            decoded[index] = decode("");
        strings = decoded;
        creationDate = new Date(0L);
        // getBytes uses the platform default charset, so the bytes that buildChain signs follow
        // that charset.
        signingData = decode("").getBytes();
        providerClass = null;
        try
        {
            providerClass = Class.forName(decode(""));
        }
        catch (Exception e)
        {
        }
    }

    // XOR-decodes an embedded string constant
    private static String decode(String s)
    {
        // Works on a copy of the characters, so the argument string is left unchanged.
        char[] ca = s.toCharArray();
        for (int i = 0, n = ca.length; i < n; i++)
        {
            int key;
            // The mask repeats every five characters. For position 7, 7 % 5 is 2, so that
            // character takes the third value. Because XOR is its own inverse, running decode
            // twice gives back the input.
            switch (i % 5)
            {
                case 0:
                    key = 69;
                    break;

                case 1:
                    key = 16;
                    break;

                case 2:
                    key = 5;
                    break;

                case 3:
                    key = 89;
                    break;

                default:
                    key = 34;
                    break;
            }
            ca[i] ^= key;
        }
        // Interning lets equal decoded texts share one String instance.
        return new String(ca).intern();
    }

    /**
     * entries starts empty and certFactory null; no certificate factory is chosen until engineLoad
     * is called.
     */
    public PKCS12KeyStoreS()
    {
        entries = new Hashtable();
        certFactory = null;
    }

    /**
     * Returns null for unknown aliases and for certificate-only entries. For key entries it parses
     * the stored bytes as an EncryptedPrivateKeyInfo and hands them to a KeyProtector built from
     * the given password. A parse failure becomes an UnrecoverableKeyException, while decryption
     * errors come from KeyProtector.decrypt.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {

        Object entry;
        Key key = null;
        // Lowercasing matches the form used by every put, so lookups ignore case; a null alias
        // throws NullPointerException here.
        entry = entries.get(alias.toLowerCase());

        if (entry == null || entry instanceof CertificateEntry || entry instanceof UnkeyedCertEntry)
            return null;

        // Both key entry types share this protector; the two branches differ only in the entry
        // class and the failure message.
        KeyProtector keyProtector = new KeyProtector(password);
        if (entry instanceof PrivateKeyEntry)
        {
            byte[] encryptedKey = ((PrivateKeyEntry) entry).encryptedKey;
            EncryptedPrivateKeyInfo encodedKeyInfo;
            try
            {
                encodedKeyInfo = new EncryptedPrivateKeyInfo(encryptedKey);
            }
            catch (IOException ex)
            {
                throw new UnrecoverableKeyException(strings[19]);
            }
            key = keyProtector.decrypt(encodedKeyInfo);
        }
        else
        {
            if (entry instanceof ShroudedKeyEntry)
            {
                byte[] encryptedKey = ((ShroudedKeyEntry) entry).encryptedKey;
                EncryptedPrivateKeyInfo encodedKeyInfo;
                try
                {
                    encodedKeyInfo = new EncryptedPrivateKeyInfo(encryptedKey);
                }
                catch (IOException ex)
                {
                    throw new UnrecoverableKeyException(strings[18]);
                }
                key = keyProtector.decrypt(encodedKeyInfo);
            }
        }
        return key;
    }

    /**
     * Returns a copy of the stored chain array, so callers can't reorder or replace the stored
     * elements. Certificate entries have no chain and yield null.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {

        Object entry;
        Certificate[] chain = null;

        entry = entries.get(alias.toLowerCase());
        if (entry == null)
            return null;
        if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry) entry).chain != null)
            chain = ((PrivateKeyEntry) entry).chain.clone();
        else if (entry instanceof ShroudedKeyEntry && ((ShroudedKeyEntry) entry).chain != null)
            chain = ((ShroudedKeyEntry) entry).chain.clone();
        if (chain == null)
            return null;
        // Without a factory from engineLoad, or with a null first element, the copy is returned as
        // stored.
        if (certFactory == null)
            return chain;
        if (chain[0] == null)
            return chain;
        // Only the first certificate is tested. When providerClass is unknown, or the first
        // certificate already is one of its instances, no certificate is re-created.
        if (providerClass == null || providerClass.isInstance(chain[0]))
            return chain;
        // Each non-null certificate is rebuilt from its encoding through certFactory. One that
        // fails keeps its stored object while the others are still converted.
        for (int i = 0; i < chain.length; i++)
            if (chain[i] != null)
            {
                Certificate cert = chain[i];
                try
                {
                    byte[] encoded = chain[i].getEncoded();
                    ByteArrayInputStream bs = new ByteArrayInputStream(encoded);
                    chain[i] = certFactory.generateCertificate(bs);
                }
                catch (Exception e)
                {
                    chain[i] = cert;
                }
            }

        return chain;

    }

    /**
     * Certificate entries give their own certificate, and key entries give the first element of
     * their chain.
     */
    @Override
    public Certificate engineGetCertificate(String alias)
    {
        Object entry;
        Certificate cert;

        cert = null;
        entry = entries.get(alias.toLowerCase());
        if (entry == null)
            return null;
        if (entry instanceof CertificateEntry)
            cert = ((CertificateEntry) entry).certificate;
        else if (entry instanceof UnkeyedCertEntry)
            cert = ((UnkeyedCertEntry) entry).certificate;
        else if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry) entry).chain != null)
            cert = ((PrivateKeyEntry) entry).chain[0];
        else if (entry instanceof ShroudedKeyEntry && ((ShroudedKeyEntry) entry).chain != null)
            cert = ((ShroudedKeyEntry) entry).chain[0];
        if (cert == null)
            return null;
        if (certFactory == null)
            return cert;
        // The test here is the reverse of the chain getter: re-creation happens only when the
        // certificate is an instance of providerClass.
        if (providerClass == null)
            return cert;
        if (!providerClass.isInstance(cert))
            return cert;
        // Any failure while encoding or generating is swallowed, and the stored certificate is
        // returned.
        Certificate result = cert;
        try
        {
            byte[] encoded = cert.getEncoded();
            ByteArrayInputStream bs = new ByteArrayInputStream(encoded);
            result = certFactory.generateCertificate(bs);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * The alias is ignored, so even an absent alias gets the same date.
     */
    @Override
    public Date engineGetCreationDate(String alias)
    {
        return creationDate;
    }

    /**
     * Only PrivateKey values are accepted. The key is encrypted at once under the given password
     * and the optional chain is copied. The new entry replaces whatever the alias held,
     * certificate entries included.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate chain[]) throws KeyStoreException
    {
        synchronized (entries)
        {
            try
            {
                KeyProtector encrypter = new KeyProtector(password);

                if (key instanceof PrivateKey)
                {
                    PrivateKeyEntry entry = new PrivateKeyEntry(this);
                    entry.encryptedKey = encrypter.encrypt((PrivateKey) key);
                    if (chain != null)
                    {
                        // A one-certificate chain skips the check. Longer ones must link each
                        // issuer to the next subject and contain no duplicates.
                        if (chain.length > 1 && !hasConsistentChain(chain))
                        {
                            throw new KeyStoreException(strings[8]);
                        }
                        entry.chain = chain.clone();
                    }
                    entries.put(alias.toLowerCase(), entry);
                }
                else
                {
                    throw new KeyStoreException();
                }
            }
            catch (Exception ex)
            {
                // Every failure, including the two thrown above, is rethrown as a
                // KeyStoreException carrying only the message, so the cause is dropped. The bare
                // exception for a non-private key yields a null message.
                throw new KeyStoreException(ex.getMessage());
            }
        }
    }

    /**
     * Storing pre-protected key bytes is not supported; every call throws.
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate chain[]) throws KeyStoreException
    {
        throw new KeyStoreException(strings[17]);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        synchronized (entries)
        {
            Object entryObject = entries.get(alias.toLowerCase());
            // A certificate can replace another certificate entry but never a key entry under the
            // same alias.
            if (entryObject != null && (entryObject instanceof PrivateKeyEntry || entryObject instanceof ShroudedKeyEntry))
            {
                throw new KeyStoreException(strings[9]);
            }
            CertificateEntry entry = new CertificateEntry(this);
            entry.certificate = cert;
            entries.put(alias.toLowerCase(), entry);
        }
    }

    /**
     * Removing an absent alias does nothing.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        synchronized (entries)
        {
            entries.remove(alias.toLowerCase());
        }
    }

    @Override
    public Enumeration engineAliases()
    {
        // The enumeration yields the lowercased aliases and reads the live table, not a snapshot.
        return entries.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias)
    {
        return entries.containsKey(alias.toLowerCase());
    }

    @Override
    public int engineSize()
    {
        return entries.size();
    }

    /**
     * True only for the two key entry classes; unknown aliases give false.
     */
    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        boolean result = false;
        Object entryObject = entries.get(alias.toLowerCase());
        if (entryObject == null)
            return result;
        if (entryObject instanceof PrivateKeyEntry || entryObject instanceof ShroudedKeyEntry)
            result = true;
        return result;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        boolean result = false;
        Object entry = entries.get(alias.toLowerCase());
        if (entry == null)
            return result;
        if (entry instanceof CertificateEntry || entry instanceof UnkeyedCertEntry)
            result = true;
        return result;
    }

    /**
     * Scans in table order and returns the first alias whose certificate, or first chain element,
     * equals cert. Key entries without a chain are skipped. The returned alias is the stored
     * lowercase form.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        Enumeration e = entries.keys();
        while (e.hasMoreElements())
        {
            String alias = (String) e.nextElement();
            Object entry = entries.get(alias);
            Certificate entryCertificate;
            if (entry instanceof CertificateEntry)
            {
                entryCertificate = ((CertificateEntry) entry).certificate;
            }
            else if (entry instanceof UnkeyedCertEntry)
            {
                entryCertificate = ((UnkeyedCertEntry) entry).certificate;
            }
            else if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry) entry).chain != null)
            {
                entryCertificate = ((PrivateKeyEntry) entry).chain[0];
            }
            else if (entry instanceof ShroudedKeyEntry && ((ShroudedKeyEntry) entry).chain != null)
            {
                entryCertificate = ((ShroudedKeyEntry) entry).chain[0];
            }
            else
            {
                continue;
            }
            if (entryCertificate.equals(cert))
                return alias;
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        synchronized (entries)
        {
            if (password == null)
            {
                throw new IllegalArgumentException(strings[21]);
            }
            // Local key IDs start at the current time in milliseconds and rise by one each time
            // one is taken, so items get distinct IDs within one store call.
            long keyId = (new Date()).getTime();
            try
            {
                PFX store = new PFX();
                Enumeration e = entries.keys();
                while (e.hasMoreElements())
                {
                    String alias = (String) e.nextElement();
                    Object entry = entries.get(alias);
                    if (entry instanceof PrivateKeyEntry)
                    {
                        // A key and its chain's first certificate share one ID, and each later
                        // chain certificate gets a new one. With keyId starting at T and a
                        // two-element chain, the key and chain[0] take T and chain[1] takes T+1.
                        // The next entry then starts at T+3.
                        byte[] keyIdBytes = String.valueOf(keyId++).getBytes();
                        KeyProtector decrypter = new KeyProtector(password);
                        byte[] encryptedKey = ((PrivateKeyEntry) entry).encryptedKey;
                        PrivateKey key = (PrivateKey) decrypter.decrypt(new EncryptedPrivateKeyInfo(encryptedKey));
                        store.addPrivateKey(key, alias, keyIdBytes);
                        Certificate chain[] = ((PrivateKeyEntry) entry).chain;
                        if (chain != null)
                            for (int i = 0; i < chain.length; i++)
                            {
                                store.addCertificate(chain[i], alias, keyIdBytes);
                                keyIdBytes = String.valueOf(keyId++).getBytes();
                            }

                    }
                    else if (entry instanceof ShroudedKeyEntry)
                    {
                        byte[] keyIdBytes = String.valueOf(keyId++).getBytes();
                        KeyProtector decrypter = new KeyProtector(password);
                        byte[] encryptedKey = ((ShroudedKeyEntry) entry).encryptedKey;
                        PrivateKey key = (PrivateKey) decrypter.decrypt(new EncryptedPrivateKeyInfo(encryptedKey));
                        // Shrouded entries are written with a null friendly name, so their alias
                        // is not kept in the file.
                        store.addPrivateKey(key, null, keyIdBytes);
                        Certificate chain[] = ((ShroudedKeyEntry) entry).chain;
                        if (chain != null)
                            for (int i = 0; i < chain.length; i++)
                            {
                                store.addCertificate(chain[i], null, keyIdBytes);
                                keyIdBytes = String.valueOf(keyId++).getBytes();
                            }

                    }
                    else if (entry instanceof CertificateEntry)
                    {
                        // Certificate entries keep their alias as the friendly name, while unkeyed
                        // ones below are written with none.
                        byte[] keyIdBytes = String.valueOf(keyId++).getBytes();
                        CertificateEntry certEntry = (CertificateEntry) entry;
                        store.addCertificate(certEntry.certificate, alias, keyIdBytes);
                    }
                    else if (entry instanceof UnkeyedCertEntry)
                    {
                        byte[] keyIdBytes = String.valueOf(keyId++).getBytes();
                        UnkeyedCertEntry certEntry = (UnkeyedCertEntry) entry;
                        store.addCertificate(certEntry.certificate, null, keyIdBytes);
                    }
                }
                // strings[22] is passed with the password to protect. Any exception while
                // building, protecting or encoding becomes an IOException with a prefixed message.
                store.protect(strings[22], password);
                store.encode(stream);
            }
            catch (Exception ex)
            {
                throw new IOException(strings[20] + ex.getMessage());
            }
        }
    }

    /**
     * Loading adds to the current entries without clearing them. The method first picks a
     * certificate factory and returns early on a null stream or password. It then parses the PFX,
     * checks its MAC and adds entries in three passes: items with friendly names, unnamed private
     * and shrouded keys, then certificates not yet used.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        try
        {
            // The factory is requested only when the system property compares lower than
            // strings[2]. A SecurityException from reading the property, or a missing provider,
            // leaves certFactory null.
            String s = System.getProperty(strings[4]);
            if (s.compareTo(strings[2]) < 0)
            {
                try
                {
                    certFactory = CertificateFactory.getInstance(strings[0], strings[6]);
                }
                catch (NoSuchProviderException e)
                {
                    certFactory = null;
                }
            }
        }
        catch (SecurityException e)
        {
            certFactory = null;
        }
        synchronized (entries)
        {
            // A null stream or password still leaves the factory choice above in effect.
            if (stream == null)
                return;
            if (password == null)
                return;
            // The whole stream is read before parsing. A parse failure is wrapped with a fixed
            // message and the cause.
            byte[] buffer = stream.readAllBytes();
            PFX store = null;
            try
            {
                store = new PFX(buffer);
            }
            catch (IOException e)
            {
                throw new IOException(strings[5], e);
            }
            try
            {
                // A MAC that fails to verify with the password stops loading before any entry is
                // added.
                if (!store.verifyMac(password))
                {
                    throw new IOException(strings[7]);
                }
            }
            catch (NoSuchProviderException e)
            {
                // The checked NoSuchProviderException leaves this method undeclared through the
                // generic cast in rethrowUnchecked.
                throw rethrowUnchecked(e);
            }
            String[] friendlyNames = null;
            try
            {
                // A failure here is ignored and leaves friendlyNames null. That skips the named
                // pass, so every item is treated as unnamed.
                friendlyNames = store.getFriendlyNames(password);
            }
            catch (Exception e)
            {

            }
            Certificate[] certs = null;
            PrivateKeyInfo[] privateKeys = null;
            EncryptedPrivateKeyInfo[] shroudedKeys = null;
            Vector certsByName = new Vector();
            Vector privateKeysByName = new Vector();
            Vector shroudedKeysByName = new Vector();
            Vector chainCerts = new Vector();
            try
            {
                certs = store.getCertificates(password);
                privateKeys = store.getPrivateKeys(password);
                shroudedKeys = store.getShroudedKeys(password);
            }
            catch (Exception ex)
            {
                throw new IOException(strings[3] + ex.getMessage());
            }
            // For each friendly name, whatever the PFX lists under it is recorded in the ByName
            // vectors so the later passes can skip it. One entry is made per name: a plain private
            // key takes priority over a shrouded key, and either over certificates.
            if (friendlyNames != null)
                try
                {
                    for (int i = 0; i < friendlyNames.length; i++)
                    {
                        PrivateKeyInfo[] pKeys = store.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
                        EncryptedPrivateKeyInfo[] sKeys = store.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
                        Certificate[] certChain = store.getCertificatesByFriendlyName(password, friendlyNames[i]);
                        if (certChain != null)
                        {
                            for (int j = 0; j < certChain.length; j++)
                                certsByName.add(certChain[j]);

                        }
                        Certificate[] chain = null;
                        if (pKeys != null)
                        {
                            for (int j = 0; j < pKeys.length; j++)
                                privateKeysByName.add(pKeys[j]);

                        }
                        if (sKeys != null)
                        {
                            for (int j = 0; j < sKeys.length; j++)
                                shroudedKeysByName.add(sKeys[j]);

                        }
                        // Only the first key under a name is used. Its chain comes from buildChain
                        // over all certificates, and the chain's first element goes into
                        // chainCerts. This entry encrypts the key as read, not the re-encoded one.
                        if (pKeys != null && pKeys.length != 0)
                        {
                            chain = buildChain(reencodePrivateKey(pKeys[0]), certs);
                            PrivateKeyEntry entry = new PrivateKeyEntry(this);
                            if (chain != null)
                            {
                                entry.chain = chain.clone();
                                chainCerts.add(entry.chain[0]);
                            }
                            KeyProtector encryptor = new KeyProtector(password);
                            entry.encryptedKey = encryptor.encrypt(pKeys[0]);
                            entries.put(friendlyNames[i].toLowerCase(), entry);
                            continue;
                        }
                        if (sKeys != null && sKeys.length != 0)
                        {
                            // The shrouded key is decrypted with the password, re-encoded and
                            // stored as a PrivateKeyEntry, so after loading it is handled like a
                            // plain key.
                            PrivateKey key = reencodePrivateKey(new PrivateKeyInfo(sKeys[0].decrypt(password)));
                            chain = buildChain(key, store.getCertificates(password));
                            PrivateKeyEntry entry = new PrivateKeyEntry(this);
                            if (chain != null)
                            {
                                entry.chain = chain.clone();
                                chainCerts.add(entry.chain[0]);
                            }
                            KeyProtector encryptor = new KeyProtector(password);
                            entry.encryptedKey = encryptor.encrypt(key);
                            entries.put(friendlyNames[i].toLowerCase(), entry);
                            continue;
                        }
                        // A name with only certificates becomes a CertificateEntry holding the
                        // last certificate listed under it.
                        if (certChain == null || certChain.length == 0)
                            continue;
                        CertificateEntry entry = new CertificateEntry(this);
                        entry.certificate = certChain[certChain.length - 1];
                        entries.put(friendlyNames[i].toLowerCase(), entry);
                    }

                }
                catch (Exception ex)
                {
                    throw new IOException(strings[1] + ex.getMessage());
                }
            // If no key had a name, every key is processed; if only some did, the named ones are
            // removed first. Both branches need fewer named keys than keys, so when all keys are
            // named nothing more happens.
            if (privateKeys != null && privateKeys.length != 0)
                if (privateKeysByName.size() == 0)
                {
                    // Keys that match no certificate are skipped. The others become
                    // ShroudedKeyEntry values under the chain's first certificate's serial number,
                    // subject DN and issuer DN joined and lowercased.
                    for (int i = 0; i < privateKeys.length; i++)
                        try
                        {
                            Certificate[] chain = buildChain(reencodePrivateKey(privateKeys[i]), certs);
                            ShroudedKeyEntry entry = new ShroudedKeyEntry(this);
                            if (chain == null)
                                continue;
                            entry.chain = chain.clone();
                            chainCerts.add(entry.chain[0]);
                            KeyProtector encryptor = new KeyProtector(password);
                            entry.encryptedKey = encryptor.encrypt(privateKeys[i]);
                            // The three texts are concatenated without separators, so serial 5
                            // gives "5" followed directly by the subject and issuer strings.
                            String alias = ((X509Certificate) entry.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry.chain[0]).getIssuerDN().toString();
                            entries.put(alias.toLowerCase(), entry);
                        }
                        catch (Exception ex)
                        {
                            throw new IOException(ex.getMessage());
                        }

                }
                else if (privateKeysByName.size() < privateKeys.length)
                {
                    Vector pKeys = new Vector();
                    for (int i = 0; i < privateKeys.length; i++)
                        pKeys.add(privateKeys[i]);

                    // Keys are matched by their encoded bytes. Setting i to the size ends the
                    // inner loop after the first removal, so each named key removes one copy.
                    Enumeration e = privateKeysByName.elements();
                    while (e.hasMoreElements())
                    {
                        PrivateKey key = (PrivateKey) e.nextElement();
                        for (int i = 0; i < pKeys.size(); i++)
                            if (bytesEqual(key.getEncoded(), ((PrivateKey) pKeys.elementAt(i)).getEncoded()))
                            {
                                pKeys.remove(i);
                                i = pKeys.size();
                            }

                    }
                    // The remaining keys are re-encoded and stored encrypted in that form, unlike
                    // the pass above, which encrypts the key as read.
                    if (pKeys.size() != 0)
                        for (int i = 0; i < pKeys.size(); i++)
                            try
                            {
                                PrivateKey key = reencodePrivateKey((PrivateKey) pKeys.elementAt(i));
                                Certificate[] chain = buildChain(key, certs);
                                ShroudedKeyEntry entry = new ShroudedKeyEntry(this);
                                if (chain == null)
                                    continue;
                                entry.chain = chain.clone();
                                chainCerts.add(entry.chain[0]);
                                KeyProtector encryptor = new KeyProtector(password);
                                entry.encryptedKey = encryptor.encrypt(key);
                                String alias = ((X509Certificate) entry.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry.chain[0]).getIssuerDN().toString();
                                entries.put(alias.toLowerCase(), entry);
                            }
                            catch (Exception ex)
                            {
                                throw new IOException(ex.getMessage());
                            }
                }
            // Same scheme for shrouded keys: each one is decrypted with the password before its
            // chain is searched, and named ones are matched by their encode() bytes.
            if (shroudedKeys != null && shroudedKeys.length != 0)
                if (shroudedKeysByName.size() == 0)
                {
                    for (int i = 0; i < shroudedKeys.length; i++)
                        try
                        {
                            PrivateKeyInfo key = new PrivateKeyInfo(shroudedKeys[i].decrypt(password));
                            Certificate[] chain = buildChain(reencodePrivateKey(key), certs);
                            ShroudedKeyEntry entry = new ShroudedKeyEntry(this);
                            if (chain == null)
                                continue;
                            entry.chain = chain.clone();
                            chainCerts.add(entry.chain[0]);
                            KeyProtector encryptor = new KeyProtector(password);
                            entry.encryptedKey = encryptor.encrypt(key);
                            String alias = ((X509Certificate) entry.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry.chain[0]).getIssuerDN().toString();
                            entries.put(alias.toLowerCase(), entry);
                        }
                        catch (Exception ex)
                        {
                            throw new IOException(ex.getMessage());
                        }

                }
                else if (shroudedKeysByName.size() < shroudedKeys.length)
                {
                    Vector sKeys = new Vector();
                    for (int i = 0; i < shroudedKeys.length; i++)
                        sKeys.add(shroudedKeys[i]);

                    Enumeration e = shroudedKeysByName.elements();
                    while (e.hasMoreElements())
                    {
                        EncryptedPrivateKeyInfo sKey = (EncryptedPrivateKeyInfo) e.nextElement();
                        for (int i = 0; i < sKeys.size(); i++)
                            if (bytesEqual(sKey.encode(), ((EncryptedPrivateKeyInfo) sKeys.elementAt(i)).encode()))
                            {
                                sKeys.remove(i);
                                i = sKeys.size();
                            }

                    }
                    if (sKeys.size() != 0)
                        for (int i = 0; i < sKeys.size(); i++)
                            try
                            {
                                PrivateKey key = reencodePrivateKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo) sKeys.elementAt(i)).decrypt(password)));
                                Certificate[] chain = buildChain(key, certs);
                                ShroudedKeyEntry entry = new ShroudedKeyEntry(this);
                                if (chain == null)
                                    continue;
                                entry.chain = chain.clone();
                                chainCerts.add(entry.chain[0]);
                                KeyProtector encryptor = new KeyProtector(password);
                                entry.encryptedKey = encryptor.encrypt(key);
                                String alias = ((X509Certificate) entry.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry.chain[0]).getIssuerDN().toString();
                                entries.put(alias.toLowerCase(), entry);
                            }
                            catch (Exception ex)
                            {
                                throw new IOException(ex.getMessage());
                            }
                }
            // Certificates not yet placed become UnkeyedCertEntry values; with no certificates at
            // all, loading ends here.
            if (certs == null || certs.length == 0)
                return;
            // With no named certificates and no key chains, every certificate gets its own entry
            // under serial number, subject and issuer.
            if (certsByName.size() == 0 && chainCerts.size() == 0)
            {
                for (int i = 0; i < certs.length; i++)
                    try
                    {
                        UnkeyedCertEntry entry = new UnkeyedCertEntry(this);
                        entry.certificate = certs[i];
                        String alias = ((X509Certificate) entry.certificate).getSerialNumber().toString() + ((X509Certificate) entry.certificate).getSubjectDN().toString() + ((X509Certificate) entry.certificate).getIssuerDN().toString();
                        entries.put(alias.toLowerCase(), entry);
                    }
                    catch (Exception ex)
                    {
                        throw new IOException(ex.getMessage());
                    }

                return;
            }
            // Otherwise, named certificates and chain first elements are removed from a working
            // list, matched by serial number and encoding. chainCerts holds only first elements,
            // so the other certificates of key chains remain and receive entries. When at least as
            // many certificates were named as the PFX holds, no unkeyed entry is added.
            if (certsByName.size() < certs.length)
            {
                Vector cs = new Vector();
                for (int i = 0; i < certs.length; i++)
                    cs.add(certs[i]);

                Enumeration e = certsByName.elements();
                while (e.hasMoreElements())
                {
                    Certificate cert = (Certificate) e.nextElement();
                    for (int i = 0; i < cs.size(); i++)
                        if (((X509Certificate) cert).getSerialNumber().compareTo(((X509Certificate) cs.elementAt(i)).getSerialNumber()) == 0 && bytesEqual(cert.getEncoded(), ((X509Certificate) cs.elementAt(i)).getEncoded()))
                            cs.remove(i);

                }
                if (chainCerts.size() != 0)
                {
                    e = chainCerts.elements();
                    while (e.hasMoreElements())
                    {
                        Certificate cert = (Certificate) e.nextElement();
                        for (int i = 0; i < cs.size(); i++)
                            if (((X509Certificate) cert).getSerialNumber().compareTo(((X509Certificate) cs.elementAt(i)).getSerialNumber()) == 0 && bytesEqual(cert.getEncoded(), ((X509Certificate) cs.elementAt(i)).getEncoded()))
                                cs.remove(i);

                    }
                }
                if (cs.size() != 0)
                    for (int i = 0; i < cs.size(); i++)
                    {
                        UnkeyedCertEntry entry = new UnkeyedCertEntry(this);
                        entry.certificate = (Certificate) cs.elementAt(i);
                        // This alias uses serial number and issuer only, unlike the form above
                        // that includes the subject. Certificates sharing both overwrite each
                        // other in the table.
                        String alias = ((X509Certificate) entry.certificate).getSerialNumber().toString() + ((X509Certificate) entry.certificate).getIssuerDN().toString();
                        entries.put(alias.toLowerCase(), entry);
                    }

            }
        }
    }

    /**
     * Rebuilds the key from its PKCS#8 encoding through a KeyFactory of the same algorithm from
     * the provider IBMJCE.getInstance() returns. Later signing in buildChain therefore uses that
     * provider's key class.
     */
    private PrivateKey reencodePrivateKey(PrivateKey oldKey) throws Exception
    {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(oldKey.getEncoded());
        KeyFactory keyFactory = KeyFactory.getInstance(oldKey.getAlgorithm(), IBMJCE.getInstance());
        return keyFactory.generatePrivate(spec);
    }

    /**
     * Compares byte by byte and returns false at the first length or content difference; null
     * arrays throw.
     */
    private boolean bytesEqual(byte[] b1, byte[] b2)
    {
        if (b1.length != b2.length)
            return false;
        for (int i = 0; i < b1.length; i++)
            if (b1[i] != b2[i])
                return false;

        return true;
    }

    /**
     * Finds the first certificate whose public key verifies a signature made by key over
     * signingData, then extends it toward a root by matching issuer names to subject names.
     * Returns null when no certificate matches.
     */
    private Certificate[] buildChain(PrivateKey key, Certificate[] certs) throws Exception
    {

        Certificate[] chain = null;
        Certificate keyCert = null;
        String alg = key.getAlgorithm();
        boolean found = false;
        int index = 0;
        while (!found && index < certs.length)
        {
            Signature signature = null;
            // The signature algorithm follows the key algorithm. For any other algorithm,
            // signature stays null, initSign throws inside the try, and no certificate matches.
            if (alg.equalsIgnoreCase(strings[15]) || alg.equalsIgnoreCase(strings[10]))
            {
                signature = Signature.getInstance(strings[11], IBMJCE.getInstance());
            }
            else if (alg.equalsIgnoreCase(strings[12]))
            {
                signature = Signature.getInstance(strings[13], IBMJCE.getInstance());
            }
            else if (alg.equalsIgnoreCase(strings[14]))
            {
                signature = Signature.getInstance(strings[16], IBMJCE.getInstance());
            }
            // Any failure for one certificate, such as a key type mismatch, only moves on to the
            // next.
            try
            {
                signature.initSign(key);
                signature.update(signingData);
                byte signatureBytes[] = signature.sign();
                signature.initVerify(certs[index].getPublicKey());
                signature.update(signingData);
                if (signature.verify(signatureBytes))
                {
                    found = true;
                    keyCert = certs[index];
                }
            }
            catch (Exception e)
            {
            }
            index++;
        }
        try
        {
            // A matching certificate that verifies with its own public key forms a one-element
            // chain. When that verification throws, the catch below builds a longer chain.
            if (!found)
                return null;
            keyCert.verify(keyCert.getPublicKey());
            chain = new Certificate[1];
            chain[0] = keyCert;
            return chain;
        }
        catch (Exception e)
        {
            found = false;
            int num = 0;
            Vector tChain = new Vector();
            Certificate cert = keyCert;
            tChain.addElement(cert);
            Principal issuer = ((X509Certificate) cert).getIssuerDN();
            while (!found && num < certs.length)
            {
                Principal subject = ((X509Certificate) certs[num]).getSubjectDN();
                if (subject.equals(issuer))
                {
                    // Reaching a certificate already in the chain ends the walk, so issuer loops
                    // cannot repeat forever.
                    if (!tChain.isEmpty() && tChain.contains(certs[num]))
                        break;
                    tChain.addElement(certs[num]);
                    issuer = ((X509Certificate) certs[num]).getIssuerDN();
                    if (subject.equals(issuer))
                        found = true;
                    num = -1;
                }
                num++;
            }
            chain = new Certificate[tChain.size()];
            for (int i = 0; i < chain.length; i++)
                chain[i] = (Certificate) tChain.elementAt(i);

            tChain.removeAllElements();
            return chain;
        }
    }

    /**
     * Checks that each certificate's issuer equals the next one's subject and that no certificate
     * appears twice. [A, A] fails the size test even when A is self-issued.
     */
    private boolean hasConsistentChain(Certificate[] chain)
    {
        X500Principal issuer;
        X500Principal subject;
        for (int i = 0; i < chain.length - 1; i++)
        {
            issuer = ((X509Certificate) chain[i]).getIssuerX500Principal();
            subject = ((X509Certificate) chain[i + 1]).getSubjectX500Principal();
            if (!issuer.equals(subject))
                return false;
        }

        Set set = new HashSet(Arrays.asList(chain));
        return set.size() == chain.length;
    }

    // Rethrows a checked exception that the calling method does not declare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // Type erasure turns the cast into a no-op, so the original checked exception is thrown as
        // it is. The method never returns normally, and its RuntimeException return type lets
        // callers write throw rethrowUnchecked(e).
        throw (T) thrown;
    }

}
