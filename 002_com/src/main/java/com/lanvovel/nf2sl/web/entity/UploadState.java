package com.lanvovel.nf2sl.web.entity;

/**
 * Steps of a data set upload, in the order they are reported.
 */
public enum UploadState {
    START, VALIDATION, DB_SAVE, SVR_SEND, FINISH
}
