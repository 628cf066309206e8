/*
 * Holds one immutable message text and an optional logging code as a value object, with equality
 * and hashing over both fields.
 */
package com.ralreza.util.resources;

/**
 * A resolved resource value: the message text and, when the value carried one, its five-character
 * logging code.
 */
public final class LoggingResourceInfo
{
  private final String message;
  private final String messageCode;

  /**
   * @param message     The message text (a {@link java.text.MessageFormat} pattern).
   * @param messageCode The logging code, or <code>null</code> if the value had none.
   */
  public LoggingResourceInfo(final String message, final String messageCode)
  {
    this.message = message;
    this.messageCode = messageCode;
  }

  /**
   * @return The message text.
   */
  public String getMessage()
  {
    return this.message;
  }

  /**
   * @return The logging code, or <code>null</code>.
   */
  public String getMessageCode()
  {
    return this.messageCode;
  }

  @Override
  public int hashCode()
  {
    // A null field counts as 0, matching equals, which treats two nulls as equal; e.g. a null code
    // leaves the hash at message.hashCode() times 31.
    return (this.message == null ? 0 : this.message.hashCode()) * 31
           + (this.messageCode == null ? 0 : this.messageCode.hashCode());
  }

  @Override
  public boolean equals(final Object o)
  {
    // Also returns false for null; the class is final, so no subclass can break symmetry.
    if (!(o instanceof LoggingResourceInfo))
    {
      return false;
    }
    final LoggingResourceInfo other = (LoggingResourceInfo)o;
    return java.util.Objects.equals(this.message, other.message)
           && java.util.Objects.equals(this.messageCode, other.messageCode);
  }

  @Override
  public String toString()
  {
    // Gives the bare message when there is no code, else code and message joined by "=", e.g.
    // "ABCDE=Disk full".
    return (this.messageCode == null ? this.message : this.messageCode + "=" + this.message);
  }
}
