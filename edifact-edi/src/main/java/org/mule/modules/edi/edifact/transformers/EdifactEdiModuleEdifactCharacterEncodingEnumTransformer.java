package org.mule.modules.edi.edifact.transformers;

import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.modules.edi.edifact.EdifactEdiModule;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Converts a String into the EdifactCharacterEncoding constant whose name matches it exactly.
 */
public class EdifactEdiModuleEdifactCharacterEncodingEnumTransformer
    extends AbstractTransformer
    implements DiscoverableTransformer
{

    /**
     * Default priority 1. When several transformers match the same source and return types, the
     * higher weighting wins.
     */
    private int weighting = 1;

    public EdifactEdiModuleEdifactCharacterEncodingEnumTransformer() {
        super();
        registerSourceType(DataTypeFactory.create(String.class));
        setReturnClass(EdifactEdiModule.EdifactCharacterEncoding.class);
        setName("EdifactEdiModuleEdifactCharacterEncodingEnumTransformer");
    }

    protected Object doTransform(Object src, String encoding)
        throws TransformerException
    {
        // Enum.valueOf is exact and case-sensitive. An unknown or differently cased name throws
        // IllegalArgumentException, a null name throws NullPointerException, and a non-String
        // source fails the cast.
        return Enum.valueOf(EdifactEdiModule.EdifactCharacterEncoding.class, (String) src);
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
