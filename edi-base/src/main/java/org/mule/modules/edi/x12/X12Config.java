/*
 * Holds one X12 read or write configuration as plain mutable fields, each stored by its own
 * setter; the separators, encoding, header defaults and starting control numbers can also be read
 * back through getters. Nothing is checked, defaulted or derived here, so the object is only as
 * complete as the caller makes it: an unset boxed field stays null, an unset flag stays false and
 * an unset starting number stays 0. The values are copied in one by one, so a field that is never
 * set keeps its default rather than failing.
 */
package org.mule.modules.edi.x12;

import com.lanteren.df.edi.lexical.X12Constants;

import org.mule.modules.edi.BaseEdiModule;

/**
 * Plain settings bean for one X12 read or write: the module's own settings, or those of a B2B
 * provider config. Only the values that writes read have getters.
 */
public class X12Config
{
    /**
     * Character encoding as the module's own enum. No default is assigned, so it is null until
     * set.
     */
    private X12EdiModule.X12CharacterEncoding characterEncoding;
    /**
     * Already an enum constant here. Unlike a character set name read as text from a provider
     * config and mapped with Enum.valueOf, setting it cannot fail a name lookup.
     */
    private X12Constants.CharacterRestriction stringCharacterSet;
    /**
     * Boxed, so null remains a possible value, which a primitive char field could not hold.
     */
    private Character stringSubstitutionChar;
    /**
     * Free text, stored as given; null when unset.
     */
    private String versionIdentifierSuffix;
    /**
     * The seven fail flags, in the same order as the first seven arguments of X12ParserConfig in
     * the B2B handler. As primitives they default to false.
     */
    private boolean valueLengthErrorFail;
    private boolean invalidCharacterInValueFail;
    private boolean wrongValuesRepeatsFail;
    private boolean unknownsSegmentFail;
    private boolean segmentOutOfOrderFail;
    private boolean unusedSegmentPresentFail;
    private boolean wrongSegmentsRepeatsFail;
    /**
     * Primitive like the fail flags, so it is false unless a setter call makes it true.
     */
    private boolean reportSegmentErrors;
    /**
     * Read-side uniqueness flags for interchange, group and set control numbers. The B2B handler
     * keeps its own group and set flags and takes them from the provider instead.
     */
    private boolean requireUniqueInterchangeNumbers;
    private boolean requireUniqueGroupNumbers;
    private boolean requireUniqueTransactionNumbers;
    /**
     * The module test reads 997 acks when this flag is left false and 999 acks when it is set.
     */
    private boolean generate999Acks;
    /**
     * Kept only through its setter; false by default.
     */
    private boolean includeFASchema;
    /**
     * The four separators are boxed, so each can be null when unset. The setters store any
     * character, including one equal to another separator, without comparison.
     */
    private Character dataSeparator;
    private Character componentSeparator;
    private Character repetitionSeparator;
    private Character segmentTerminator;
    /**
     * Segment line ending as the base module's enum; null until set.
     */
    private BaseEdiModule.SegmentWhitespace lineEnding;
    /**
     * Write-side uniqueness flags; false unless set.
     */
    private boolean sendUniqueGroupNumbers;
    private boolean sendUniqueTransactionNumbers;
    /**
     * Free text, stored as given; null when unset.
     */
    private String implementationConventionReference;
    /**
     * Starting control numbers. Being primitives, they read as 0 when never set, so an unset value
     * cannot be told apart from an explicit 0.
     */
    private int initialInterchangeNumber;
    private int initialGroupNumber;
    private int initialSetNumber;
    /**
     * Primitive, so it reads as false when never set.
     */
    private boolean ackRequested;
    /**
     * Boxed like the separators, so it stays null when unset.
     */
    private Character defaultUsageIndicator;

    public X12EdiModule.X12CharacterEncoding getCharacterEncoding()
    {
        return characterEncoding;
    }

    public void setCharacterEncoding(X12EdiModule.X12CharacterEncoding characterEncoding)
    {
        this.characterEncoding = characterEncoding;
    }

    public X12Constants.CharacterRestriction getStringCharacterSet()
    {
        return stringCharacterSet;
    }

    public void setStringCharacterSet(X12Constants.CharacterRestriction stringCharacterSet)
    {
        this.stringCharacterSet = stringCharacterSet;
    }

    public Character getStringSubstitutionChar()
    {
        return stringSubstitutionChar;
    }

    public void setStringSubstitutionChar(Character stringSubstitutionChar)
    {
        this.stringSubstitutionChar = stringSubstitutionChar;
    }

    public String getVersionIdentifierSuffix()
    {
        return versionIdentifierSuffix;
    }

    public void setVersionIdentifierSuffix(String versionIdentifierSuffix)
    {
        this.versionIdentifierSuffix = versionIdentifierSuffix;
    }

    public void setValueLengthErrorFail(boolean valueLengthErrorFail)
    {
        this.valueLengthErrorFail = valueLengthErrorFail;
    }

    public void setInvalidCharacterInValueFail(boolean invalidCharacterInValueFail)
    {
        this.invalidCharacterInValueFail = invalidCharacterInValueFail;
    }

    public void setWrongValuesRepeatsFail(boolean wrongValuesRepeatsFail)
    {
        this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
    }

    public void setUnknownsSegmentFail(boolean unknownsSegmentFail)
    {
        this.unknownsSegmentFail = unknownsSegmentFail;
    }

    public void setSegmentOutOfOrderFail(boolean segmentOutOfOrderFail)
    {
        this.segmentOutOfOrderFail = segmentOutOfOrderFail;
    }

    public void setUnusedSegmentPresentFail(boolean unusedSegmentPresentFail)
    {
        this.unusedSegmentPresentFail = unusedSegmentPresentFail;
    }

    public void setWrongSegmentsRepeatsFail(boolean wrongSegmentsRepeatsFail)
    {
        this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
    }

    public void setReportSegmentErrors(boolean reportSegmentErrors)
    {
        this.reportSegmentErrors = reportSegmentErrors;
    }

    public void setRequireUniqueInterchangeNumbers(boolean requireUniqueInterchangeNumbers)
    {
        this.requireUniqueInterchangeNumbers = requireUniqueInterchangeNumbers;
    }

    public void setRequireUniqueGroupNumbers(boolean requireUniqueGroupNumbers)
    {
        this.requireUniqueGroupNumbers = requireUniqueGroupNumbers;
    }

    public void setRequireUniqueTransactionNumbers(boolean requireUniqueTransactionNumbers)
    {
        this.requireUniqueTransactionNumbers = requireUniqueTransactionNumbers;
    }

    public void setGenerate999Acks(boolean generate999Acks)
    {
        this.generate999Acks = generate999Acks;
    }

    public void setIncludeFASchema(boolean includeFASchema)
    {
        this.includeFASchema = includeFASchema;
    }

    public Character getDataSeparator()
    {
        return dataSeparator;
    }

    public void setDataSeparator(Character dataSeparator)
    {
        this.dataSeparator = dataSeparator;
    }

    public Character getComponentSeparator()
    {
        return componentSeparator;
    }

    public void setComponentSeparator(Character componentSeparator)
    {
        this.componentSeparator = componentSeparator;
    }

    public Character getRepetitionSeparator()
    {
        return repetitionSeparator;
    }

    public void setRepetitionSeparator(Character repetitionSeparator)
    {
        this.repetitionSeparator = repetitionSeparator;
    }

    public Character getSegmentTerminator()
    {
        return segmentTerminator;
    }

    public void setSegmentTerminator(Character segmentTerminator)
    {
        this.segmentTerminator = segmentTerminator;
    }

    public BaseEdiModule.SegmentWhitespace getLineEnding()
    {
        return lineEnding;
    }

    public void setLineEnding(BaseEdiModule.SegmentWhitespace lineEnding)
    {
        this.lineEnding = lineEnding;
    }

    public boolean isSendUniqueGroupNumbers()
    {
        return sendUniqueGroupNumbers;
    }

    public void setSendUniqueGroupNumbers(boolean sendUniqueGroupNumbers)
    {
        this.sendUniqueGroupNumbers = sendUniqueGroupNumbers;
    }

    public boolean isSendUniqueTransactionNumbers()
    {
        return sendUniqueTransactionNumbers;
    }

    public void setSendUniqueTransactionNumbers(boolean sendUniqueTransactionNumbers)
    {
        this.sendUniqueTransactionNumbers = sendUniqueTransactionNumbers;
    }

    public String getImplementationConventionReference()
    {
        return implementationConventionReference;
    }

    public void setImplementationConventionReference(String implementationConventionReference)
    {
        this.implementationConventionReference = implementationConventionReference;
    }

    public int getInitialInterchangeNumber()
    {
        return initialInterchangeNumber;
    }

    public void setInitialInterchangeNumber(int initialInterchangeNumber)
    {
        this.initialInterchangeNumber = initialInterchangeNumber;
    }

    public int getInitialGroupNumber()
    {
        return initialGroupNumber;
    }

    public void setInitialGroupNumber(int initialGroupNumber)
    {
        this.initialGroupNumber = initialGroupNumber;
    }

    public int getInitialSetNumber()
    {
        return initialSetNumber;
    }

    public void setInitialSetNumber(int initialSetNumber)
    {
        this.initialSetNumber = initialSetNumber;
    }

    public boolean isAckRequested()
    {
        return ackRequested;
    }

    public void setAckRequested(boolean ackRequested)
    {
        this.ackRequested = ackRequested;
    }

    public Character getDefaultUsageIndicator()
    {
        return defaultUsageIndicator;
    }

    public void setDefaultUsageIndicator(Character defaultUsageIndicator)
    {
        this.defaultUsageIndicator = defaultUsageIndicator;
    }
}
