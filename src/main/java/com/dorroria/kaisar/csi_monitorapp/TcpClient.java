package com.dorroria.kaisar.csi_monitorapp;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class TcpClient {

    public static final String SERVER_IP = "203.0.113.10"; //server IP address
    public static final int SERVER_PORT = 8888;
    // last message received from the server
    private String mServerMessage;
    // sends message received notifications
    private OnMessageReceived mMessageListener = null;
    // set while the receive loop is running
    private boolean mRun = false;
    // used to send messages
    private PrintWriter mBufferOut;
    // used to read messages from the server
    private BufferedReader mBufferIn;
    private final String Tag = "TCP Client: ";
    private String mMACAddress = "";
    private boolean isAckReceived;
    Timer timerPingConnection;
    private Socket socket;

    private BufferedInputStream mBufferInputStream;
    private BufferedOutputStream mBufferOutputStream;

    /**
     * Constructor of the class. OnMessagedReceived listens for the messages received from server
     */
    public TcpClient(String MACAddress, OnMessageReceived listener) {
        mMessageListener = listener;
        mMACAddress = MACAddress;
        isAckReceived = true;
    }


    public boolean startConnection(String serverIp)  {
        boolean res;
        try {
            Log.d("TCP Client", "C: Connecting...");
            InetAddress serverAddr = InetAddress.getByName(serverIp);
            socket = new Socket(serverAddr, SERVER_PORT);
            socket.setKeepAlive(true);
            Log.i("Debug", "inside try catch");
            mBufferOutputStream = new BufferedOutputStream(socket.getOutputStream());
            mBufferInputStream = new BufferedInputStream(socket.getInputStream());
            //Start timer and send an ping message every 60 seconds
            timerPingConnection  = new Timer();
            timerPingConnection.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    sendPingMsg();
                }
            }, 60000, 60000);
            res = true;

        } catch (Exception e) {
            //if error occurs, return false
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    public void stopConnection() {
        Log.i("Debug","stopClient");
        timerPingConnection.cancel();
        mRun = false;
        try {
            socket.close();
        } catch (Exception e) {
            Log.d(Tag, " stopping connection closing socket");
        }
        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }

        mBufferIn = null;
        mBufferInputStream = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    public void sendMessage(String message) {
        while(!isAckReceived) ;
        if (mBufferOutputStream != null) {
            try {
                mBufferOutputStream.write(message.getBytes());
                mBufferOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendMessage(byte[] message) {
        while(!isAckReceived) ;
        if (mBufferOutputStream != null) {
            try {
                mBufferOutputStream.write(message);
                mBufferOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean getAckReceived() {
        return isAckReceived;
    }

    public void setAckReceived(boolean value) {
        isAckReceived = value;
    }

    public void run() {
        mRun = true;
        try {
            //this while is used to receive messages from the server
            //Server send message byte by byte, so mBufferInStream.read didn't guarantee that the received bytes store entire message.
            //It may contain multiple json object in it.
            byte[] buff = new byte[2048];
            int num_buffers = 0;

            boolean jsonstart = false;
            boolean packetend = false;
            int len;
            String packet = "";
            while (true) {
                //a leftover that already holds a whole message is looked at again before reading more
                len = packet.contains("}\r\n") ? 0 : mBufferInputStream.read(buff);
                if(len == -1) {
                    //end of stream: the server closed the connection
                    break;
                }


                if(len > 0)
                {
                    mServerMessage = packet + new String(buff, 0, len);
                    packet = "";
                }
                else {
                    mServerMessage = packet;
                    packet = "";
                }

                num_buffers++;
                int jsonObjIndex;

                if (!jsonstart) {
                    jsonObjIndex = mServerMessage.indexOf("\r\n\r\n{");
                    if (jsonObjIndex != -1) {
                        jsonstart = true;
                    }
                }

                jsonObjIndex = 0; //initialize it here so that we don't need to initialize it in each if statement. When we don't start yet, its length is 0.
                if (jsonstart) {
                    jsonObjIndex = mServerMessage.indexOf("}\r\n");
                    if (jsonObjIndex != -1) {
                        packetend = true;
                    }
                }

                if (packetend) {
                    packet += mServerMessage.substring(0, jsonObjIndex + 3); //+3 to add "}\r\n"
                }
                else {
                    packet += mServerMessage;
                }

                if (packetend) {
                    mMessageListener.messageReceived(packet);
                    packet = mServerMessage.substring(jsonObjIndex + 3);    //use the remaining message as first part of new packet
                    packetend = false;
                    jsonstart = false;
                }
            }

            Log.d("DONE", "Socket is closed");

            Log.d("RESPONSE FROM SERVER", "S: Received Message: '" + mServerMessage + "'");



        } catch (Exception e) {
            Log.d("TCP", "S: Error" + e.getMessage(), e);
        } finally {
            //the socket must be closed. It is not possible to reconnect to this socket
            // after it is closed, which means a new socket instance has to be created.
            try {
                socket.close();
            } catch (Exception e) {
                Log.d(Tag, "Socket can not be closed");
            }
        }
    }

    void sendPingMsg() {
        //This is Json object that is sent to the server
        JsonObject dataRequest = new JsonObject();

        dataRequest.addProperty("method", "ping");

        sendMessage(frameMessage(dataRequest));
    }

    void sendRegistrationMsg() {
        //This is Json object that is sent to the server
        JsonObject dataRequest = new JsonObject();

        dataRequest.addProperty("method", "register");
        dataRequest.addProperty("mac", mMACAddress);
        dataRequest.addProperty("apptype", "monitor");

        sendMessage(frameMessage(dataRequest));
    }

    //Every message to the server is an http-like head, the json object, then "\r\n"
    static String frameMessage(JsonObject dataRequest) {
        String jsonObjString = dataRequest.toString();

        String httpHead = "GET / HTTP/1.0\r\n" +
                "Host: www.google.com\r\n" +        //the Host is fake
                "Content-Length: " + jsonObjString.length() + "\r\n" +
                "Accept: */*\r\n" +
                "Connection: keep-alive\r\n" +
                "\r\n";
        return httpHead + jsonObjString + "\r\n";
    }


    //Callback invoked for each complete message received from the server
    public interface OnMessageReceived {
        void messageReceived(String message);
    }

}
