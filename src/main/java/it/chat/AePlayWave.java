/*
 * Streams a WAV resource to the sound output in 4096-byte chunks on the calling thread, returning
 * only after playback ends. Because it is a Runnable, it can be handed to a new Thread so the
 * caller does not block.
 */
package it.chat;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays a WAV from the classpath; a failure is printed to standard error.
 */
public class AePlayWave implements Runnable {
    
    //
    // Variabili
    //
    
    private String filename;
    
    //
    // Codice
    //
    
    public AePlayWave(String filename) {
        this.filename = filename;
    }
    
    public void run() {
        // The name is resolved by Class.getResource, so a leading slash, as in "/sounds/MSN.wav",
        // means the classpath root. Any exception along the way lands in the catch below.
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(getClass().getResource(filename))) {
            // The line is opened with the stream's own format, so no conversion is asked for.
            SourceDataLine line = AudioSystem.getSourceDataLine(ais.getFormat());
            line.open(ais.getFormat());
            line.start();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = ais.read(buffer)) != -1)
                line.write(buffer, 0, n);
            // drain blocks until every queued byte has been played; closing without it would cut
            // off the end of the sound.
            line.drain();
            line.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
