package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

/**
 * Records that the update script with this file name was applied, and when.
 */
public class DBUpdateHistoryDto {

    private String fileName;
    private Date date;

    public DBUpdateHistoryDto() {
    }

    public DBUpdateHistoryDto(String fileName, Date date) {
        this.fileName = fileName;
        this.date = date;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
