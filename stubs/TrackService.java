/*
 * TrackService: a stand-in for the remote tracking service (gid 1000005, sub id 2001) that
 * DemoClient calls, which can't be had. It creates a node from the config file given as its
 * argument, through the project's own classes, and answers every request with the request
 * itself, until "exit" is typed.
 * Start: java -cp target/classes stubs/TrackService.java stubs/conf/props_track_service.conf
 */
import com.dalrerel.core.GXunConnection;
import com.dalrerel.core.GXunIOHandler;
import com.dalrerel.core.GXunNode;
import com.dalrerel.core.GXunNodeConfig;

import java.util.Scanner;

public class TrackService {
    public static void main(String[] args) throws Exception {
        GXunNode node = GXunNode.create(GXunNodeConfig.newBuilder().setConfPath(args[0]).build());
        node.setHandler(new GXunIOHandler() {
            @Override
            protected void onDataArrive(GXunConnection connection, byte[] data) {
                connection.sendResponse(data, false, 3000);
            }
        });
        System.out.println("TRACK SERVICE READY. INPUT 'EXIT' TO STOP.");
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine() && !"exit".equalsIgnoreCase(scanner.nextLine().trim())) {
            // keeps serving until exit
        }
        node.destroy();
        System.out.println("TRACK SERVICE STOPPED");
    }
}
