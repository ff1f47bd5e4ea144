/*
 * Binds the six TextView fields of the sensor row holder to child views of an inflated row, and
 * clears them again. ButterKnife.bind in SensorViewHolder reaches this class by its name. The
 * constructor fills every field before the holder is used, and unbind empties them.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class RecyclerSensorListAdapter$SensorViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the holder while its fields are bound. unbind sets it to null, which is how a second
   * unbind is detected.
   */
  private RecyclerSensorListAdapter.SensorViewHolder target;

  public RecyclerSensorListAdapter$SensorViewHolder_ViewBinding(RecyclerSensorListAdapter.SensorViewHolder target,
      View source) {
    this.target = target;

    // Each lookup finds the view by id and casts it to TextView. The quoted field name is what the
    // exception names if the row layout lacks that id, so all six ids must exist in
    // sensor_list_item, even when breadcrumbs are hidden.
    target.probeView = Utils.findRequiredViewAsType(source, R.id.probeTextView, "field 'probeView'", TextView.class);
    target.groupView = Utils.findRequiredViewAsType(source, R.id.groupTextView, "field 'groupView'", TextView.class);
    target.deviceView = Utils.findRequiredViewAsType(source, R.id.deviceTextView, "field 'deviceView'", TextView.class);
    target.sensorView = Utils.findRequiredViewAsType(source, R.id.sensorTextView, "field 'sensorView'", TextView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.messageTextView, "field 'messageView'", TextView.class);
    target.lastValueView = Utils.findRequiredViewAsType(source, R.id.lastValueTextView, "field 'lastValueView'", TextView.class);
  }

  @Override
  public void unbind() {
    RecyclerSensorListAdapter.SensorViewHolder target = this.target;
    // unbind works only once. A second call finds target null and throws instead of clearing
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.probeView = null;
    target.groupView = null;
    target.deviceView = null;
    target.sensorView = null;
    target.messageView = null;
    target.lastValueView = null;
  }
}
