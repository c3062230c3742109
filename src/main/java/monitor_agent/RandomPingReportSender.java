package monitor_agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import data.PingReport;

import java.util.ArrayList;
import java.util.Random;

import nio.client.MyTcpClient;
import nio.data.Cmds;
import nio.data.TcpReq;
import nio.data.TcpRsp;

public class RandomPingReportSender {
    public static void main(String[] args) throws Exception {
        while(true) {
            ArrayList<PingReport> prps=new ArrayList<PingReport>();
            PingReport prp=new PingReport();
            prp.setNow(System.currentTimeMillis());
            prp.setNoMiss(19);
            prp.setMiss(1);
            prp.setCount(20);
            prp.setDst("1.1.1.1");
            // Max falls in 50 to 59 and min in 0.2 to 19.2, since nextInt(n) returns 0 to n-1.
            prp.setMax(50+new Random().nextInt(10));
            prp.setMin(0.2+new Random().nextInt(20));
            // The sum falls in 19.32 to 518.32, and the average is that sum divided by the fixed
            // count of 20.
            double sum=19.32+new Random().nextInt(500);
            prp.setSum(sum);
            prp.setAvg(sum/20);
            prps.add(prp);
            
            String json=new ObjectMapper().writeValueAsString(prps);
            
            System.out.println(json);
                
            // A new client is made on each pass, and the loop waits for its reply before sleeping.
            TcpRsp tcpRsp=new MyTcpClient("127.0.0.1", 9122, "CHANGEME").send(new TcpReq(Cmds.PingReportReq, json));
            System.out.println(" PingReportReq.tcpRsp : "+tcpRsp.getCmd());
            Thread.sleep(3000);
        }
    }
}
