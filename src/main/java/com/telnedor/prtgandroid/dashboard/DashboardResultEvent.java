package com.telnedor.prtgandroid.dashboard;

import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.models.Sensor;

import java.util.List;

/**
 * Result event that is generated for the Dashboard data
 */
public class DashboardResultEvent {

  /**
   * mSensors is null when the sensor request fails. errorMessage stays empty unless isError is
   * set.
   */
  public GlobalStatusEvent globalStatusEvent;
  public List<Sensor> mSensors;
  public String errorMessage = "";
  public boolean isError = false;
}
