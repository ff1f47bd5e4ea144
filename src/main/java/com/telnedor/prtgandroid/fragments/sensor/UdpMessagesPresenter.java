/*
 * Callback that receives the raw JSON reply to a trap or syslog message request.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import com.google.gson.JsonObject;

public interface UdpMessagesPresenter {

    void onTrapOrSyslogMessage(JsonObject message);

}
