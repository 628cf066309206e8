package com.ralreza.auth.ldap;

/**
 * What an LDAP policy does with the referrals a directory returns. The lower-cased names are the
 * values of the JNDI property java.naming.referral.
 */
public enum Referral {

  /**
   * Referrals are followed.
   */
  FOLLOW,

  /**
   * Referrals are ignored.
   */
  IGNORE,

  /**
   * A referral ends the operation with a ReferralException.
   */
  THROW
}
