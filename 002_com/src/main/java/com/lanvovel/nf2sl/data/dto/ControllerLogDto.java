/*
 * An application message created by this program, filled with its code, level and text by a single
 * constructor call. It binds to the same XML element name as its parent.
 */
package com.lanvovel.nf2sl.data.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Message raised by this application itself.
 */
@XmlRootElement(name = "message")
public class ControllerLogDto extends ApplicationLogDto {

    public ControllerLogDto() {
    }

    public ControllerLogDto(LogLevel level, String message) {
        // Without a code argument, the code is set to 0.
        this(0, level, message);
    }

    public ControllerLogDto(int code, LogLevel level, String message) {
        setCode(code);
        setLevel(level);
        setMessage(message);
    }
}
