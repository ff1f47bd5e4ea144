package com.telnedor.prtgandroid.fragments.sensor.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks bindings that belong to the Sensor screen's component.
 */
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SensorScope {
}
