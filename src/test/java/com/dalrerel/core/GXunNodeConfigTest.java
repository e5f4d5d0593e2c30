/*
 * Tests build on the config builder: with no config path it requires gid, sub id, key path and
 * port and fills in listen IP and key password; with a path it only checks that the file exists.
 */
package com.dalrerel.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GXunNodeConfigTest {
    private static GXunNodeConfig.Builder complete() {
        return GXunNodeConfig.newBuilder().setGid(1).setSubId(2).setPrivateKeyPath("key").setListenPort(9000);
    }

    @Test
    void buildWithoutConfigFileRequiresFieldsAndFillsDefaults() {
        // Each case breaks one field of an otherwise complete builder, so the message must name
        // that field: -1 counts as unset for the ids, null for the path and 0 for the port.
        assertEquals("GID IS REQUIRED", assertThrows(IllegalStateException.class,
                () -> complete().setGid(-1).build()).getMessage());
        assertEquals("SUBID IS REQUIRED", assertThrows(IllegalStateException.class,
                () -> complete().setSubId(-1).build()).getMessage());
        assertEquals("PRIVATE KEY PATH IS REQUIRED", assertThrows(IllegalStateException.class,
                () -> complete().setPrivateKeyPath(null).build()).getMessage());
        assertEquals("LISTENING PORT IS REQUIRED", assertThrows(IllegalStateException.class,
                () -> complete().setListenPort(0).build()).getMessage());
        GXunNodeConfig config = complete().build();
        assertEquals("0.0.0.0", config.getListenIp());
        assertEquals("PRIVATE_KEY_PASSWORD", config.getPrivateKeyPwd());
    }

    @Test
    void buildWithConfigFileOnlyChecksThatItExists() {
        assertEquals("Config File Not Found", assertThrows(RuntimeException.class,
                () -> GXunNodeConfig.newBuilder().setConfPath("no/such/file.conf").build()).getMessage());
        // The path is relative to the working directory, and build doesn't read the file, so gid
        // keeps its unset -1.
        GXunNodeConfig config = GXunNodeConfig.newBuilder().setConfPath("pom.xml").build();
        assertEquals(-1, config.getGid());
    }
}
