/*
 * Checks whether an admin process already answers on an MQTT broker. findAdmin connects as client
 * "adminFinder", subscribes to replies addressed to that id, publishes a getInfo request, then
 * waits until messageArrived stores the decoded reply in result or a one-second timer sets
 * _timeout. If a reply came, it publishes a duplicate-start error to an admin log topic. In every
 * path it disconnects and returns the reply, or null. The fields are shared by the calling thread,
 * the client's callback thread and the timer thread.
 */
package pelvono;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.util.GuruUtilities;

/**
 *<pre>
 * PelvonoAdminFinder
 * finds the admin 
 * </pre>
 */
public class PelvonoAdminFinder implements MqttCallback {
    private MqttClient _theClient = null;
    /**
     * Written by the callback thread and read by the wait loop; volatile makes that write visible
     * to the loop.
     */
    private volatile SmOmap result = null;
    private Timer _timer = new Timer();
    /**
     * Set to true by the timer task one second after the request is published.
     */
    private boolean _timeout = false;

    /**
     * this connects and then sends a message to the broker admin 1 and waits for a reply, if there is none, one returns null
     */
    public SmOmap findAdmin(String broker) {

        // build connection, send a message to admin to find if one exists.

        String id = "adminFinder";
        SmCborBuffer content = new SmCborBuffer();
        // The request payload is a CBOR buffer built from the riri command ^getInfo.
        GuruUtilities.insertRiri("^getInfo", content);
        MqttMessage message = new MqttMessage(content.toBytes());
        message.setRetained(false);
        // QoS 0 and not retained: sent at most once and not stored by the broker for later
        // subscribers.
        message.setQos(0);
        try {

            mqttConnect(broker, id);

            // The wildcard matches any topic whose third level is the client id "adminFinder". It
            // is subscribed before the request goes out, so a quick reply is not missed.
            _theClient.subscribe("+/+/" + id + "/#");
            _theClient.publish("broker:" + id + "/admin/admin/request/1", message);
        }
        catch (Exception e) {
            // The timer has not been started on this path, so cancelling it only discards the
            // unused Timer thread.
            _timer.cancel();
            try {
                if (_theClient.isConnected())
                    _theClient.disconnect();
                _theClient.close();
            }
            catch (Exception x) {
                // no error
            }
            return null;
        }

        startTimer();

        // Spins without sleeping until a reply arrives or the timeout fires.
        while (!_timeout && (result == null)) {
        }

        // kill the timer
        _timer.cancel();
        // Any reply means an admin already answered, so this start counts as a duplicate.
        if (result != null) {
            System.out.println("attempt to start duplicate admin process");
            SmCborBuffer buffer = new SmCborBuffer();
            // The log text is prefixed with local time, e.g. "14:03:07.215 attempt to start
            // duplicate admin process".
            buffer.put(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + "attempt to start duplicate admin process");

            try {
                _theClient.publish("admin/admin/log/error/1/", buffer.toBytes(), 0, false);
                _theClient.disconnect();
                _theClient.close();

            }
            catch (Exception e) {
                // no error
            }
        }
        else {
            try {
                _theClient.disconnect();
                _theClient.close();
            }
            catch (Exception e) {
                // no error
            }
        }
        return result;
    }

    private void startTimer() {
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                _timeout = true;
            }
        },
                1000L);
    }

    private void mqttConnect(String broker, String clientId) throws MqttException {

        // With null persistence, Paho keeps no in-flight message state on disk.
        _theClient = new MqttClient(broker, clientId, null);
        MqttConnectOptions connOpts = new MqttConnectOptions();
        connOpts.setCleanSession(true);
        // Set before connect so replies reach messageArrived.
        _theClient.setCallback(this);
        _theClient.connect(connOpts);
    }

    @Override
    public void connectionLost(Throwable cause) {

        return;
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

        SmCborBuffer buf = new SmCborBuffer(message.getPayload());
        // The first item of any payload on the subscribed topics is read as an omap; a later
        // message overwrites it.
        result = buf.getOmap();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

        return;
    }

    public static void main(String args[]) {

        HashMap<String, String> startupArgs = GuruUtilities.parseArgs(args);
        startupArgs.put("brokerIp", "tcp://localhost:1883");
        PelvonoAdminFinder client = new PelvonoAdminFinder();
        client.findAdmin("tcp://localhost:1883");
        System.out.println("done");

        return;

    }

}
