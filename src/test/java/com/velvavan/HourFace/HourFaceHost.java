package com.velvavan.HourFace;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import com.velvavan.hourface.Host;
import com.velvavan.webapi.FaceApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the older screen: storage, an accelerometer, the web API stand-in; and a
 * fresh process's static fields, which one JVM running many screens would otherwise share.
 */
public class HourFaceHost {

    public static ActivityController<HourFace> launch() throws Exception {
        Host.registerStorage(500);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        FaceApiServer.start();
        for (String field : new String[]{"faceDirFile", "tmDirFile", "voiceDir", "mpface"}) {
            ReflectionHelpers.setStaticField(HourFace.class, field, null);
        }
        ReflectionHelpers.setStaticField(HourFace.class, "curFaceIndex", 0);
        ReflectionHelpers.setStaticField(HourFace.class, "sdcardDir", Environment.getExternalStorageDirectory());
        return Robolectric.buildActivity(HourFace.class).setup();
    }
}
