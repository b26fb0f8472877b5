/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata.datatype;

/**
 * Kinds of value a metadata model describes.
 */
public enum DataType {
    STRING, NUMBER, INTEGER, DECIMAL, DATE_TIME, BOOLEAN, POJO, MAP, LIST
}
