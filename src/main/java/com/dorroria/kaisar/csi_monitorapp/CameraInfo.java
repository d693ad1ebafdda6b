package com.dorroria.kaisar.csi_monitorapp;

/**
 * A webcam assigned to this monitor, as the server sends it in cameralist and webcamassignment
 * (the field names are the json keys).
 */
public class CameraInfo {
    private String name;
    private String pin;
    private String status;
    private String ffserverstream;

    public String getName() {
        return name;
    }

    public String getPIN() {
        return pin;
    }

    public String getStatus() {
        return status;
    }

    public String getFfserverStream() {
        return ffserverstream;
    }
}
