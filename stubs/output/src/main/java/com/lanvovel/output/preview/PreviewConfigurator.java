package com.lanvovel.output.preview;

import com.lanvovel.output.ClientConfigurator;
import com.lanvovel.output.ILogService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the output library's preview output: keeps the last bufferSize received messages
 * that match the regular expression (found anywhere in the message; null keeps all). Messages
 * that do not match are counted as dropped.
 */
public class PreviewConfigurator extends ClientConfigurator {

    private final Deque<String> messages = new ArrayDeque<>();
    private int bufferSize;
    private Pattern regexp;

    public PreviewConfigurator(ILogService logService) {
        super(logService, -1, -1);
    }

    public synchronized void setBufferSize(int bufferSize) {
        set("bufferSize", bufferSize);
        this.bufferSize = bufferSize;
        while (messages.size() > bufferSize) {
            messages.removeFirst();
        }
    }

    public synchronized void setRegexp(String regexp) {
        set("regexp", regexp);
        this.regexp = regexp != null ? Pattern.compile(regexp) : null;
    }

    /**
     * Oldest first.
     */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    @Override
    public synchronized void accept(String message) {
        boolean match = regexp == null || regexp.matcher(message).find();
        count(!match);
        if (match && bufferSize > 0) {
            if (messages.size() == bufferSize) {
                messages.removeFirst();
            }
            messages.addLast(message);
        }
    }
}
