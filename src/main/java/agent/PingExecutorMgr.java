/*
 * Keeps one ping executor per destination in step with the latest policy list and stores each
 * destination's policy for the other managers. `updatePolicy` keeps an executor whose
 * `matchPolicy` accepts the new policy. Otherwise it shuts the executor down and starts a
 * `PingExecutorV2`, then stops executors for destinations missing from the list.
 */
package agent;

import data.PingPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import linux.ping.PingExecutor;
import linux.ping.PingExecutorV2;

public class PingExecutorMgr {
	
	private static HashMap<String, PingExecutor> executors = new HashMap<String, PingExecutor>();
	/**
	 * Entries are added or overwritten but never removed, so `getPolicy` still returns the last
	 * policy of a destination dropped from the list.
	 */
	private static HashMap<String, PingPolicy> ps = new HashMap<String, PingPolicy>();
	
	
	public static void updatePolicy(List<PingPolicy> policies){
		ArrayList<String> ips = new ArrayList<String>();
		System.out.println("update policy  : "+policies.size());
		
		for(PingPolicy policy : policies){
			
			ps.put(policy.getDstIp(), policy);
			
			ips.add(policy.getDstIp());
			try {
				
				if(executors.containsKey(policy.getDstIp())){
					if(!executors.get(policy.getDstIp()).matchPolicy(policy)){
						shutdown( policy.getDstIp());
					}else{
						continue;
					}
				}
				
				// If creating or starting this executor throws, the destination is not put in
				// `executors`, and the next update tries again.
				PingExecutorV2 exe = new PingExecutorV2(policy);
				exe.execute();
				executors.put(policy.getDstIp(), exe);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		ArrayList<String> toStopIps = new ArrayList<String>();
		// Stopping is collected first and done in a separate loop, because `shutdown(ip)` removes
		// entries from `executors`.
		for(String ip : executors.keySet()){
			if(!ips.contains(ip))
				toStopIps.add(ip);
		}
		for(String ip : toStopIps){
			System.out.println("stop ping : "+ip);
			shutdown(ip);
		}
	}
	
	
	/**
	 * Expects `ip` to be a key of `executors`; both callers pass only keys taken from it.
	 */
	private static void shutdown(String ip){
		executors.get(ip).shutdown();
		executors.remove(ip);
	}
	
	public static void shutdown(){
		ArrayList<String> ips = new ArrayList<String>();
		// Copies the keys first, since `shutdown(ip)` removes entries during the loop.
		ips.addAll(executors.keySet());
		for(String ip : ips){
			shutdown(ip);
		}
		executors.clear();
	}
	
	static PingPolicy getPolicy(String ip){
		return ps.get(ip);
	}
	
	public static void main(String[] args){
		ArrayList<PingPolicy> ps = new ArrayList<PingPolicy>();
		ps.add(new PingPolicy("1.1.1.1"));
		ps.add(new PingPolicy("10.1.1.102"));
		ps.add(new PingPolicy("www.baidu.com"));
		
		
		PingReportMgr.start();
		
		PingExecutorMgr.updatePolicy(ps);
	}
	
}
