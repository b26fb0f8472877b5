/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.transformer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.mule.api.transformer.DataType;
import org.mule.api.transformer.TransformerException;

/**
 * Base of the transformers: checks the source against the registered source types and the
 * result against the return class, and leaves the conversion to doTransform.
 */
public abstract class AbstractTransformer {
    /**
     * Encoding handed to doTransform.
     */
    private static final String ENCODING = StandardCharsets.UTF_8.name();

    private final List<DataType<?>> sourceTypes = new ArrayList<DataType<?>>();
    private Class<?> returnClass = Object.class;
    private String name = getClass().getSimpleName();

    /**
     * Adds a type of source this transformer takes. With none registered, any source is taken.
     */
    protected void registerSourceType(DataType<?> type) {
        sourceTypes.add(type);
    }

    public void setReturnClass(Class<?> returnClass) {
        this.returnClass = returnClass;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Converts a source. A null source goes to doTransform as is.
     *
     * @throws TransformerException when the source is of a type not registered, or the result
     *     is not of the return class
     */
    public Object transform(Object src) throws TransformerException {
        if ((src != null) && !sourceTypes.isEmpty()) {
            boolean accepted = false;
            for (DataType<?> type : sourceTypes) {
                accepted = accepted || type.isCompatibleWith(src.getClass());
            }
            if (!accepted) {
                throw new TransformerException("Transformer " + name + " does not take a source"
                    + " of type " + src.getClass().getName() + ", only " + sourceTypes);
            }
        }
        Object result = doTransform(src, ENCODING);
        if ((result != null) && !returnClass.isInstance(result)) {
            throw new TransformerException("Transformer " + name + " gave a "
                + result.getClass().getName() + " where a " + returnClass.getName()
                + " was due");
        }
        return result;
    }

    protected abstract Object doTransform(Object src, String encoding)
        throws TransformerException;
}
