/*
 * Declares splitting a phone number by country and adding a country prefix.
 */
package com.brinerio.dao;

public interface IPhoneHelper {

  public String[] parsePhoneNum(String phoneNum);

  public String prefixPhoneNum(String countryCode, String phone);

}
