/*
 * Supplies Mule metadata for the X12 module. Keys come from the base class's standard list, and
 * getMetaData builds a dynamic object named after the key id. It fills that object from the
 * module's combined schema with X12MetaDataBuilder, in read mode for "InMessage" and write mode
 * for "OutMessage", with 999 or 997 acknowledgments chosen by the module.
 */
package org.mule.modules.edi.x12;

import java.util.List;

import javax.inject.Inject;

import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.builder.DefaultMetaDataBuilder;
import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.modules.edi.BaseEdiMetaData;

public class X12EdiMetaData extends BaseEdiMetaData {

    /**
     * Filled by injection, and setModule allows setting it directly.
     */
    @Inject
    protected X12EdiModule module;

    @Override
    public X12EdiModule getModule() {
        return module;
    }

    public void setModule(X12EdiModule module) {
        this.module = module;
    }
    
	public List<MetaDataKey> getMetaDataKeys() {
        return getStandardMetaDataKeys();
	}

	public MetaData getMetaData(MetaDataKey metaDataKey) {
        DynamicObjectBuilder<?> dynamicObject = new DefaultMetaDataBuilder().createDynamicObject(metaDataKey.getId());
        
        // Any other key id gives an empty object that carries only the key id as its name.
        if ("InMessage".equals(metaDataKey.getId())) {
            new X12MetaDataBuilder(module.getCombinedSchema()).build(dynamicObject, true, module.isGenerate999Acks());
        } 
        else if ("OutMessage".equals(metaDataKey.getId())) {
            new X12MetaDataBuilder(module.getCombinedSchema()).build(dynamicObject, false, module.isGenerate999Acks());
        } 
        
  		MetaDataModel model = dynamicObject.build();       
        return new DefaultMetaData(model);
	}
}
