/*
 * Plain Room entity with public fields; each field maps to the column of its own name, except the
 * two renamed through ColumnInfo.
 */
package com.welviro.slnkwebapi.room.modal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored push message, a row of push_message. The columns follow the order of the table
 * that AppDatabase_Impl creates; rows are keyed by the message time stamp.
 */
@Entity(tableName = "push_message")
public class PushMessageEntity {

    /**
     * The time stamp alone is the key, so two messages with the same time stamp cannot both be
     * stored.
     */
    @PrimaryKey
    @ColumnInfo(name = "timeStamp")
    public long timestamp;

    public String message;

    @ColumnInfo(name = "messageType")
    public int type;

    public int priority;

    public int volumeTag;

    /**
     * Stored as the integer 1 or 0.
     */
    public boolean vibrate;

    public String ringtone;

    public int duration;
}
