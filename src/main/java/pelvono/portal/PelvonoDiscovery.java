/*
 * Watches mDNS for services of one type through JmDNS and keeps the latest resolved service event
 * in a public field, printing each add, remove and resolve.
 */
package pelvono.portal;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class PelvonoDiscovery implements ServiceListener {
  private JmDNS _jmdns;
  public ServiceEvent _foundService=null;
  public PelvonoDiscovery(String type) {
    try {
      // If creating JmDNS fails, only the exception message is printed, and no listener is
      // registered.
      _jmdns = JmDNS.create(InetAddress.getLocalHost());
      _jmdns.addServiceListener(type, this);
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  @Override
  public void serviceAdded(ServiceEvent event) {
    System.out.println("Service added: " + event.getInfo());
  }

  @Override
  public void serviceRemoved(ServiceEvent event) {
    System.out.println("Service removed: " + event.getInfo());
    // Any removal clears the stored event, whichever service was removed.
    _foundService=null;
  }

  @Override
  public void serviceResolved(ServiceEvent event) {
    System.out.println("Service resolved: " + event.getInfo());
    _foundService=event;
  }

  public static void main(String[] args) {
    // prints the admins' services as they are found, until stopped
    new PelvonoDiscovery("_ritdb._tcp.local.");
  }
}
