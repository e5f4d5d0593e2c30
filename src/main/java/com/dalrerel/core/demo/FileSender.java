/*
 * Sends a classpath image to another node over one connection, split into 1024-byte blocks whose
 * first byte flags the last block, the layout FileReceiver expects. main creates the node from a
 * config file, opens a tunnel and then a connection, and streams the file. It then releases the
 * connection, closes the tunnel and destroys the node, the reverse of creation order.
 */
package com.dalrerel.core.demo;

import com.dalrerel.core.GXunConnection;
import com.dalrerel.core.GXunNode;
import com.dalrerel.core.GXunNodeConfig;
import com.dalrerel.core.GXunTunnel;
import com.dalrerel.core.TransferMode;

import java.io.IOException;
import java.io.InputStream;

public class FileSender {
    private static final int PORT = 12345; /* 模拟端口 */
    private static final String CENTER_SERVER_IP = null; // 中心服,模拟为null
    private static final int CENTER_SERVER_PORT = 8133;  //中心服端口
    private static final int GID = 1000131;
    private static final int SUB_ID = 2002;
    private static final int TO_GID = 1000131;
    private static final int TO_SUB_ID = 2001;
    private static final String TEST_MESSAGE = "Hello,World";

    public static void main(String[] args) throws Exception {
        GXunNodeConfig config = GXunNodeConfig.newBuilder()
                .setConfPath("E:/opt/examplecorp/props_gnode_2002.conf")
                .build();
        GXunNode node = GXunNode.create(config);
        GXunTunnel tunnel = node.openTunnel(TO_GID, TO_SUB_ID, TransferMode.DIRECT);
        if (tunnel == null)
            throw new RuntimeException("FAIL TO CREATE TUNNEL");
        GXunConnection connection = tunnel.openConnection();
        if (connection == null)
            throw new RuntimeException("FAIL TO OPEN CONNECTION");

        InputStream inputStream = null;
        try{
            // A missing resource gives null and nothing is sent; the release steps below still
            // run.
            inputStream = FileSender.class.getResourceAsStream("/image/test.png");
            if (inputStream != null) {
                byte[] buffer = new byte[1024];
                int read;
                // Reading into offset 1 keeps byte 0 free for the flag, so each block carries at
                // most 1023 payload bytes. readNBytes fills the block unless the stream ends, and
                // gives 0 at the end, so a file of an exact multiple of 1023 bytes ends with an
                // empty final block.
                while ((read = inputStream.readNBytes(buffer, 1, buffer.length - 1)) != -1) {
                    // Any read shorter than 1023 bytes is the final block.
                    if (read < buffer.length - 1) { //最后一块
                        // Worked sizes: a 2500-byte image goes as two full blocks of 1023 payload
                        // bytes, then a 455-byte last block with 454 payload bytes; a 2046-byte
                        // image ends with a 1-byte block holding only the flag.
                        byte[] lastBlock = new byte[read + 1];
                        lastBlock[0] = 1; //第1个字节设置为1
                        System.arraycopy(buffer, 1, lastBlock, 1, read);
                        boolean success = connection.sendRequest(lastBlock, true, 3000);
                        if (!success) {
                            System.out.println("FAIL TO SEND LAST BLOCK");
                        }
                        break;
                    } else {
                        buffer[0] = 0; //第1个字节设置为0
                        // Full blocks send the whole 1024-byte buffer, which the next read then
                        // refills.
                        boolean success = connection.sendRequest(buffer, true, 3000);
                        if (!success) {
                            System.out.println("FAIL TO SEND DATA");
                            // Stopping here sends no final-flag block, so the receiver's file is
                            // closed only by its close-connection handling.
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        connection.release();
        tunnel.close();
        node.destroy();
        System.out.println("PICTURE SENDER RELEASED");
    }

}
