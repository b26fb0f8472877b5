package org.mule.modules.edi;

import com.lanteren.df.edi.schema.EdiSchema;

import java.util.List;
import java.util.Map;

import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.common.metadata.datatype.DataType;

import scala.collection.convert.WrapAsJava$;

/**
 * Describes the maps of EDI data shaped by a schema: segments as objects of their values, loops as
 * objects of their segments, with lists where a value, segment or loop repeats.
 */
public abstract class EdiMetaDataBuilder {

    protected final EdiSchema schema;

    public EdiMetaDataBuilder(EdiSchema schema) {
        this.schema = schema;
    }

    /**
     * Describes one structure's set or message map in the container.
     */
    protected abstract void buildStructure(EdiSchema.Structure structure, boolean addErrors, DynamicObjectBuilder<?> container);

    /**
     * Adds the values of a segment or composite: a simple field per element, an object per
     * composite, a list where the value repeats.
     */
    protected void buildSegmentComps(List<EdiSchema.SegmentComponent> comps, DynamicObjectBuilder<?> container) {
        for (EdiSchema.SegmentComponent comp : comps) {
            if (comp instanceof EdiSchema.CompositeComponent) {
                List<EdiSchema.SegmentComponent> parts = ((EdiSchema.CompositeComponent) comp).composite().comps();
                if (comp.count() == 1) {
                    buildSegmentComps(parts, container.addDynamicObjectField(comp.key()));
                } else {
                    buildSegmentComps(parts, container.addList(comp.key()).ofDynamicObject(comp.key()));
                }
            } else {
                EdiSchema.Element element = ((EdiSchema.ElementComponent) comp).element();
                if (comp.count() == 1) {
                    container.addSimpleField(comp.key(), dataType(comp.key(), element));
                } else {
                    container.addList(comp.key()).ofPojo(javaType(element));
                }
            }
        }
    }

    /**
     * Adds an object under the version key holding a list of set or message maps for each
     * structure of the schema.
     */
    protected void buildStructures(DynamicObjectBuilder<?> container, String versionKey, boolean addErrors) {
        DynamicObjectBuilder<?> version = container.addDynamicObjectField(versionKey);
        Map<String, EdiSchema.Structure> structures = WrapAsJava$.MODULE$.mapAsJavaMap(schema.structures());
        for (EdiSchema.Structure structure : structures.values()) {
            buildStructure(structure, addErrors, version.addList(structure.ident()).ofDynamicObject(structure.ident()));
        }
    }

    /**
     * Adds the segments and loops of a structure in order.
     */
    protected void buildStructureDetails(EdiSchema.Structure structure, DynamicObjectBuilder<?> container) {
        buildItems(structure.items(), container);
    }

    private void buildItems(List<EdiSchema.StructureComponent> items, DynamicObjectBuilder<?> container) {
        for (EdiSchema.StructureComponent item : items) {
            DynamicObjectBuilder<?> target = (item.count() == 1) ? container.addDynamicObjectField(item.key())
                : container.addList(item.key()).ofDynamicObject(item.key());
            if (item instanceof EdiSchema.LoopComponent) {
                buildItems(((EdiSchema.LoopComponent) item).items(), target);
            } else {
                buildSegmentComps(((EdiSchema.ReferenceComponent) item).segment().comps(), target);
            }
        }
    }

    private static DataType dataType(String key, EdiSchema.Element element) {
        // The fixed-width ISA date and time are read as a Calendar and the milliseconds of the day.
        if ("ISA09".equals(key)) {
            return DataType.DATE_TIME;
        }
        if ("ISA10".equals(key)) {
            return DataType.INTEGER;
        }
        Class<?> type = javaType(element);
        return (type == Integer.class) ? DataType.INTEGER : (type == String.class) ? DataType.STRING : DataType.DECIMAL;
    }

    private static Class<?> javaType(EdiSchema.Element element) {
        switch (element.type()) {
            case NUMBER:
                return (element.decimals() == 0) ? Integer.class : java.math.BigDecimal.class;
            case REAL:
                return java.math.BigDecimal.class;
            default:
                return String.class;
        }
    }
}
