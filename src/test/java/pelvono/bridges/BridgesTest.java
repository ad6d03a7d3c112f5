package pelvono.bridges;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import pelvono.TestCell;
import pelvono.sm.SystemMessage;

/** Two cells, each with its own broker and admin, joined by the bridges. */
public class BridgesTest extends TestCell.TwoCells {

	@Test
	public void smMqttBridgeForwardsByItsPatternLists() throws Exception {
		SmMqttBridge bridge = new SmMqttBridge(null, _a.args("rmtPortal=mcb", "channel=br", "nodeName=br",
				"remoteBroker=" + _b._ip, "localSub=+/>/sensor/#:sensor::<", "remoteSub=+/</news/#:news::>,+/</news/headline/#:headline::>"));
		assertEquals("brIn", bridge._remoteBroker._nodeName);
		TestCell.Client news = _a.client("news");
		TestCell.Client sensor = new TestCell.Client(_b.args("channel=sensor", "nodeName=sensor", "group=alarm"));

		news.send("sensor", "data", "^reading+v=1");
		SystemMessage got = sensor.next("data");
		assertEquals(_b._admin.getDomain(), got.getDomain());
		assertEquals("1", got.nextOmap().get("v"));

		// both remote entries match, and each forwards it with the same source
		sensor.send("news", "headline", "^story+n=2");
		SystemMessage first = news.next("headline");
		assertEquals("2", first.nextOmap().get("n"));
		assertEquals(first.getSource(), news.next("headline").getSource());

		// a pattern added and one deleted as the admin sets them
		news.send("br", "nodeAdmin", "^setProperty+localSub=*/>/alarm/#:alarm::<");
		news.send("br", "nodeAdmin", "^setProperty+localSub=*/>/sensor/#:sensor:delete");
		// the bridge answers in order, so its answer here comes once both changes are made
		news.send("br", "nodeAdmin", "^getProperties+replyEvent=props");
		assertNotNull(news.next("action"));
		news.send("sensor", "data", "^reading+v=3");
		news.send("alarm", "data", "^reading+v=4");
		assertEquals("4", sensor.next("data").nextOmap().get("v"));

		// a delete by pattern drops every entry it matches, adjacent ones too
		news.send("br", "nodeAdmin", "^setProperty+localSub=*/>/sensor/#:sensor::<");
		news.send("br", "nodeAdmin", "^setProperty+localSub=*/>/alarm/tick/#:tick::<+remoteSub=*/</news/flash/#:flash::>");
		news.send("br", "nodeAdmin", "^setProperty+localSub=none:alarmsensor:delete+remoteSub=none:newsheadline:delete");
		news.send("br", "nodeAdmin", "^getProperties+replyEvent=props");
		assertNotNull(news.next("action"));
		news.send("sensor", "data", "^reading+v=5");
		news.send("alarm", "tick", "^reading+v=6");
		assertEquals("6", sensor.next(null).nextOmap().get("v"));
		sensor.send("news", "headline", "^story+n=7");
		sensor.send("news", "flash", "^story+n=8");
		assertEquals("8", news.next(null).nextOmap().get("n"));
		bridge.close();
	}

	@Test
	public void clusterBridgeCarriesRequestsAndAnswersNoRoute() throws Exception {
		String cellB = _b._admin.getDomain();
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		PelvonoClusterBridge bridge = new PelvonoClusterBridge(null, _a.args("bridgeDomain=" + cellB, "channel=cb",
				"remoteIp=" + _b._ip));
		PelvonoClusterBridge dead = new PelvonoClusterBridge(null, _a.args("bridgeDomain=nowhere", "channel=dead",
				"remoteIp=tcp://127.0.0.1:" + closed));
		TestCell.Client client = _a.client("asker");

		// the admin of cell B echoes a testRiri request back through the bridge
		SystemMessage test = new SystemMessage(cellB + ":admin", "testRiri", null, null);
		test.getPayload().put("x/tester/hello\n^greet+a=1");
		SystemMessage echo = client.sendSyncSmToCell(test, null);
		assertEquals("x/tester/hello", echo.getPayload().getString());
		assertEquals("1", echo.nextOmap().get("a"));

		SystemMessage lost = new SystemMessage("nowhere:admin", "testRiri", null, null);
		lost.getPayload().put("x/tester/hello\n^greet+a=1");
		assertEquals("noRoute", client.sendSyncSmToCell(lost, null).getPayload().getString());
		bridge.close();
		dead.close();
	}
}
