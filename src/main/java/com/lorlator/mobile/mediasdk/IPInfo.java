/*
 * Holds one server address as an int plus its TCP and UDP port lists, with equality over all three
 * fields. The setters store the caller's list references and the getters return them directly, so
 * later changes to those lists also change hashCode and equals. getLog and toString both render
 * the address through Utils.getIpString and read both lists, so both must be set first. hashCode
 * and equals accept null lists and treat two nulls as equal.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.media.utils.Utils;

import java.util.Iterator;
import java.util.List;

public class IPInfo
{
  private int IP = 0;
  private List<Integer> tcpPorts;
  private List<Integer> udpPorts;
  
  public int getIP()
  {
    return this.IP;
  }
  
  /**
   * Builds a string of the form "address|Tcp Ports p1 p2 Udp Ports q1 " in which every port is
   * followed by a space, so an empty list leaves only its label.
   */
  public String getLog()
  {
    String start = "";
    String withIp = start + Utils.getIpString(this.IP);
    String withSeparator = withIp + "|";
    String withTcp = withSeparator + "Tcp Ports ";
    Iterator<Integer> tcpIterator = this.tcpPorts.iterator();
    while (tcpIterator.hasNext())
    {
      Integer tcpPort = tcpIterator.next();
      withTcp = withTcp + tcpPort + " ";
    }
    String withUdp = withTcp + "Udp Ports ";
    Iterator<Integer> udpIterator = this.udpPorts.iterator();
    while (udpIterator.hasNext())
    {
      Integer udpPort = udpIterator.next();
      withUdp = withUdp + udpPort + " ";
    }
    return withUdp;
  }
  
  public List<Integer> getTcpPorts()
  {
    return this.tcpPorts;
  }
  
  public List<Integer> getUdpPorts()
  {
    return this.udpPorts;
  }
  
  public int hashCode()
  {
    // Follows the 31-multiplier scheme of List.hashCode over IP, tcpPorts and udpPorts, with a
    // null list counting as 0, so objects that are equal under equals also hash alike.
    int result = 1 * 31 + this.IP;
    int tcpHash = this.tcpPorts == null ? 0 : this.tcpPorts.hashCode();
    int udpHash = this.udpPorts == null ? 0 : this.udpPorts.hashCode();
    return (tcpHash + result * 31) * 31 + udpHash;
  }
  
  public boolean equals(Object obj)
  {
	boolean rt = true;
	if (this == obj) {
		;
	}
	else if (obj == null) {
		rt = false;
	}
	else if (getClass() != obj.getClass()) {
		rt = false;
	}
	else {
		IPInfo other = (IPInfo)obj;
		if (this.IP != other.IP) {
			rt = false;
		}
		else if (this.tcpPorts == null) {
			if (other.tcpPorts != null) {
				rt = false;
			}
		} else if (!this.tcpPorts.equals(other.tcpPorts)) {
			rt = false;
		}
		// UDP lists are compared only after the address and the TCP lists have already matched.
		if (rt) {
			if (this.udpPorts == null) {
				if (other.udpPorts != null) {
					rt = false;
				}
			}
			else if (!this.udpPorts.equals(other.udpPorts)) {
				rt = false;
			}
		}
	}	
    return rt;
  }
  
  public void setIP(int IP)
  {
    this.IP = IP;
  }
  
  public void setTcpPorts(List<Integer> tcpPorts)
  {
    this.tcpPorts = tcpPorts;
  }
  
  public void setUdpPorts(List<Integer> udpPorts)
  {
    this.udpPorts = udpPorts;
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[MS:").append(Utils.getIpString(this.IP));
    sb.append(",tcp ports:").append(this.tcpPorts.toString());
    sb.append(",udp ports:").append(this.udpPorts.toString()).append("]");
    return sb.toString();
  }
}
