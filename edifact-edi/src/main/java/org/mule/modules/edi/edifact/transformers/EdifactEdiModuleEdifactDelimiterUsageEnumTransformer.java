package org.mule.modules.edi.edifact.transformers;

import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.modules.edi.edifact.EdifactEdiModule;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Converts a String into the EdifactDelimiterUsage constant with the identical name.
 */
public class EdifactEdiModuleEdifactDelimiterUsageEnumTransformer
    extends AbstractTransformer
    implements DiscoverableTransformer
{

    /**
     * Starts at 1. Among transformers matching the same source and return types, the higher
     * weighting is chosen.
     */
    private int weighting = 1;

    public EdifactEdiModuleEdifactDelimiterUsageEnumTransformer() {
        super();
        registerSourceType(DataTypeFactory.create(String.class));
        setReturnClass(EdifactEdiModule.EdifactDelimiterUsage.class);
        setName("EdifactEdiModuleEdifactDelimiterUsageEnumTransformer");
    }

    protected Object doTransform(Object src, String encoding)
        throws TransformerException
    {
        // The lookup is exact and case-sensitive. Unknown or differently cased names raise
        // IllegalArgumentException, a null name raises NullPointerException, and neither is turned
        // into a TransformerException.
        return Enum.valueOf(EdifactEdiModule.EdifactDelimiterUsage.class, (String) src);
    }

    /**
     * Returns the weighting for this transfomer. If there are multiple transformers that match a source and return types,
     * then the weighting is used to determine which transformer to use.  The higher the weighting the more likely it is to
     * be used.
     * 
     * @return the weighting for this transfomer
     */
    public int getPriorityWeighting() {
        return weighting;
    }

    /**
     * Sets the weighting for this transfomer.  If there are multiple transformers that match a source and return types,
     * then the weighting is used to determine which transformer to use.  The higher the weighting the more likely it is to
     * be used.
     * 
     * @param weighting the weighting for this transfomer
     */
    public void setPriorityWeighting(int weighting) {
        this.weighting = weighting;
    }

}
