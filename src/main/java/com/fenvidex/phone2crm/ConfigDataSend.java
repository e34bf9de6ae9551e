/*
 * Declares an empty public class with no members beyond Java's implicit default constructor.
 */
package com.fenvidex.phone2crm;

public class ConfigDataSend {}
