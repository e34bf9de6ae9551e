/*
 * Plain holder of four string fields, all null until assigned.
 */
package com.fenvidex.phone2crm.structure;

public class ObjectInfo {
    public String id;
    public String name;
    public String type;
    public String phones;
}
