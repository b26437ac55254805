/*
 * Talks to a Zebra label printer over Bluetooth, addressed by its MAC, and sends it ZPL text.
 * connect opens the connection and creates the printer handle when needed, then queries the
 * printer and stores the outcome in lastStatus. Every path through connect sets lastStatus, and
 * the constructor calls it, so lastStatus is never null afterwards. print reconnects first
 * whenever the stored status is an error.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import java.nio.charset.StandardCharsets;

public class JPrinter {

    private String mac;
    private BluetoothConnection connection;
    private JResult lastStatus;
    private ZebraPrinter printer;

    public JPrinter(String mac){
            this.mac = mac;
            connect();
    }

    /**
     * Re-runs connect, which queries the printer again, and returns the new status.
     */
    public JResult refreshState(){
        connect();
        return lastStatus;
    }

    public JResult getLastState() {
        return lastStatus;
    }

    /**
     * Sends one write per copy and stops at the first failure. With amount zero or less nothing is
     * sent, and the stored status is returned.
     */
    public JResult print(String labelZpl,int amount){
        for (int i = 0;i<amount;i++){
            print(labelZpl);
            if(lastStatus.isError()){
                break;
            }
        }
        return lastStatus;
    }

    /**
     * A successful write returns a new success result and leaves lastStatus unchanged.
     */
    public JResult print(String labelZpl){
        // A stored error gets one reconnect attempt. If that also fails, nothing is sent.
        if(lastStatus.isError()){
            connect();
        }
        if(lastStatus.isError()){
            return lastStatus;
        }
        try{
            // Send the data to printer as a byte array.
            connection.write(labelZpl.getBytes(StandardCharsets.UTF_8));
            return  JResult.getSuccessObject(null);
        }catch (Exception e){
            // After a failed write, the result is an error, taken from the reconnect if it reports one.
            connect();
            if(!lastStatus.isError()){
                lastStatus = JResult.getError("Ein Fehler ist aufgetreten");
            }
            return lastStatus;
        }
    }

    /**
     * The connection and printer handle are reused across calls. A failed open keeps the closed
     * connection, so the next call tries to open it again.
     */
    private void connect(){
        if(connection == null){
            connection = new BluetoothConnection(mac);
        }
        if(!connection.isConnected()){
            try {
                connection.open();
            }catch (Exception e) {
                lastStatus = JResult.getError("Verbindung fehlgeschlagen");
                return;
            }
        }
        if(printer == null){
            try{
                printer = ZebraPrinterFactory.getInstance(connection);
            }catch (Exception e){
                lastStatus = JResult.getError("Ein Fehler ist aufgetretenn1");
                return;
            }
        }
        PrinterStatus printerStatus;
        try{
            printerStatus  = printer.getCurrentStatus();
        }catch (Exception e){
            // After a failed status query, the connection and printer are dropped, so the next
            // connect builds both from scratch.
            try {
                if(connection != null){
                    connection.close();
                }
            }catch (Exception ignored) {
            }
            connection = null;
            printer = null;
            lastStatus =  JResult.getError("Ein Fehler ist aufgetreten");
            return;
        }

        // The first matching flag wins: a printer with the head open and the paper out reports the
        // open head.
        if(printerStatus.isReadyToPrint){
            lastStatus = JResult.getSuccessObject(null);
        }else if(printerStatus.isHeadOpen){
            lastStatus = JResult.getError("Druckerabdeckung offen");
        }else if(printerStatus.isPaused){
            lastStatus = JResult.getError("Drucker angehalten");
        }else if(printerStatus.isRibbonOut){
            lastStatus = JResult.getError("Farbband aufgebraucht");
        }else if(printerStatus.isPaperOut){
            lastStatus = JResult.getError("Papierrolle leer");
        }else if(printerStatus.isHeadCold){
            lastStatus = JResult.getError("Drucker zu kalt");
        }else if(printerStatus.isHeadTooHot){
            lastStatus = JResult.getError("Drucker zu heiß");
        }else{
            lastStatus = JResult.getError("Ein Fehler ist aufgetreten3");
        }
    }

    public JResult getLastStatus() {
        return lastStatus;
    }
}
