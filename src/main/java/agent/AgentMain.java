/*
 * Entry point and request handler for the agent. It loads the connection settings from a
 * properties file and starts a TCP server that routes requests back to `deal`. It then starts the
 * MTR, report, cleanup and color manager threads, and registers itself as the handler for TERM and
 * INT. Ping executors are not created at startup; they appear only when a command 60 policy list
 * arrives. Command 61 serves stored MTR output, and command 71 returns recent ping samples for one
 * destination.
 */
package agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import data.PingPolicy;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import linux.ping.PingRec;
import linux.ping.PingRecords;

import nio.Config;
import nio.client.MyTcpClient;
import nio.custom.RealTimePingReq;
import nio.custom.RealTimePingRsp;
import nio.data.Cmds;
import nio.data.TcpReq;
import nio.data.TcpRsp;
import nio.lib.JsonHelper;
import nio.server.MyTcpServer;
import nio.server.ServiceHandler;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class AgentMain implements ServiceHandler, SignalHandler{

	/**
	 * Loaded from `TcpPwd` and returned by `getPwd` for every source address; the same value is
	 * also pushed into `Config`.
	 */
	private String pwd;
	private int listenPort = -1;
	
	/**
	 * Caps the real-time reply. The loop in `deal` stops once `i` reaches `size -
	 * maxRealTimePoint`, so at most 1199 points are sent.
	 */
	private static int maxRealTimePoint = 1200;
	
	public static void main(String[] args) throws IOException{
		// The properties file path is required. With no argument this throws before anything is
		// started.
		String configFile = args[0];
		
		AgentMain agentMain = new AgentMain();
		// `listenPort` is still -1 when loading failed before `ListenPort` was parsed, so both
		// checks lead to exit.
		if(!agentMain.loadConfig(configFile) || agentMain.listenPort == -1){
			System.err.println("load config Fail");
			System.exit(-1);
		}
		
		/**start server**/
		agentMain.server = new MyTcpServer(agentMain);
		// `server` must be assigned before the signal handlers are registered, because `handle`
		// shuts it down.
		agentMain.server.start();
		
		/**start threads**/
		MtrMgr.start();
		PingReportMgr.start();
		ClearMgr.start();
		GyrgMgr.start();
		
		// Registered last, so a signal always finds the server and the manager threads already
		// started.
		Signal.handle(new Signal("TERM"), agentMain);
		Signal.handle(new Signal("INT"), agentMain);
		
	}
	
	private boolean loadConfig(String fileName){
		try{
			Properties pro = new Properties();
			// A missing key makes `getProperty` return null. The `trim` on it then throws, the
			// catch below reports it, and the method returns false.
			try(FileInputStream in = new FileInputStream(fileName)){
				pro.load(in);
			}
			
			
			Config.setTcpPwd(pro.getProperty("TcpPwd").trim());
			this.pwd = pro.getProperty("TcpPwd").trim();
			
			Config.setTcpServerIp(pro.getProperty("ServerIp").trim());
			Config.setTcpServerPort(Integer.valueOf(pro.getProperty("ServerPort").trim()));
			
			listenPort = Integer.valueOf(pro.getProperty("ListenPort").trim());
			
			return Config.check();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public TcpRsp deal(String srcIp, TcpReq req) throws Exception {
		if(req.getCmd() == Cmds.UpdatePingPolicyReq){
			// Command 60 sends a JSON array of policies that replaces the active set. The color
			// cache is cleared so every destination is re-reported against the new thresholds. The
			// reply is 2.
			ArrayList<PingPolicy> policies = JsonHelper.getOM().readValue(req.getData(), new TypeReference<ArrayList<PingPolicy>>(){});
			PingExecutorMgr.updatePolicy(policies);
			GyrgMgr.clear();
			return new TcpRsp(Cmds.OKRsp, null);
		}else if(req.getCmd() == Cmds.GetMtrReq){
			String storePath = req.getData();
			// `getMtr` returns null for a path outside its store folder or on any read error,
			// which becomes reply 105.
			String s = MtrMgr.getMtr( storePath);
			if(s == null)
				return new TcpRsp(Cmds.ServerInnerExceptionRsp, null);
			return new TcpRsp(Cmds.GetMtrRsp, s);
		}else if(req.getCmd() == Cmds.RealTimePingReq){
			RealTimePingReq realTimePingReq = JsonHelper.getOM().readValue(req.getData(), RealTimePingReq.class);
			ArrayList<PingRec> recs = PingRecords.getRecords(realTimePingReq.getDst());
			RealTimePingRsp rsp = new RealTimePingRsp();
			if(recs != null){
				// With no start time every stored sample qualifies, up to the cap.
				long start = realTimePingReq.getStartTime() == null ? 0 : realTimePingReq.getStartTime();
				// Walks from newest to oldest and stops at the cap, after index 0, or at the first
				// record not newer than `start`. Example: 5000 records and start 0 give indices
				// 4999 down to 3801.
				for(int i = recs.size()-1;i > recs.size()-maxRealTimePoint && i >= 0 && recs.get(i).getNow() > start;i--){
					rsp.push(recs.get(i).getNow(), recs.get(i).getTime());
				}
			}
			// The points are pushed newest first, and the reply code is 72.
			return new TcpRsp(Cmds.RealTimePingRsp, new ObjectMapper().writeValueAsString(rsp));
		}
		// Any other command gets no response object.
		return null;
	}
	@Override
	public String getPwd(String srcIp) {
		return pwd;
	}
	
	@Override
	public int port() {
		return listenPort;
	}

	private MyTcpServer server = null;
	@Override
	public void handle(Signal sig) {
		// Each shutdown step has its own try, so one failure does not skip the later steps.
		try {
			MyTcpClient.defaultClient().send(new TcpReq(Cmds.ClientShutdownReq, null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			server.shutdown();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			PingExecutorMgr.shutdown();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			PingReportMgr.shutdown();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			MtrMgr.shutdown();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			ClearMgr.shutdown();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			GyrgMgr.shutdown();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		System.out.println("shutdown in 5 seconds...");
		try {
			// Gives the manager loops time to see their cleared flags, since they check them only
			// between sleeps.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
