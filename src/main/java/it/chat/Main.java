/*
 * Starts the program by building the launcher window, and offers two static helpers: current-time
 * formatting and reading the nickname out of a chat log line.
 */
package it.chat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * Start of the program, with the helpers for the time stamps and the nicknames of log lines.
 */
public class Main {
    
    //
    // Codice
    //
    
    public static void main(String[] args) throws JSONException, IOException {
        new Start();
    }
    
    /**
     * A new SimpleDateFormat is built on each call, so callers share no formatter state.
     */
    static String time(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
    
    /**
     * Reads nick from a line "[time] nick> text"; a line not in that form gives "".
     */
    static String getNickname(String line) {
        int start = line.indexOf("] ");
        // The search for "> " starts after "] ", so for "[t] bob> x" start is 2 and end is 7,
        // giving "bob"; a later "> " in the text is never reached.
        int end = line.indexOf("> ", start + 2);
        if (start < 0 || end < 0)
            return "";
        return line.substring(start + 2, end);
    }
    
}
