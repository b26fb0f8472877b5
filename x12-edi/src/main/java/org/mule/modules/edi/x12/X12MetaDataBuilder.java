/*
 * Builds the Mule metadata model for X12 messages from a combined schema. build adds the read-side
 * fields (delimiters, generated 997 or 999 acknowledgments, generated and received TA1 lists,
 * errors) or the write-side fields (TA1s to send, interchange and group headers). It then adds a
 * transactions map for the schema's version. buildStructure lays out a transaction set inside ISA,
 * GS and ST header fields, and the base class adds the set's own segments.
 */
package org.mule.modules.edi.x12;

import com.lanteren.df.edi.schema.EdiSchema;
import com.lanteren.df.edi.schema.SchemaJavaValues;
import com.lanteren.df.edi.schema.X12Acknowledgment;
import com.lanteren.df.edi.schema.X12Error;
import com.lanteren.df.edi.schema.X12SchemaDefs;

import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.common.metadata.builder.DynamicObjectFieldBuilder;
import org.mule.common.metadata.datatype.DataType;
import org.mule.modules.edi.EdiMetaDataBuilder;

import scala.collection.convert.WrapAsJava$;

public class X12MetaDataBuilder extends EdiMetaDataBuilder {
    
    public X12MetaDataBuilder(EdiSchema combinedSchema) {
    	super(combinedSchema);
    }
	
	/**
	 * Adds a list of X12Error objects under the error-list key.
	 */
	private void addErrors(DynamicObjectBuilder<?> container) {
		container
		.addList(SchemaJavaValues.errorListKey())
		.ofPojo(X12Error.class);
	}    

	/**
	 * The ISA components come as a Scala sequence, converted to a Java list for the base-class
	 * builder.
	 */
	private void addInterchangeHeader(DynamicObjectBuilder<?> container, boolean errors) {
		DynamicObjectFieldBuilder<?> inter = container.addDynamicObjectField(SchemaJavaValues.interchangeKey());
		buildSegmentComps(
				WrapAsJava$.MODULE$.seqAsJavaList(X12SchemaDefs.ISASegment().components()), inter);
		
		if(errors) {
			addErrors(inter);
		}
	}

	private void addGroupHeader(DynamicObjectBuilder<?> container, boolean errors) {
		DynamicObjectFieldBuilder<?> group = container.addDynamicObjectField(SchemaJavaValues.groupKey());
		buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(X12SchemaDefs.GSSegment().components()), group);
		
		if(errors) {
			addErrors(group);
		}
	}
	
	/**
	 * read is true for parsed input and false for output to write; use999 picks the 999 over the
	 * 997 acknowledgment layout.
	 */
	public void build(DynamicObjectBuilder<?> root, boolean read, boolean use999) {
        if(read) {
            //delimiter characters from header
            root.addSimpleField(SchemaJavaValues.delimiterCharacters(), DataType.STRING);
        	
            //generate acks trans sets
            EdiSchema.Structure ackTrans;
            if (use999) 
            	ackTrans = X12Acknowledgment.trans999();
            else
            	ackTrans = X12Acknowledgment.trans997();
            
            DynamicObjectBuilder<?> ackMap = root.addList(SchemaJavaValues.functionalAcksGenerated()).ofDynamicObject(ackTrans.ident());
    		// Built without error lists, since generated acknowledgments carry no parse errors.
    		buildStructure(ackTrans, false, ackMap);

            //generate acks interchange
            DynamicObjectBuilder<?> ta1Map1 = root.addList(SchemaJavaValues.interchangeAcksGenerated()).ofDynamicObject(X12Acknowledgment.segTA1().ident());
        	buildSegmentComps(
        			WrapAsJava$.MODULE$.seqAsJavaList(X12Acknowledgment.segTA1().components()),
        			ta1Map1);

            //received acks interchange
            DynamicObjectBuilder<?> ta1Map2 = root.addList(SchemaJavaValues.interchangeAcksReceived()).ofDynamicObject(X12Acknowledgment.segTA1().ident());
        	buildSegmentComps(
        			WrapAsJava$.MODULE$.seqAsJavaList(X12Acknowledgment.segTA1().components()),
        			ta1Map2);
        	
        	addErrors(root);
        } else {
            //interchange send acks
            DynamicObjectBuilder<?> ta1Map = root.addList(SchemaJavaValues.interchangeAcksToSend()).ofDynamicObject(X12Acknowledgment.segTA1().ident());
        	buildSegmentComps(
        			WrapAsJava$.MODULE$.seqAsJavaList(X12Acknowledgment.segTA1().components()),
        			ta1Map);

        	// The write side gets interchange and group header fields at the root, without error
        	// lists.
        	addInterchangeHeader(root, false);
    		addGroupHeader(root, false);
        }		

		DynamicObjectFieldBuilder<?> verMap = root.addDynamicObjectField(X12SchemaDefs.transactionsMap());
		// The version key is "v" plus the schema version, for example "005010" becomes "v005010".
		buildStructures(verMap, "v" + schema.ediVersion().version(), read);
	}

	/**
	 * When addErrors is true, error lists are added at the ISA, GS and transaction-set levels.
	 */
	protected void buildStructure(EdiSchema.Structure structure, boolean addErrors, DynamicObjectBuilder<?> container) {
		addInterchangeHeader(container, addErrors);
		addGroupHeader(container, addErrors);	
		if (addErrors) {
			addErrors(container);
		}
		DynamicObjectFieldBuilder<?> set = container.addDynamicObjectField(X12SchemaDefs.setKey());
		buildSegmentComps(
				WrapAsJava$.MODULE$.seqAsJavaList(X12SchemaDefs.STSegment().components()), set);		

		buildStructureDetails(structure, container);
	}
}
