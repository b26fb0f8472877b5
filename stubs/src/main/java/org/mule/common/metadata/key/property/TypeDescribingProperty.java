/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata.key.property;

/**
 * Says that a metadata key describes the input or the output of an operation.
 */
public class TypeDescribingProperty {

    public enum TypeScope {
        INPUT, OUTPUT
    }

    private final TypeScope typeScope;
    private final String methodName;

    public TypeDescribingProperty(TypeScope typeScope, String methodName) {
        this.typeScope = typeScope;
        this.methodName = methodName;
    }

    @Override
    public String toString() {
        return typeScope + " of " + methodName;
    }
}
