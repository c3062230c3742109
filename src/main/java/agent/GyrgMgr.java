/*
 * Reports latency color changes to the server as command 32. About every 5 seconds, a loop takes
 * the newest record of each destination that has more than one record and a policy. It maps that
 * record to a color using the policy thresholds and collects the destinations whose color differs
 * from the one last acknowledged. `lastColor` holds those acknowledged colors. `clear` empties it,
 * so the next pass re-reports every destination, and from time to time the whole map is re-sent.
 */
package agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import data.GyrgReport;
import data.PingPolicy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import linux.ping.PingRec;
import linux.ping.PingRecords;

import nio.client.MyTcpClient;
import nio.data.Cmds;
import nio.data.TcpReq;
import nio.data.TcpRsp;

public class GyrgMgr {
	
	/**
	 * Holds only colors the server accepted with reply 2. Entries are never removed except by
	 * `clear`.
	 */
	private static Hashtable<String, String> lastColor = new Hashtable<String, String>();
	
	
	static void clear(){
		lastColor.clear();
	}
	
	private static boolean available = false;
	
	static void start(){
		available = true;
		new Thread(){
			public void run(){
				int i = 0;
				while(available){
					
					i++;
					
					ArrayList<GyrgReport> change = new ArrayList<GyrgReport>();
					for(String ip:  PingRecords.ips()){
						if(PingRecords.getRecords(ip).size() > 1){
							PingRec pr = PingRecords.getRecords(ip).get(PingRecords.getRecords(ip).size() - 1);
							PingPolicy pp = PingExecutorMgr.getPolicy(ip);
							if(pp != null){
								String color = getColor(pr, pp);
								// A destination with no stored color always counts as changed, so
								// it is reported on its first pass.
								if(!lastColor.containsKey(ip) || !lastColor.get(ip).equals(color)){
									change.add(new GyrgReport(ip, color ));
								}
							}
						}
					}
					
					if(change.size() != 0){
						try{
							System.out.println("change Cmds.GyrgReportReq :  "+change.size());
							TcpRsp rsp = MyTcpClient.defaultClient().send(new TcpReq(Cmds.GyrgReportReq, new ObjectMapper().writeValueAsString(change)));
							// Colors are recorded only on reply 2. Any other reply or an exception
							// leaves `lastColor` unchanged, so the same changes are sent again
							// next pass.
							if( rsp != null && rsp.getCmd() == Cmds.OKRsp){
								for(GyrgReport r : change){
									System.out.println("lastColor put :  "+r.getDst()+"   "+r.getColor());
									lastColor.put(r.getDst(), r.getColor());
								}
							}else{
								System.out.println("change Cmds.GyrgReportRsp err :  "+(rsp == null ? null : rsp.getCmd()));
							}
						}catch(Exception e1){
							e1.printStackTrace();
							try {
								// After a send failure the loop waits 5 seconds here on top of the
								// regular sleep below.
								Thread.sleep(5*1000);
							} catch (InterruptedException e) {}
						}
					}
					if(available){
						try {
							Thread.sleep(5*1000);
						} catch (InterruptedException e) {}
					}
					
					
					try{
						// A full snapshot goes out on passes 3, 103, 203 and so on, about every
						// 500 seconds. Its reply is not checked.
						if(i % 100 == 3){
							ArrayList<GyrgReport> full = new ArrayList<GyrgReport>();
							for(String ip : lastColor.keySet()){
								full.add(new GyrgReport(ip, lastColor.get(ip)));
							}
							if(full.size() != 0){
								System.out.println("full Cmds.GyrgReportReq :  "+full.size());
								MyTcpClient.defaultClient().send(new TcpReq(Cmds.GyrgReportReq, new ObjectMapper().writeValueAsString(full)));
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}.start();
		
	}
	
	static void shutdown(){
		available = false;
	}
	
	/**
	 * 
	 <TR><TD>绿色 green</TD><TD>0 &le x &lt green</TD></TR>
	 <TR><TD>橙色 orange</TD><TD>green &le x &le yellow</TD></TR>
	 <TR><TD>红色 red</TD><TD>yellow &le x &le red</TD></TR>
	 <TR><TD>灰色 gray</TD><TD>x &lt 0 或 x &gt red</TD></TR>
	 
	 */
	private static String getColor(PingRec pr, PingPolicy pp){
		// The checks run in order, so a boundary value takes the first match. With green 50,
		// yellow 100 and red 200: 30 is green, 50 and 100 are orange, 150 and 200 are red, and 250
		// or a negative time is gray.
		double d = pr.getTime();
		if( d >= 0 && d < pp.getGreen())
			return "green";
		if( d <= pp.getYellow() && d >= pp.getGreen())
			return "orange";
		if( d <= pp.getRed() && d >= pp.getYellow())
			return "red";
		
		return "gray";
	}
	
	/**
	 * Prints the current date and time in the same patterns `MtrMgr` uses for its folder and file
	 * names.
	 */
	public static void main(String[] args){
		
		System.out.println(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		System.out.println(new SimpleDateFormat("HHmmss").format(new Date()));
	}
	
}
