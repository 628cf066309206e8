package com.ralreza.server.logging.syslog;

/**
 * Syslog facilities based on the syslog RFC
 *
 */
public enum SyslogFacility
{
  /**
   * Ids are syslog facility codes; createPriority shifts them left by 3, so any id above 23 would
   * be rejected.
   */
  KERNEL(0), USER(1), MAIL(2), DAEMON(3), AUTH(4), SYSLOGD(5), PRINT(6), NEWS(7), UUCP(8), CLOCK(9), SYS_SECURITY(10), SYS_FTP(
      11), SYS_NTP(12), SYS_AUDIT(13), SYS_ALERT(14), SYS_CLOCK(15), LOCAL_LEVEL0(16), LOCAL_LEVEL1(17), LOCAL_LEVEL2(
      18), LOCAL_LEVEL3(19), LOCAL_LEVEL4(20), LOCAL_LEVEL5(21), LOCAL_LEVEL6(22), LOCAL_LEVEL7(23);

  private int _id;

  SyslogFacility(int id)
  {
    this._id = id;
  }

  /**
   * Returns an id value corresponding to the facility.
   *
   * @return an integer id corresponding to the facility
   */
  public int getId()
  {
    return this._id;
  }
}
