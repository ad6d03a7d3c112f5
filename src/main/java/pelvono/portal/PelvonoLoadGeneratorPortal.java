/*
 * Generates load by logging a numbered test line on a fixed-rate timer. It reads the send interval
 * and listen target from the startup arguments and opens a connection before the timer is started.
 */
package pelvono.portal;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import pelvono.sm.SystemMessage;

public class PelvonoLoadGeneratorPortal extends PelvonoAppPortal {
	
	Timer _timer;
	long _sendInterval;
	long _count = 0;
	String _listento;
	int _lastMsgId = 0;
	int _missingMsgs = 0;
	
	Double _minTime;
	Double _maxTime;
	Double _avgTime;
	
	private class SendNextEvent extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread, logging the count before incrementing it: test 0, test
			// 1, and so on.
			log("test " + (_count++));
		}
	}	
	
	public void startTimer() {		
		_timer = new Timer();
		// If sendInterval was absent, the interval stays 0 and scheduleAtFixedRate throws
		// IllegalArgumentException.
		_timer.scheduleAtFixedRate(new SendNextEvent(), 1000, _sendInterval); // schedule next event to send in ms.
	} 	
	
	public PelvonoLoadGeneratorPortal(HashMap<String,String> args) {
		super();
		_args = args;		
		if (args.containsKey("sendInterval"))
			_sendInterval = Integer.parseInt(args.get("sendInterval"));
		if (args.containsKey("listenTo"))
			_listento = args.get("listenTo");
		createConnection(args);
	}
	
	@Override
	public void passSmToApp(SystemMessage msg) {
		if (msg.getApi().equals("loadTest")) {
		}		
	}
	
	public static void main(String[] args) {	
		HashMap<String,String> startupArgs = parseArgs(args);
		// Overrides any sendInterval given on the command line, so main always sends every 1 ms.
		startupArgs.put("sendInterval", "1");
		PelvonoLoadGeneratorPortal client = new PelvonoLoadGeneratorPortal(startupArgs);
		client.startTimer();
	} 	

}
