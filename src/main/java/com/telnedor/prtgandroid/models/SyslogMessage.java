/*
 * UdpMessage subtype that adds a private type field fixed to "syslog".
 */
package com.telnedor.prtgandroid.models;

public class SyslogMessage extends UdpMessage {

    private String type = "syslog";

}
