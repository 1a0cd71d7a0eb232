package com.lanvovel.output;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the output stand-in: a metrics output with converters read from a file, one converter
 * definition per non-blank line; lines starting with '#' are comments. The stand-in has no
 * built-in converters.
 */
public abstract class ConvertingConfigurator extends StandInConfigurator {

    private final List<String> converters = new ArrayList<>();

    protected ConvertingConfigurator(ILogService logService) {
        super(logService, 0);
    }

    public synchronized int setCustomConverters(Reader reader) {
        converters.clear();
        return addCustomConverters(reader);
    }

    public synchronized int configureDefaultConverters() {
        converters.clear();
        set("converters", List.of());
        return 0;
    }

    public synchronized int addCustomConverters(Reader reader) {
        List<String> read = new BufferedReader(reader).lines()
                .map(String::strip)
                .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .toList();
        converters.addAll(read);
        set("converters", List.copyOf(converters));
        return read.size();
    }
}
