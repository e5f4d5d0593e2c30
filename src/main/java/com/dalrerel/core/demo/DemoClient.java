/*
 * Load-tests a tunnel by sending mock JSON requests from several threads and printing the mean
 * round-trip time. main builds a node from a config file, opens one tunnel to a target id pair and
 * shares it with every WorkerThread. Each worker opens, uses and releases its own connection per
 * iteration, pausing between calls. After joining all workers, main averages their per-thread
 * means, then closes the tunnel before destroying the node.
 */
package com.dalrerel.core.demo;

import com.dalrerel.core.GXunConnection;
import com.dalrerel.core.GXunNode;
import com.dalrerel.core.GXunNodeConfig;
import com.dalrerel.core.GXunTunnel;
import com.dalrerel.core.TransferMode;

import java.util.Random;

public class DemoClient {

    /**
     * These are not final because main may overwrite them from the second and third arguments
     * before the tunnel is opened.
     */
    private static int TO_GID = 1000005;
    private static int TO_SUB_ID = 2001;
    private static final String WORKING_DIR = "/opt/examplecorp/giptest/";
    private static final int THREAD_COUNTS = 5;
    private static final int ITERATION_PER_THREAD = 1000;
    private static final String[] APPLICATIONS = new String[]{"QQ","WeChat","TaoBao","TaiMao","JD"};
    private static final String[] NUMBERS = new String[]{"YT123456","YT1234567","YT12345678","YT123456789","YT12345678910"};
    private static final String[] URIS = new String[]{
            "/trackinfo/yuantong_hezuo4/YT123456",
            "/trackinfo/yuantong_hezuo4/YT1234567",
            "/trackinfo/yuantong_hezuo4/YT12345678",
            "/trackinfo/yuantong_hezuo4/YT123456789",
            "/trackinfo/yuantong_hezuo4/YT12345678910"
    };

    private static final String[] COMPANIES = new String[]{"yuantong","jd","cainiao","shentong","ems"};
    private static final String[] IPS = new String[]{"203.0.113.40","203.0.113.41","203.0.113.42","203.0.113.43","203.0.113.44","203.0.113.46","172.16.5.47","172.18.5.48","172.19.5.49"};

    /**
     * Builds one JSON object whose id field is the given number as a string; its other fields are
     * drawn at random from the arrays above, and the bytes use the platform default charset.
     */
    private static byte[] mockBytes(int id){
        String mockTextFormat =
                "{\"id\":\"%d\",\"application\":\"%s\",\"number\":\"%s\",\"uri\":\"%s\",\"companyname\":\"%s\",\"ip\":\"%s\"}";
        Random random = new Random();
        return String.format(mockTextFormat,
                id ,
                APPLICATIONS[random.nextInt(APPLICATIONS.length)],
                NUMBERS[random.nextInt(NUMBERS.length)],
                URIS[random.nextInt(URIS.length)],
                COMPANIES[random.nextInt(COMPANIES.length)],
                IPS[random.nextInt(IPS.length)]
        ).getBytes();
    }

    public static void main(String[] args) throws Exception {
        String confPath = WORKING_DIR + "props_gnode_2002.conf";
        // Arguments are positional: a config file name under WORKING_DIR, then the target gid,
        // then the sub id; a non-numeric id throws NumberFormatException before any node is
        // created.
        if (args != null && args.length > 0) confPath = WORKING_DIR + args[0];
        if (args != null && args.length > 1) TO_GID = Integer.parseInt(args[1]);
        if (args != null && args.length > 2) TO_SUB_ID = Integer.parseInt(args[2]);
        GXunNodeConfig config = GXunNodeConfig.newBuilder()
                .setConfPath(confPath)
                .build();
        GXunNode node = GXunNode.create(config);

        GXunTunnel tunnel = node.openTunnel(TO_GID , TO_SUB_ID, TransferMode.DIRECT);
        if (tunnel == null)
            throw new RuntimeException("FAIL TO CREATE TUNNEL");

        WorkerThread[] threads = new WorkerThread[THREAD_COUNTS];
        for (int i = 0; i < THREAD_COUNTS; i++)
        {
            threads[i] = new WorkerThread(tunnel);
            threads[i].start();
        }

        for (int i = 0 ; i < THREAD_COUNTS; i++)
        {
            // Joining every worker first means each meanDuration is final and visible to this
            // thread when read below.
            threads[i].join();
        }

        float mean = 0;
        for (int i = 0 ; i < THREAD_COUNTS; i++)
        {
            mean += threads[i].getMeanDuration();
        }
        // A mean of the per-thread means, each weighted the same: thread means 200, 300, 250, 250
        // and 0 give 1000 / 5 = 200. A thread that never got a connection adds 0.
        mean = mean / THREAD_COUNTS;
        System.out.println("MEAN DURATION:" + mean);
        // The tunnel is closed before the node it came from is destroyed.
        tunnel.close();
        node.destroy();

        System.out.println("CLIENT EXIT");
    }

    private static class WorkerThread extends Thread
    {
        private final GXunTunnel tunnel;
        /**
         * Written once at the end of run and read by main only after join.
         */
        private float meanDuration = 0;

        public WorkerThread(GXunTunnel tunnel)
        {
            this.tunnel = tunnel;
        }

        public float getMeanDuration()
        {
            return meanDuration;
        }

        @Override
        public void run() {
            long total = 0;
            int calls = 0;
            for (int i = 0 ; i < ITERATION_PER_THREAD; i++)
            {
                GXunConnection connection = tunnel.openConnection();
                if (connection == null) {
                    System.out.println("\nFAIL TO OBTAIN CONNECTION");
                    // A skipped iteration adds no time and does not count in the final mean.
                    continue;
                }
                // Timing starts after a connection is obtained, so it covers building the request
                // and the remote call, but not the open or the sleep.
                long start = System.currentTimeMillis();
                byte[] request = mockBytes(i);
                byte[] response =  connection.remoteCall(request , false, 3000);
                long duration = System.currentTimeMillis() - start;
                // A null response still adds its duration and counts as a call.
                total += duration;
                calls++;
                if (response != null) {
                    String  display = String.format("REMOTE IP:%s,REMOTE PORT:%s,CONN_ID:[%d|%d],RESPONSE:[%d|%d],DURATION:%d",
                            connection.getRemoteIP(),
                            connection.getRemotePort(),
                            connection.getRemoteConnId(),
                            connection.getConnId(),
                            request.length,
                            response.length,
                            duration);
                    System.out.println(display);
                }
                else
                    System.out.println("FAIL,CONN_ID:" +connection.getConnId() + ", Duration:" + duration + " ms");
                // Each iteration releases its connection before sleeping, so a worker holds at
                // most one connection at a time.
                connection.release();

                try
                {
                    // The one-second pause makes 1000 iterations take roughly 1000 seconds per
                    // worker.
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            // Example: a total of 250000 ms over 1000 calls gives 250.0; no call at all gives 0.
            meanDuration = calls == 0 ? 0 : ((float)total / calls);
        }
    }

}
