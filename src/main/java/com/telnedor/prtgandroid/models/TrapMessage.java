/*
 * Subtype of UdpMessage that adds no fields or behaviour of its own.
 */
package com.telnedor.prtgandroid.models;

public class TrapMessage extends UdpMessage {
}
