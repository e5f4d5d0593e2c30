/*
 * Receives files sent as flagged blocks and writes each connection's blocks to its own PNG file.
 * main installs ServerIOHandler on a node and blocks on standard input while the node delivers
 * blocks to onDataArrive. onDataArrive strips the leading flag byte and appends the rest through
 * the synchronized write. The stream map is shared by write and onCloseConnection under the
 * handler's lock. A stream leaves the map when the final-flag block arrives, when a write fails,
 * or when the connection closes.
 */
package com.dalrerel.core.demo;

import com.dalrerel.core.GXunConnection;
import com.dalrerel.core.GXunIOHandler;
import com.dalrerel.core.GXunNode;
import com.dalrerel.core.GXunNodeConfig;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class FileReceiver {
    private static final String WORKING_DIR = "E:/opt/examplecorp";  // 工作目录

    public static void main(String[] args) throws Exception {
            GXunNodeConfig config = GXunNodeConfig.newBuilder()
                    .setConfPath(WORKING_DIR + "/props_gnode_2001.conf")
                    .build();
            GXunNode node = GXunNode.create(config);
            node.setHandler(new ServerIOHandler());  //安装IO回调
            // 由于是回调模式,所以需要阻塞主线程
            blockUntilInputExit();
            // Reached only after the input says exit or standard input ends.
            node.destroy();
            System.out.println("PICTURE RECEIVER RELEASED");
    }

    private static class ServerIOHandler extends GXunIOHandler {
        /**
         * Holds one open stream per connection id. It is only touched while holding this
         * handler's lock.
         */
        private final Map<Integer, OutputStream> outputMap = new HashMap<Integer, OutputStream>();

        private synchronized void write(final int connId , byte[] data , int offset , int len , boolean finished){
            boolean errorOccur = false;
            OutputStream outputStream = outputMap.get(connId);
            // The stream opens on a connection's first block as out_<connId>.png in WORKING_DIR;
            // an id seen again after its final block truncates and rewrites that file.
            if (outputStream == null) {
                try {
                    outputStream = new FileOutputStream(WORKING_DIR + "/out_" + connId + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // If the file can't be opened, the block is dropped and the next block for this id
                // tries to open it again.
                if (outputStream == null)
                    return;
                outputMap.put(connId, outputStream);

            }

            try{
                outputStream.write(data,offset,len);
            }catch (Exception e){
                e.printStackTrace();
                errorOccur = true;
            }finally {
                // A final flag or a write error closes and removes the stream, so the map holds
                // only files still receiving.
                if (finished || errorOccur){
                    try {
                        outputMap.remove(connId);
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onDataArrive(GXunConnection connection , byte[] data) {
            final int connId =  connection.getConnId();
            // Byte 0 is 1 on the last block and 0 otherwise, and bytes from index 1 are payload;
            // e.g. a 455-byte last block writes 454 bytes and closes the file. Each block must
            // hold at least the flag byte.
            boolean finished = data[0] == 1;
            write(connId , data , 1 , data.length - 1 , finished);
        }

        @Override
        protected boolean onNewConnection(GXunConnection connection) {
            System.out.println("ON NEW CONNECTION:" + connection.getConnId());
            // The accept decision is left to the base handler.
            return super.onNewConnection(connection);
        }

        @Override
        protected void onCloseConnection(GXunConnection connection) {
            System.out.println("ON CLOSE CONNECTION:" + connection.getConnId());
            // A connection that closes before its last block still closes its file.
            synchronized (this) {
                OutputStream outputStream = outputMap.remove(connection.getConnId());
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    private static void blockUntilInputExit(){
        System.out.println("INPUT 'EXIT' TO RELEASE.");
        Scanner scanner = new Scanner(System.in);
        String line = "";
        // The end of standard input also releases.
        while (scanner.hasNextLine())
        {
            line = scanner.nextLine();
            if ("exit".equalsIgnoreCase(line))
                break;
        }
    }
}
