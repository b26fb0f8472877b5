/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.common.metadata.DefaultPojoMetaDataModel;
import org.mule.common.metadata.DefaultSimpleMetaDataModel;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.ObjectMetaDataModel;
import org.mule.common.metadata.datatype.DataType;

/**
 * Starts metadata models. Each builder keeps what was added to it and makes the models only in
 * build, so fields may be added to a nested builder after it was made.
 */
public class DefaultMetaDataBuilder {

    /**
     * @param name the name of the object
     */
    public DynamicObjectBuilder<DefaultMetaDataBuilder> createDynamicObject(String name) {
        return new ObjectBuilder<DefaultMetaDataBuilder>(name);
    }

    /**
     * Something that gives a model when built.
     */
    private interface ModelSource {
        MetaDataModel build();
    }

    private static class ObjectBuilder<T> implements DynamicObjectFieldBuilder<T>, ModelSource {
        private final String name;
        private final Map<String,ModelSource> fields = new LinkedHashMap<String,ModelSource>();

        ObjectBuilder(String name) {
            this.name = name;
        }

        @Override
        public DynamicObjectBuilder<T> addSimpleField(String fieldName, final DataType dataType) {
            fields.put(fieldName, new ModelSource() {
                @Override
                public MetaDataModel build() {
                    return new DefaultSimpleMetaDataModel(dataType);
                }
            });
            return this;
        }

        @Override
        public DynamicListBuilder<DynamicObjectBuilder<T>> addList(String fieldName) {
            ListBuilder<DynamicObjectBuilder<T>> list = new ListBuilder<DynamicObjectBuilder<T>>(
                fieldName, this);
            fields.put(fieldName, list);
            return list;
        }

        @Override
        public DynamicObjectFieldBuilder<DynamicObjectBuilder<T>> addDynamicObjectField(
            String fieldName)
        {
            ObjectBuilder<DynamicObjectBuilder<T>> object =
                new ObjectBuilder<DynamicObjectBuilder<T>>(fieldName);
            fields.put(fieldName, object);
            return object;
        }

        @Override
        public MetaDataModel build() {
            Map<String,MetaDataModel> models = new LinkedHashMap<String,MetaDataModel>();
            for (Map.Entry<String,ModelSource> field : fields.entrySet()) {
                models.put(field.getKey(), field.getValue().build());
            }
            return new ObjectMetaDataModel(name, models);
        }
    }

    private static class ListBuilder<T> implements DynamicListBuilder<T>, ModelSource {
        private final String name;
        private final T parent;
        private ModelSource element;

        ListBuilder(String name, T parent) {
            this.name = name;
            this.parent = parent;
        }

        @Override
        public T ofPojo(final Class<?> pojoClass) {
            element = new ModelSource() {
                @Override
                public MetaDataModel build() {
                    return new DefaultPojoMetaDataModel(pojoClass);
                }
            };
            return parent;
        }

        @Override
        public DynamicObjectBuilder<?> ofDynamicObject(String objectName) {
            ObjectBuilder<DynamicListBuilder<T>> object =
                new ObjectBuilder<DynamicListBuilder<T>>(objectName);
            element = object;
            return object;
        }

        /**
         * @throws IllegalStateException when no element type was given
         */
        @Override
        public MetaDataModel build() {
            if (element == null) {
                throw new IllegalStateException("List " + name + " has no element type");
            }
            return new ListMetaDataModel(element.build());
        }
    }
}
