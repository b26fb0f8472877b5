package org.mule.modules.edi;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.MetaDataKey;

/**
 * Metadata of an EDI module: the keys of what its read returns ("InMessage") and what its write
 * takes ("OutMessage"), in the category named after the metadata class.
 */
public abstract class BaseEdiMetaData {

    public abstract BaseEdiModule getModule();

    public List<MetaDataKey> getStandardMetaDataKeys() {
        List<MetaDataKey> keys = new ArrayList<MetaDataKey>();
        for (String id : new String[] { "InMessage", "OutMessage" }) {
            DefaultMetaDataKey key = new DefaultMetaDataKey(id, id);
            key.setCategory(getClass().getSimpleName());
            keys.add(key);
        }
        return keys;
    }
}
