/*
 * Holds the session settings chosen at startup, which Chat and Connection read. Only partnerNick
 * changes after construction, and it stays null until set during the handshake.
 */
package it.chat;

public class Options {
    
    //
    // Variabili
    //
    
    private boolean log = false;
    private boolean host;
    private int port;
    private String address;
    private String nick;
    private String partnerNick;
    
    //
    // Codice
    //
    
    public Options(boolean log, boolean host, int port, String address, String nick) {
        this.log = log;
        this.host = host;
        this.port = port;
        this.address = address;
        this.nick = nick;
    }
    
    public void setPartnerNick(String partnerNick) {
        this.partnerNick = partnerNick;
    }
       
    public boolean getLog() {
        return log;
    }
    public boolean getHost() {
        return host;
    }
    public int getPort() {
        return port;
    }
    public String getAddress() {
        return address;
    }
    public String getNick() {
        return nick;
    }
    public String getPartnerNick() {
        return partnerNick;
    }

}
