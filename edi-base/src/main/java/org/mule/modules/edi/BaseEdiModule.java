/*
 * Gives EDI modules shared services: counters and a seen-identifier cache kept in a Mule object
 * store under per-key locks, loading and caching of EDI schemas, lookup of the B2B provider, and
 * recording of transmissions with it. doStart must run before any counter or cache call, because
 * it sets the lock factory and, when none was configured, the object store. loadSchemas fills the
 * structure cache that getSchema checks before reading a schema file. loadB2BProvider must succeed
 * before trackInboundTransmission, which uses the transmission factory and provider it sets.
 */
package org.mule.modules.edi;

import com.lanteren.df.edi.schema.EdiSchema;
import com.lanteren.df.edi.schema.EdiSchemaVersion;
import com.lanteren.df.edi.schema.YamlReader;
import com.mulesoft.api.b2b.B2BProvider;
import com.mulesoft.api.b2b.B2BProviderException;
import com.mulesoft.api.b2b.Direction;
import com.mulesoft.api.b2b.config.QueryObject;
import com.mulesoft.api.b2b.factory.Factory;
import com.mulesoft.api.b2b.transmission.Transmission;
import com.mulesoft.api.b2b.transmission.TransmissionContext;
import com.mulesoft.api.b2b.transmission.TransmissionSession;
import com.mulesoft.api.b2b.transmission.TransmissionType;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.util.lock.LockFactory;

import scala.collection.convert.WrapAsJava$;

public abstract class BaseEdiModule {
    /**
     * Whitespace text written following each segment.
     */
    public static enum SegmentWhitespace {
        /**
         * Each constant holds the literal text written after a segment; NONE writes nothing.
         */
        NONE(""), LF("\n"), LFCR("\r\n"), CR("\r");
        public final String whitespace;

        private SegmentWhitespace(String ws) {
            this.whitespace = ws;
        }
    }

    /**
     * Volatile so a thread that sees a non-null provider outside the lock in loadB2BProvider also
     * sees the factories written before it.
     */
    protected volatile B2BProvider b2bProvider;
    protected Factory<QueryObject> queryObjectFactory;
    protected Factory<Transmission> transmissionFactory;

    private EdiSchema combinedSchema;
    /**
     * Holds counters, string identifiers and cached identifiers in one key space, so callers must
     * keep their keys distinct.
     */
    private ObjectStore counterObjectStore;
    private LockFactory lockFactory;

    /**
     * A store set here before doStart takes precedence over the registry default.
     */
    public synchronized void setCounterObjectStore(ObjectStore<? extends Serializable> counterObjectStore) {

        this.counterObjectStore = counterObjectStore;
    }

    public abstract List<String> getSchemas();
    
    // Registry used to look up shared services.
    protected abstract MuleRegistry getRegistry();
    
    /**
     * Keyed by the path that schemaPath builds, for example "/x12/005010/850.esl" on a system
     * whose file separator is "/", so getSchema finds entries that loadSchemas put.
     */
    private Map<String,EdiSchema.Structure> loadedSchemas = new ConcurrentHashMap<String,EdiSchema.Structure>();  

    public EdiSchema getCombinedSchema() {
        return combinedSchema;
    }

    /**
     * Code to run on module start.
     */
    protected void doStart() {
        // The lock factory is read from the Mule context here, so the counter and cache methods
        // fail if called before doStart.
        MuleContext ctx = (MuleContext)getRegistry().lookupObject(
            "_muleContext");
        this.lockFactory = ctx.getLockFactory();
        // If we don't have a configured object store for this module, try to find the default
        // user object store and use that instead.
        if (counterObjectStore == null) {
            this.counterObjectStore = (ObjectStore) getRegistry().lookupObject(
                "_defaultUserObjectStore");
            if (counterObjectStore == null) {
                throw new IllegalArgumentException("Unable to acquire an object store.");
            }
        }
    } 
    
    /**
     * Get the text form of a value, or a fallback when the value is null.
     * @return the value text, or the fallback.
     */
    protected String nonnull (Serializable value, String fallback) {
        return (value != null) ? value.toString() : fallback;
    } 
    
    protected boolean isEmpty (String s) {
        return (s == null) || (s.length() == 0);
    } 
    
    /**
     * A key whose value is already non-null is left alone, and an empty or null default never adds
     * the key.
     */
    protected void setNullDefault (String key, String dflt, Map<String,Object> map) {
        if ((map.get(key) == null) && !isEmpty(dflt)) {
            map.put(key, dflt);
        }
    } 
    
    /**
     * Returns the text unchanged when it is between minl and maxl characters inclusive and holds
     * only ASCII letters and digits; for example "AB12" with bounds 2 and 15 passes, while "AB-12"
     * fails on '-'.
     */
    protected String validateIdProperty (String text, int minl, int maxl, String name) {
        int length = text.length();
        if (length < minl) {
            throw new IllegalArgumentException("Value '" + text + "' too short for " + name);
        }
        if (length > maxl) {
            throw new IllegalArgumentException("Value '" + text + "' too long for " + name);
        }
        for (int i = 0; i < length; i++) {
            char chr = text.charAt(i);
            if (((chr < 'A') || (chr > 'Z'))
                && ((chr < 'a') || (chr > 'z'))
                && ((chr < '0') || (chr > '9')))
            {
                throw new IllegalArgumentException("Character '" + chr + "' not allowed"
                    + " in id value " + name);
            }
        }
        return text;
    } // end of validateIdProperty(String, int, int, String)
    
    /**
     * Character.isAlphabetic and isDigit also reject non-ASCII letters and digits; any other
     * character, punctuation or whitespace included, is accepted.
     */
    protected Character validateSeparator (Character separator, String name) {
        char chr = separator;
        if (Character.isAlphabetic(chr) || Character.isDigit(chr)) {
            throw new IllegalArgumentException("Invalid separator or substitution character " + chr
                + " for " + name);
        }
        return separator;
    } // end of validateSeparator(Character, String)
    
    /**
     * The first call for a key returns initial and stores it; each later call returns the stored
     * value plus one, so with initial 1 the sequence is 1, 2, 3.
     */
    protected Integer getNextInteger (String key, int initial) {
        Lock lock = this.lockFactory.createLock(key);
        // tryLock does not wait, so a key already locked by another caller causes the
        // RuntimeException below instead of blocking.
        if (lock.tryLock()) {
            try {
                Integer value;
                if (counterObjectStore.contains(key)) {
                    value = (Integer) counterObjectStore.retrieve(key);
                    value = value.intValue() + 1;
                    // The old entry is removed before storing the new one because Mule object
                    // stores reject a store under a key that already exists.
                    counterObjectStore.remove(key);
                } else {
                    value = initial;
                }
                counterObjectStore.store(key, value);
                return value;
            } catch (ObjectStoreException e) {
                throw new RuntimeException("Could not increment number " + key, e);
            }
            finally {
                lock.unlock();
            }
        }
        throw new RuntimeException("Could not acquire lock to increment number " + key);
    } // end of getNextInteger(String,int)
    
    /**
     * Works like getNextInteger but with Long values, so a key must not be shared between the two,
     * as the cast on retrieve would fail.
     */
    protected Long getNextLong (String key, long initial) {
        Lock lock = this.lockFactory.createLock(key);
        if (lock.tryLock()) {
            try {
                Long value;
                if (counterObjectStore.contains(key)) {
                    value = (Long) counterObjectStore.retrieve(key);
                    value = value + 1L;
                    counterObjectStore.remove(key);
                } else {
                    value = initial;
                }
                counterObjectStore.store(key, value);
                return value;
            } catch (ObjectStoreException e) {
                throw new RuntimeException("Could not increment number " + key, e);
            }
            finally {
                lock.unlock();
            }
        }
        throw new RuntimeException("Could not acquire lock to increment number " + key);
    } // end of getNextLong(String, long)
    
    /**
     * Increments the trailing decimal digits of value, keeping any prefix and staying within
     * maxlen characters, and wraps when the count would grow too long; "AB099" with maxlen 5 gives
     * "AB100", and "AB999" with maxlen 5 gives "AB000".
     */
    protected String incrementString (String value, int maxlen) {
        long intValue;
        int digitLen = value.length();
        // Scans back from the end, leaving digitLen as the length of the non-digit prefix; for
        // "AB099" it stops at 'B' with digitLen 2.
        for ( ; digitLen > 0; digitLen--) {
            char digit = value.charAt(digitLen - 1);
            if (digit < '0' || digit > '9') {
                break;
            }
        }
        // With no trailing digits the count starts at zero, so "AB" with maxlen 3 becomes "AB1".
        intValue = (digitLen < value.length()) ? Long.parseLong(value.substring(digitLen)) : 0L;
        String digitValue = Long.toString(intValue + 1L);
        // trim is how many characters the result would exceed maxlen by; for "AB999" it is 2 + 4 -
        // 5 = 1, so the leading '1' of "1000" is dropped.
        int trim = digitLen + digitValue.length() - maxlen;
        if (trim > 0) {
            // Fails when the prefix alone leaves no room for a digit; "AB" with maxlen 2 gives
            // trim 1 against the one-digit "1".
            if (trim >= digitValue.length()) {
                throw new RuntimeException("Unable to increment string already at maximum length");
            }
            digitValue = digitValue.substring(trim);
        }
        return value.substring(0, digitLen) + digitValue;
    } // end of incrementString(String, int)
    
    /**
     * The first call for a key returns initial; each later call returns the stored string advanced
     * by incrementString, with the same lock and remove-then-store steps as getNextInteger.
     */
    protected String getNextString (String key, String initial, int maxlen) {
        Lock lock = this.lockFactory.createLock(key);
        if (lock.tryLock()) {
            try {
                String value;
                if (counterObjectStore.contains(key)) {
                    value = incrementString(
                        counterObjectStore.retrieve(key).toString(), maxlen);
                    counterObjectStore.remove(key);
                } else {
                    value = initial;
                }
                counterObjectStore.store(key, value);
                return value;
            } catch (ObjectStoreException e) {
                throw new RuntimeException("Could not update identifier " + key, e);
            }
            finally {
                lock.unlock();
            }
        }
        throw new RuntimeException("Could not acquire lock to update identifier " + key);
    } // end of getNextString(String, String, int)
    
    /**
     * Returns true the first time an identifier is seen and false on each repeat, which lets a
     * caller detect duplicates; only the key's presence is checked, never its stored value.
     */
    public boolean cacheIdentifier (String ident) {
        Lock lock = this.lockFactory.createLock(ident);
        if (lock.tryLock()) {
            try {
                if (counterObjectStore.contains(ident)) {
                    return false;
                }
                counterObjectStore.store(ident, "");
                return true;
            } catch (ObjectStoreException e) {
                throw new RuntimeException("Could not cache identifier " + ident, e);
            }
            finally {
                lock.unlock();
            }
        }
        throw new RuntimeException("Could not acquire lock to cache identifier " + ident);
    } // end of cacheIdentifier(String)

    /**
     * Lower-cases type and version but not ident, so identifiers must match the case used in
     * schema structure names.
     */
    private static String schemaPath (String type, String version, String ident) {
        return File.separator + type.toLowerCase() + File.separator
            + version.toLowerCase() + File.separator + ident + ".esl";
    } // end of schemaPath(String, String, String)

    /**
     * Returns merged unchanged when acks is null, otherwise the result of merging each structure
     * in list order.
     */
    private static EdiSchema mergeAcks (List<EdiSchema.Structure> acks, EdiSchema merged) {
        if (acks != null) {
            for (EdiSchema.Structure struct : acks) {
                merged = merged.merge(struct);
            }
        }
        return merged;
    } // end of mergeAcks(List<EdiSchema.Structure>, EdiSchema)
    
    /**
     * Each configured schema is read, its structures are cached by path, and the schemas are
     * combined; all must share one EDI version, and a null or empty list yields an empty schema of
     * dfltVersion.
     */
    protected void loadSchemas (List<EdiSchema.Structure> acks, EdiSchemaVersion dfltVersion) {
        EdiSchema merged = null;
        List<String> schemas = this.getSchemas();
        if ((schemas != null) && !schemas.isEmpty()) {
            YamlReader yamlrdr = new YamlReader();
            for (String path : schemas) {
                // Any failure while reading one schema, the version conflict below included, is
                // rethrown wrapped with that schema's path.
                try (InputStream is = yamlrdr.findSchema(path, new String[] { "" })) {
                    EdiSchema schema = yamlrdr.loadYaml(new InputStreamReader(is), new String[0]);
                    Map<String,EdiSchema.Structure> map = WrapAsJava$.MODULE$.mapAsJavaMap(
                        schema.structures());
                    for (String ident : map.keySet()) {
                        // This ends up being redundant with getSchema(), but its already
                        // been loaded and parsed so the only added cost is computing
                        // the hash path.
                        EdiSchemaVersion version = schema.ediVersion();
                        // The path is built from the schema's own EDI form and version, so
                        // getSchema with the same type, version and ident finds this structure
                        // without rereading the file.
                        String key = schemaPath(version.ediForm().text(),
                            version.version(), ident);
                        this.loadedSchemas.put(key, map.get(ident));
                    }
                    if (merged == null)
                        merged = schema;
                    else {
                        if (!merged.ediVersion().equals(schema.ediVersion())) {
                            throw new IllegalArgumentException(
                                "Configured schema version conflict ("
                                + merged.ediVersion().version() + " vs. "
                                + schema.ediVersion().version() + ")");
                        }
                        merged = merged.merge(schema);
                    }
                    merged = (merged == null) ? schema : merged.merge(schema);
                } catch (Exception e) {
                    throw new RuntimeException("Could not load schema " + path, e);
                }
            } // end of schemas processing loop
        } else {
            merged = new EdiSchema(dfltVersion);
        }
        // Acknowledgment structures are merged last, on top of either the configured schemas or
        // the empty default.
        merged = mergeAcks(acks, merged);
        this.combinedSchema = merged;
    } // end of loadSchemas(List<EdiSchema.Structure>, EdiSchemaVersion)

    /**
     * Returns the cached structure for the path when present; otherwise it loads the file at that
     * path and caches the named structure.
     */
    protected EdiSchema.Structure getSchema (String type, String version, String ident) {
        // Builds the same path as schemaPath; the two must stay identical or entries put by
        // loadSchemas are never found.
        String path = File.separator + type.toLowerCase() + File.separator
            + version.toLowerCase() + File.separator + ident + ".esl";
        EdiSchema.Structure structure = this.loadedSchemas.get(path);
        if (structure == null) {
            YamlReader yamlrdr = new YamlReader();
            try (InputStream is = yamlrdr.findSchema(path, new String[] { "" })) {
                EdiSchema schema = yamlrdr.loadYaml(new InputStreamReader(is),
                    new String[0]);
                // Scala Map.apply throws when ident is absent from the file, and that failure is
                // wrapped into the RuntimeException below.
                structure = schema.structures().apply(ident);
                // Two threads missing the same path may each load the file; the map then keeps
                // whichever structure is put last.
                this.loadedSchemas.put(path, structure);
                return structure;
            } catch (Exception e) {
                throw new RuntimeException(
                    "Could not load schema " + ident + " from path " + path, e);
            }
        }
        return structure;
    } // end of getSchema(String, String, String)

    /**
     * Load the B2B provider service from the registry, if not already loaded.
     * @throws Exception
     */
    protected void loadB2BProvider () throws Exception {
        // Try to connect B2B Provider
        if (b2bProvider == null) {
            // The factories are set only once a provider is found, and before the provider is, so a
            // thread that sees the provider sees them too. Every failure, including the not-found
            // case, is rethrown wrapped in the same message.
            synchronized (this) {
                try {
                    B2BProvider provider = getRegistry()
                        .lookupObject(B2BProvider.class);
                    if (provider == null) {
                        throw new Exception("Could not find B2B Provider. Configure"
                            + " B2B Connector to register an implementation of "
                            + "B2B Provider.");
                    } else {
                        queryObjectFactory = provider.getFactoryResolver()
                            .getFactory(QueryObject.class);
                        transmissionFactory = provider.getFactoryResolver()
                            .getFactory(Transmission.class);
                        b2bProvider = provider;
                    }
                } catch (Exception e) {
                    throw new Exception("An error occurred while trying to read from "
                        + "registered B2B Provider", e);
                }
            }
        }
    } // end of loadB2BProvider()

    /**
     * Attaches the current event id and any session stored on the message under
     * "b2bTransmissionSession" to a new context, then has the provider write the transmission and
     * returns the session it gives back.
     */
    protected TransmissionSession trackTransmission(B2BProvider b2bProvider,
        MuleEvent muleEvent, Direction direction, Transmission transmission,
        TransmissionType transmissionType)
        throws B2BProviderException
    {
        // Get Transmission Session from Invocation Property
        TransmissionSession transmissionSession = (TransmissionSession) muleEvent
            .getMessage().getInvocationProperty("b2bTransmissionSession");
        // Create Transmission Context
        Factory<TransmissionContext> transmissionContextFactory = b2bProvider
            .getFactoryResolver().getFactory(TransmissionContext.class);
        TransmissionContext transmissionContext = transmissionContextFactory
            .create();
        transmissionContext.setMuleEventId(muleEvent.getId());
        transmissionContext.setTransmissionSession(transmissionSession);
        // Write the transmission
        return b2bProvider.writeTransmission(
            direction, transmission, transmissionContext, transmissionType);
    } // end of trackTransmission(B2BProvider, MuleEvent, Direction, Transmission, TransmissionType)
    
    /**
     * Builds an inbound transmission from the raw payload and parsed content, records it, and
     * saves the returned session on the message so later tracking in the same flow uses it.
     */
    protected TransmissionSession trackInboundTransmission(MuleEvent muleEvent, byte[] payload,
        Map<String,Object> parsedContent, TransmissionType transmissionType)
        throws B2BProviderException
    {
        // Create Transmission and sets the payload.
        Transmission transmission = transmissionFactory.create();
        // The file name is added only when the inbound message carries an "originalFilename"
        // property.
        String filename = (String) muleEvent.getMessage().getInboundProperty(
            "originalFilename");
        if (filename != null) {
            transmission.put("filename", filename);
        }
        transmission.put("content", payload);
        transmission.put("edi", parsedContent);
        transmission.put("muleEventId", muleEvent.getId());
        // Uses the provider field, so loadB2BProvider must have succeeded earlier.
        TransmissionSession transmissionSession = trackTransmission(b2bProvider,
            muleEvent, Direction.INBOUND, transmission, transmissionType);
        // Set the Transmission Session as Invocation Property
        muleEvent.getMessage().setInvocationProperty(
            "b2bTransmissionSession", transmissionSession);
        return transmissionSession;
    } // end of trackInboundTransmission(MuleEvent, byte[], Map<String,Object>, TransmissionType)

} // end of class BaseEdiModule
