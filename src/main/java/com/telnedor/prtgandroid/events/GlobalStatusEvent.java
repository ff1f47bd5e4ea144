/*
 * Holds a snapshot of global status values as public strings. Counters start at "0" and text
 * fields start empty, so a reader sees null only if a caller assigns it. The two boolean flags
 * start false.
 */
package com.telnedor.prtgandroid.events;

public class GlobalStatusEvent {
    public String Alarms = "0";
    public String PartialAlarms = "0";
    public String AckAlarms = "0";
    public String UnusualSens = "0";
    public String UpSens = "0";
    public String WarnSens = "0";
    public String PausedSens = "0";
    public String UnknownSens = "0";
    public String NewToDos = "0";
    public String ToDos = "0";
    public String UserTimeZone = "";
    public String PRTGHost = "";
    public boolean IsAdminUser;

    public String ReadOnlyUser = "";
    public String ReadOnlyAllowAcknowledge = "";
    public String Clock = "";
    public String Version = "";
    public boolean Overloadprotection = false;

    public GlobalStatusEvent() {
        super();

        this.IsAdminUser = false;
        this.Overloadprotection = false;
    }

    @Override
    public String toString() {
        // Builds eight "Name: value" lines with no newline after the last; to-do counts, host,
        // clock, version and the flags are left out.
        String line = "";
        line += "Alarms: " + this.Alarms + "\n";
        line += "PartialAlarms: " + this.PartialAlarms + "\n";
        line += "AckAlarms: " + this.AckAlarms + "\n";
        line += "UnusualSens: " + this.UnusualSens + "\n";
        line += "UpSens: " + this.UpSens + "\n";
        line += "WarnSens: " + this.WarnSens + "\n";
        line += "PausedSens: " + this.PausedSens + "\n";
        line += "UnknownSens: " + this.UnknownSens;

        return line;
    }
}
