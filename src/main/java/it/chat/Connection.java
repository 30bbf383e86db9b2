package it.chat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One TCP link to a single peer. The constructor performs the nickname exchange, and run reads
 * incoming lines forever.
 */
public class Connection implements Runnable {
    
    //
    // Variabili
    //
    
    private Chat chat;
    private Options o;
    
    // Socket
    private Socket socket;
    private BufferedReader br;
    
    //
    // Codice
    //

    public Connection(Chat chat, Options o) throws Exception {
        this.chat = chat;
        this.o = o;
        
        // The roles mirror each other: the host writes first and the client reads first, so each
        // read pairs with the other side's write. If both sides read first, both block.
        if (o.getHost()) {
            // Host
            chat.print("Waiting for connection", "CONSOLLE", false);
            // Accepts exactly one peer.
            socket = new ServerSocket(o.getPort()).accept();
            chat.print(socket.getInetAddress().getHostAddress() + " joined", "CONSOLLE", false);
            sendMessage(o.getNick());
            o.setPartnerNick(getMessage());
            chat.print("You are talking with " + o.getPartnerNick(), "CONSOLLE", true);
        } else {
            // Client
            chat.print("Connecting to " + o.getAddress() + ":" + o.getPort(), "CONSOLLE", false);
            socket = new Socket(o.getAddress(), o.getPort());
            chat.print("Connected to " + socket.getInetAddress().getHostAddress(), "CONSOLLE", false);
            o.setPartnerNick(getMessage());
            sendMessage(o.getNick());
            chat.print("You are talking with " + o.getPartnerNick(), "CONSOLLE", true);
        }
    }
    
    public void run() {
        while (true) {
            try {
                String message = getMessage();
                // readLine returns null at end of stream; such results are not printed.
                if (message != null) {
                    chat.print(message, o.getPartnerNick(), true);
                    // Each message plays the sound on its own thread, so reading is not delayed.
                    new Thread(new AePlayWave("/sounds/MSN.wav")).start();
                }
            } catch (IOException e) {
                chat.print(e.toString(), "CONSOLLE", false);
            }
        }
    }
    
    private String getMessage() throws IOException {
        // Un solo reader, per non perdere righe già bufferizzate
        if (br == null)
            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String message = br.readLine();       
        return message; 
    }
    
    public void sendMessage(String message) {
        try {
            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            // writeBytes sends only the low 8 bits of each char, and the reader decodes with the
            // platform default charset.
            os.writeBytes(message + "\n");
        } catch (IOException e) {
            chat.print(e.toString(), "CONSOLLE", false);
        }
    }
    
    public void closeConnection() {
        try {
            socket.close();
        } catch (Exception e) {
            System.exit(1);
        }
    }
    
}
