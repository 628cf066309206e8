package com.ralreza.util;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.List;

/**
 * A simple formatter for fixed-width console / listener display.
 * 
 */
public class ConsoleFormatter {
  /**
   * The logger.
   */
  protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

  /**
   * Constant to represent an empty space for padding.
   */
  private static final int FILL_SPACE = 10;

  /**
   * Constant to represent a dash padding.
   */
  private static final int FILL_DASH = 20;

  /**
   * Constant to represent a star padding.
   */
  private static final int FILL_STAR = 30;

  /**
   * The width.
   */
  private int width = 80;

  /**
   * The indent.
   */
  private int indent;

  /**
   * The column count.
   */
  private int columnCount = 1;

  /**
   * The padding.
   */
  private int padding = 1;

  /**
   * Output string buffer.
   */
  private StringBuffer buffer;

  /**
   * Creates a new console formatter.
   */
  public ConsoleFormatter() {

  }

  /**
   * Creates a new console formatter with specified column count.
   *
   * @param numColumns
   *          the number of output column for this formatter
   */
  public ConsoleFormatter(final int numColumns) {
    // The width stays at 80, the indent at 0 and the padding at 1 unless changed through the
    // setters.
    this.columnCount = numColumns;
  }

  /**
   * Creates a new console formatter with specified column count and indent level.
   *
   * @param numColumns
   *          the number of output column for this formatter
   * @param indentLevel
   *          the indent level
   */
  public ConsoleFormatter(final int numColumns, final int indentLevel) {
    this.columnCount = numColumns;
    this.indent = indentLevel;
  }

  /**
   * Convenience method for adding padding only filler between columns.
   *
   * @param fields
   *          the fields to be included in the output
   * 
   * @throws ConsoleFormatterException
   *           an exception processing the fields for output
   */
  public void format(final List<String> fields) throws ConsoleFormatterException {
    // Plain formatting uses spaces as the filler between columns.
    formatWithFill(fields, FILL_SPACE);
  }

  /**
   * Adds one line of output.
   *
   * @param fields
   *          the fields to be included in the output
   * @param fillType
   *          the fill type to be used for column padding
   * 
   * @throws ConsoleFormatterException
   *           exception if the number of fields does not match formatter column count
   */
  public void formatWithFill(final List<String> fields, final int fillType)
      throws ConsoleFormatterException {

    // validate fields is of correct size
    validateColumnCount(fields);

    // start new buffer for each line
    this.buffer = new StringBuffer();

    // apply indent to beginning
    for (int i = 0; i < indent; i++) {
      // The indent is always spaces, whatever fill type is chosen for the columns.
      buffer.append(" ");
    }

    // create the fixed width columns
    for (int i = 0; i < fields.size(); i++) {
      final String field = fields.get(i);

      // place value in buffer
      buffer.append(field);

      // calculate padding needed based on column sizes
      final int sz = computePadding(i, field.length());

      // append padding to buffer
      for (int j = 0; j < sz; j++) {
        buffer.append(" ");
      }

      // separate columns with the fill character
      for (int j = 0; j < this.padding; j++) {
        // The filler follows every column, the last one included, so each line ends with padding
        // characters.
        buffer.append(fillChar(fillType));
      }
    }
  }

  /**
   * Returns the current formatter result as string.
   *
   * @return the output buffer as string
   */
  public String getOutput() {
    // Before the first format call there is no buffer, so this gives an empty string.
    return buffer != null ? buffer.toString() : "";
  }

  /**
   * Validate that fields is of correct size.
   *
   * @param fields
   *          the fields
   * 
   * @throws ConsoleFormatterException
   *           the console formatter exception
   */
  private void validateColumnCount(final List<String> fields) throws ConsoleFormatterException {
    // The field list must match the column count exactly; an empty list passes only when the
    // column count is zero.
    if (fields.size() != this.columnCount) {
      throw new ConsoleFormatterException(
          ResourceBundleWrapper.LOGGING.getString("CONSOLE_FORMATTER_ERROR"));
    }
  }

  /**
   * Gets the available width.
   *
   * @return the available width
   */
  private int getAvailableWidth() {
    // Every column gets the same share of the width, less the padding. For example, width 80,
    // indent 2, 3 columns and padding 1 give (78 / 3) - 1 = 25. Integer division drops any
    // remainder, so a line can be shorter than the width.
    return ((this.width - this.indent) / this.columnCount) - this.padding;
  }

  /**
   * Fill char.
   *
   * @param fillType
   *          the fill type
   * 
   * @return the string
   */
  private String fillChar(final int fillType) {
    // An unknown fill type falls back to a space, just like FILL_SPACE.
    switch (fillType) {
      case FILL_DASH:
        return "-";
      case FILL_SPACE:
        return " ";
      case FILL_STAR:
        return "*";
      default:
        return " ";
    }
  }

  /**
   * Computes the dynamic padding required based on column width and field length.
   *
   * @param index
   *          the index
   * @param fieldLen
   *          the field len
   * 
   * @return the pad size
   */
  private int computePadding(final int index, final int fieldLen) {
    return getAvailableWidth() - fieldLen;
  }

  /**
   * Returns the width.
   * 
   * @return the width
   */
  public int getWidth() {
    return this.width;
  }

  /**
   * Sets the width.
   *
   * @param width
   *          the new width
   */
  public void setWidth(final int width) {
    this.width = width;
  }

  /**
   * Returns the indent.
   * 
   * @return the indent
   */
  public int getIndent() {
    return this.indent;
  }

  /**
   * Sets the indent.
   *
   * @param indent
   *          the new indent
   */
  public void setIndent(final int indent) {
    this.indent = indent;
  }

  /**
   * Returns the column count.
   * 
   * @return the columns
   */
  public int getColumns() {
    return this.columnCount;
  }

  /**
   * Sets the columns.
   *
   * @param columns
   *          the new columns
   */
  public void setColumns(final int columns) {
    this.columnCount = columns;
  }

  /**
   * Returns the column padding.
   * 
   * @return the padding
   */
  public int getPadding() {
    return this.padding;
  }

  /**
   * Sets the padding.
   *
   * @param padding
   *          the new padding
   */
  public void setPadding(final int padding) {
    this.padding = padding;
  }

}
