/*
 * A plain mutable bean for one access-history entry. Every field starts at its default, 0 or null,
 * until its setter is called, and each getter returns exactly what was last set.
 */
package com.ralreza.util;

import java.util.Date;

/**
 * One entry of the access history of a managed object: what was done (the access type: 0 for the
 * creation, 2 for a change), when, by which server version, and a comment.
 */
public class AccessRecord
{
  private int accessType;
  private Date accessDate;
  private Version version;
  private String accessComment;

  public int getAccessType()
  {
    return accessType;
  }

  public void setAccessType(final int accessType)
  {
    this.accessType = accessType;
  }

  public Date getAccessDate()
  {
    return accessDate;
  }

  public void setAccessDate(final Date accessDate)
  {
    // Stores the caller's Date object itself, so changing that Date later changes this record.
    this.accessDate = accessDate;
  }

  public Version getVersion()
  {
    return version;
  }

  public void setVersion(final Version version)
  {
    this.version = version;
  }

  public String getAccessComment()
  {
    return accessComment;
  }

  public void setAccessComment(final String accessComment)
  {
    this.accessComment = accessComment;
  }
}
