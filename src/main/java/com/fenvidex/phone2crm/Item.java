/*
 * Holds one task attached to a call. Every field is public and mutable, and the constructor sets
 * them in parameter order; time is the only numeric field, while duration and priority are kept as
 * strings.
 */
package com.fenvidex.phone2crm;

/**
 * Дело, добавляемое к звонку в AddNewCallLogActivity
 */
public class Item {
    public String typeTask;
    public long time;
    public String duration;
    public String status;
    public String reminder;
    public String description;
    public String priority;
    public String note;

    public Item(String typeTask, long time, String duration, String status, String reminder,
                String description, String priority, String note) {
        this.typeTask = typeTask;
        this.time = time;
        this.duration = duration;
        this.status = status;
        this.reminder = reminder;
        this.description = description;
        this.priority = priority;
        this.note = note;
    }
}
