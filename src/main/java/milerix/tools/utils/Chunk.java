/*
 * Value object describing one chunk of a table: table id, column, SQL type code, value, a derive
 * function and a format, all mutable through setters. Equality and hashing use only tableId,
 * chunkColumn, sqlType and chunkValue, so two chunks that differ just in deriveFunction or format
 * are equal.
 */
package milerix.tools.utils;

public class Chunk {

  private String tableId;
  private String chunkColumn;
  private int sqlType;
  private String chunkValue;
  private String deriveFunction;
  private String format;

  public Chunk(String tableId, String chunkColumn, int sqlType, String chunkValue,
      String deriveFunction, String format) {
    this.tableId = tableId;
    this.chunkColumn = chunkColumn;
    this.sqlType = sqlType;
    this.chunkValue = chunkValue;
    this.deriveFunction = deriveFunction;
    this.format = format;
    setTableId(tableId);
  }

  public String getChunkColumn() {
    return chunkColumn;
  }

  public void setChunkColumn(String chunkColumn) {
    this.chunkColumn = chunkColumn;
  }

  public int getSqlType() {
    return sqlType;
  }

  public void setSqlType(int sqlType) {
    this.sqlType = sqlType;
  }

  public String getChunkValue() {
    return chunkValue;
  }

  public void setChunkValue(String chunkValue) {
    this.chunkValue = chunkValue;
  }

  public String getDeriveFunction() {
    return deriveFunction;
  }

  public void setDeriveFunction(String deriveFunction) {
    this.deriveFunction = deriveFunction;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getTableId() {
    return tableId;
  }

  public void setTableId(String tableId) {
    this.tableId = tableId;
  }

  /**
   * Mixes the equals fields with multiplier 31, a null field counting as 0; because the fields are
   * mutable, changing one on a chunk already used as a HashSet element or HashMap key strands it
   * in the wrong bucket.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((chunkColumn == null) ? 0 : chunkColumn.hashCode());
    result = prime * result + ((chunkValue == null) ? 0 : chunkValue.hashCode());
    result = prime * result + sqlType;
    result = prime * result + ((tableId == null) ? 0 : tableId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // A null field matches only null in the other chunk; getClass rather than instanceof means a
    // subclass instance never equals a Chunk.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Chunk other = (Chunk) obj;
    if (chunkColumn == null) {
      if (other.chunkColumn != null) {
        return false;
      }
    } else if (!chunkColumn.equals(other.chunkColumn)) {
      return false;
    }
    if (chunkValue == null) {
      if (other.chunkValue != null) {
        return false;
      }
    } else if (!chunkValue.equals(other.chunkValue)) {
      return false;
    }
    if (sqlType != other.sqlType) {
      return false;
    }
    if (tableId == null) {
      if (other.tableId != null) {
        return false;
      }
    } else if (!tableId.equals(other.tableId)) {
      return false;
    }
    return true;
  }

  /**
   * Shows only tableId and chunkValue, so log lines can look identical for chunks that differ in
   * column or type.
   */
  @Override
  public String toString() {
    return "Chunk [tableId=" + tableId + ", chunkValue=" + chunkValue + "]";
  }

}
