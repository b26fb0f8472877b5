package com.lanteren.df.edi.schema;

/**
 * The EDI form and version that a schema describes, such as X12 "005010" or EDIFACT "D96A".
 */
public class EdiSchemaVersion {
  private final EdiSchema.EdiForm ediForm;
  private final String version;

  public EdiSchemaVersion(EdiSchema.EdiForm ediForm, String version) {
    this.ediForm = ediForm;
    this.version = version;
  }

  public EdiSchema.EdiForm ediForm() {
    return ediForm;
  }

  public String version() {
    return version;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof EdiSchemaVersion)) {
      return false;
    }
    EdiSchemaVersion other = (EdiSchemaVersion)obj;
    return ediForm == other.ediForm && version.equals(other.version);
  }

  @Override
  public int hashCode() {
    return ediForm.hashCode() * 31 + version.hashCode();
  }

  @Override
  public String toString() {
    return ediForm.text() + " " + version;
  }
} // end of class EdiSchemaVersion
