/*
 * Replays log.txt into the chat window in file order, between a "Loading old logs" notice and a
 * dashed separator. It creates an empty file when none exists.
 */
package it.chat;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class LoadLogs implements Runnable {
    
    //
    // Variabili
    //
    
    private Chat c;
    
    //
    // Codice
    //
    
    public LoadLogs(Chat c) {
        this.c = c;
    }
    
    public void run() {
        c.print("Loading old logs", "CONSOLLE", false);
        Path p = Paths.get("log.txt");
        try {
            if (!Files.exists(p)) {
                Files.createFile(p);
            }
            Stream<String> lines = Files.lines(p, Charset.defaultCharset());         
            // Log is false so replayed lines are not written again. print adds a fresh timestamp
            // and nick prefix in front of each stored line.
            lines.forEachOrdered(line -> c.print(line, Main.getNickname(line), false));            
            lines.close();
        } catch (Exception e) {
            c.print(e.toString(), "CONSOLLE", false);
        } 
        c.print("-----------------", "CONSOLLE", false);
    }
    
}
