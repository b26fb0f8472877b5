/*
 * Converts a String payload into the EdifactConstants.SyntaxVersion constant with the same name.
 * The constructor registers String as the accepted source type and SyntaxVersion as the return
 * class, so the transformer can be matched by type. Its priority weighting starts at 1 and can be
 * changed through the setter.
 */
package com.lanteren.df.edi.lexical.transformers;

import com.lanteren.df.edi.lexical.EdifactConstants;

import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Transforms a string into a corresponding EdifactConstants.SyntaxVersion enum value.
 */
public class EdifactConstantsSyntaxVersionEnumTransformer extends AbstractTransformer implements DiscoverableTransformer
{
    private int weighting = 1;

    public EdifactConstantsSyntaxVersionEnumTransformer()
    {
        super();
        registerSourceType(DataTypeFactory.create(String.class));
        setReturnClass(EdifactConstants.SyntaxVersion.class);
        setName("EdifactConstantsSyntaxVersionEnumTransformer");
    }
    
    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        // Enum.valueOf needs the exact constant name, so any other text throws
        // IllegalArgumentException. A non-String source fails at the cast with ClassCastException.
        return Enum.valueOf(EdifactConstants.SyntaxVersion.class, (String)src);
    }

    @Override
    public int getPriorityWeighting()
    {
        return weighting;
    }

    @Override
    public void setPriorityWeighting(int weighting)
    {
        this.weighting = weighting;
    }
}
