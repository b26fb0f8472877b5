/*
 * Holds EDIFACT settings as plain fields with getters and setters, grouped as receive-side parser
 * strictness, duplicate checks, send-side encoding and separators, numbering, and message
 * parameters. No method holds any logic: each setter stores its argument and each getter returns
 * it.
 */
package org.mule.modules.edi.edifact;

import com.lanteren.df.edi.lexical.EdifactConstants;

import org.mule.modules.edi.BaseEdiModule;

/**
 * No constructor is declared, so every boolean field starts false and every Character, enum and
 * String field starts null. No setter checks its argument, so null or conflicting values are
 * stored exactly as given.
 */
public class EdifactConfig
{
    // Lexical parser settings
    private Character stringSubstitutionChar;
    /**
     * These parser flags all start false, so strict handling has to be switched on flag by flag.
     */
    private boolean valueLengthErrorFail;
    private boolean invalidCharacterInValueFail;
    private boolean wrongValuesRepeatsFail;
    private boolean unknownSegmentFail;
    private boolean segmentOutOfOrderFail;
    private boolean unusedSegmentPresentFail;
    private boolean wrongSegmentsRepeatsFail;
    
    // Duplicate handling
    private boolean requireUniqueInterchangeReferences;
    /**
     * Group and message uniqueness are separate flags, so either one can be on while the other is
     * off.
     */
    private boolean requireUniqueGroupNumbers;
    private boolean requireUniqueMessageNumbers;             
    
    // Sending parameters
    private EdifactEdiModule.EdifactCharacterEncoding characterEncoding;
    /**
     * Holds one SyntaxVersion constant, or null when never set.
     */
    private EdifactConstants.SyntaxVersion sendSyntaxVersion;
    /**
     * The separators are boxed Characters, so null is distinct from every real character. Nothing
     * here checks that the five separators differ from each other.
     */
    private Character dataSeparator;
    private Character componentSeparator;
    private Character repetitionSeparator;
    private Character segmentTerminator;  
    private Character releaseCharacter;
    /**
     * Typed as BaseEdiModule.SegmentWhitespace and null until set.
     */
    private BaseEdiModule.SegmentWhitespace lineEnding;
    private boolean alwaysSendUNA;   // When true, a UNA is sent even if using default characters.
    
    // Numbering
    private boolean sendGroups;
    /**
     * Numbering flags default to false, like every boolean here.
     */
    private boolean sendUniqueGroupNumbers;
    private boolean sendUniqueMessageNumbers;        
    /**
     * Starting numbers are kept as Strings, so leading zeros or non-digit text pass through
     * unchanged.
     */
    private String initialInterchangeNumber;
    private String initialGroupNumber;
    private String initialMessageNumber;
    
    // Parameters for messages
    private boolean ackRequested;
    /**
     * Boxed Character that stays null until a default is set.
     */
    private Character defaultTestIndicator;
    
    /**
     * Boolean properties use "is" getters and object properties use "get" getters, following the
     * JavaBeans pattern, so property names map directly onto fields.
     */
    public boolean isValueLengthErrorFail()
    {
        return valueLengthErrorFail;
    }
    public void setValueLengthErrorFail(boolean valueLengthErrorFail)
    {
        this.valueLengthErrorFail = valueLengthErrorFail;
    }
    /**
     * May return null. A caller that unboxes with charValue() must check for null first.
     */
    public Character getStringSubstitutionChar()
    {
        return stringSubstitutionChar;
    }
    public void setStringSubstitutionChar(Character stringSubstitutionChar)
    {
        this.stringSubstitutionChar = stringSubstitutionChar;
    }
    public boolean isInvalidCharacterInValueFail()
    {
        return invalidCharacterInValueFail;
    }
    public void setInvalidCharacterInValueFail(boolean invalidCharacterInValueFail)
    {
        this.invalidCharacterInValueFail = invalidCharacterInValueFail;
    }
    public boolean isWrongValuesRepeatsFail()
    {
        return wrongValuesRepeatsFail;
    }
    public void setWrongValuesRepeatsFail(boolean wrongValuesRepeatsFail)
    {
        this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
    }
    public boolean isUnknownSegmentFail()
    {
        return unknownSegmentFail;
    }
    public void setUnknownSegmentFail(boolean unknownSegmentFail)
    {
        this.unknownSegmentFail = unknownSegmentFail;
    }
    public boolean isSegmentOutOfOrderFail()
    {
        return segmentOutOfOrderFail;
    }
    public void setSegmentOutOfOrderFail(boolean segmentOutOfOrderFail)
    {
        this.segmentOutOfOrderFail = segmentOutOfOrderFail;
    }
    public boolean isUnusedSegmentPresentFail()
    {
        return unusedSegmentPresentFail;
    }
    public void setUnusedSegmentPresentFail(boolean unusedSegmentPresentFail)
    {
        this.unusedSegmentPresentFail = unusedSegmentPresentFail;
    }
    public boolean isWrongSegmentsRepeatsFail()
    {
        return wrongSegmentsRepeatsFail;
    }
    public void setWrongSegmentsRepeatsFail(boolean wrongSegmentsRepeatsFail)
    {
        this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
    }
    /**
     * Interchange-reference uniqueness has its own flag, independent of the group and message
     * flags below.
     */
    public boolean isRequireUniqueInterchangeReferences()
    {
        return requireUniqueInterchangeReferences;
    }
    public void setRequireUniqueInterchangeReferences(boolean requireUniqueInterchangeReferences)
    {
        this.requireUniqueInterchangeReferences = requireUniqueInterchangeReferences;
    }
    public boolean isRequireUniqueGroupNumbers()
    {
        return requireUniqueGroupNumbers;
    }
    public void setRequireUniqueGroupNumbers(boolean requireUniqueGroupNumbers)
    {
        this.requireUniqueGroupNumbers = requireUniqueGroupNumbers;
    }
    public boolean isRequireUniqueMessageNumbers()
    {
        return requireUniqueMessageNumbers;
    }
    public void setRequireUniqueMessageNumbers(boolean requireUniqueMessageNumbers)
    {
        this.requireUniqueMessageNumbers = requireUniqueMessageNumbers;
    }
    public EdifactEdiModule.EdifactCharacterEncoding getCharacterEncoding()
    {
        return characterEncoding;
    }
    public void setCharacterEncoding(EdifactEdiModule.EdifactCharacterEncoding characterEncoding)
    {
        this.characterEncoding = characterEncoding;
    }
    /**
     * Returns the enum constant itself, not its name. Any text form must be converted before it is
     * stored.
     */
    public EdifactConstants.SyntaxVersion getSendSyntaxVersion()
    {
        return sendSyntaxVersion;
    }
    public void setSendSyntaxVersion(EdifactConstants.SyntaxVersion sendSyntaxVersion)
    {
        this.sendSyntaxVersion = sendSyntaxVersion;
    }
    /**
     * Like the other separator getters, this can return null when the value was never configured.
     */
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
    public Character getReleaseCharacter()
    {
        return releaseCharacter;
    }
    public void setReleaseCharacter(Character releaseCharacter)
    {
        this.releaseCharacter = releaseCharacter;
    }
    public BaseEdiModule.SegmentWhitespace getLineEnding()
    {
        return lineEnding;
    }
    public void setLineEnding(BaseEdiModule.SegmentWhitespace lineEnding)
    {
        this.lineEnding = lineEnding;
    }
    /**
     * Defaults to false, so with default characters nothing here forces a UNA.
     */
    public boolean isAlwaysSendUNA()
    {
        return alwaysSendUNA;
    }
    public void setAlwaysSendUNA(boolean alwaysSendUNA)
    {
        this.alwaysSendUNA = alwaysSendUNA;
    }
    public boolean isSendGroups()
    {
        return sendGroups;
    }
    public void setSendGroups(boolean sendGroups)
    {
        this.sendGroups = sendGroups;
    }
    public boolean isSendUniqueGroupNumbers()
    {
        return sendUniqueGroupNumbers;
    }
    public void setSendUniqueGroupNumbers(boolean sendUniqueGroupNumbers)
    {
        this.sendUniqueGroupNumbers = sendUniqueGroupNumbers;
    }
    public boolean isSendUniqueMessageNumbers()
    {
        return sendUniqueMessageNumbers;
    }
    public void setSendUniqueMessageNumbers(boolean sendUniqueMessageNumbers)
    {
        this.sendUniqueMessageNumbers = sendUniqueMessageNumbers;
    }
    /**
     * Returned exactly as stored, with no parsing or increment.
     */
    public String getInitialInterchangeNumber()
    {
        return initialInterchangeNumber;
    }
    public void setInitialInterchangeNumber(String initialInterchangeNumber)
    {
        this.initialInterchangeNumber = initialInterchangeNumber;
    }
    public String getInitialGroupNumber()
    {
        return initialGroupNumber;
    }
    public void setInitialGroupNumber(String initialGroupNumber)
    {
        this.initialGroupNumber = initialGroupNumber;
    }
    public String getInitialMessageNumber()
    {
        return initialMessageNumber;
    }
    public void setInitialMessageNumber(String initialMessageNumber)
    {
        this.initialMessageNumber = initialMessageNumber;
    }
    public boolean isAckRequested()
    {
        return ackRequested;
    }
    public void setAckRequested(boolean ackRequested)
    {
        this.ackRequested = ackRequested;
    }
    /**
     * Returns null unless setDefaultTestIndicator has been called.
     */
    public Character getDefaultTestIndicator()
    {
        return defaultTestIndicator;
    }
    public void setDefaultTestIndicator(Character defaultTestIndicator)
    {
        this.defaultTestIndicator = defaultTestIndicator;
    }
}
