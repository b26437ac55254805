// Stand-in for the Zebra Link-OS SDK's PrinterStatus: the stand-in printer is always ready to print.
package com.zebra.sdk.printer;

public class PrinterStatus {

    public boolean isReadyToPrint = true;
    public boolean isHeadOpen;
    public boolean isPaused;
    public boolean isRibbonOut;
    public boolean isPaperOut;
    public boolean isHeadCold;
    public boolean isHeadTooHot;
}
