/*
 * Node settings collected through a Builder. The config keeps a reference to its builder and every
 * getter reads the builder's fields, so setter calls made on the builder after build also show up
 * in the built config. build checks one of two modes: without confPath it needs gid, subId, a
 * private key path and a listen port, and fills in defaults for the listen IP and key password.
 * With confPath it only checks that the file exists. The static initializer loads the native
 * library.
 */
package com.dalrerel.core;

import java.io.File;

/**
 * JNI 节点配置类
 */
@SuppressWarnings("unused")
public class GXunNodeConfig {
    public int getGid() {
        return builder.gid;
    }
    public int getSubId() {
        return builder.subId;
    }
    public String getPrivateKeyPath() {
        return builder.privateKeyPath;
    }
    public String getPrivateKeyPwd() {
        return builder.privateKeyPwd;
    }
    public String getListenIp() {
        return builder.listenIp;
    }
    public int getListenPort() {
        return builder.listenPort;
    }
    public boolean isUseUPNP() {
        return builder.useUPNP;
    }
    public String getMappingIp() {
        return builder.mappingIp;
    }
    public int getMappingPort() {
        return builder.mappingPort;
    }
    public String getConfPath() {
        return builder.confPath;
    }

    /**
     * Source of every value that the getters return.
     */
    private final Builder builder;

    private GXunNodeConfig(Builder builder) {
        this.builder = builder;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        /**
         * -1 marks gid and subId as unset, and build rejects that only when no config file is
         * given.
         */
        private int gid = -1;
        private int subId = -1;
        private String privateKeyPath;
        private String privateKeyPwd;
        private String listenIp;
        /**
         * Zero means no port was set, and build rejects it when no config file is given.
         */
        private int listenPort;
        private boolean useUPNP = false;
        private String mappingIp;
        private int mappingPort;
        private String confPath;

        public Builder setConfPath(String confPath) {
            this.confPath = confPath;
            return this;
        }
        public Builder setGid(int gid) {
            this.gid = gid;
            return this;
        }
        public Builder setSubId(int subId) {
            this.subId = subId;
            return this;
        }
        public Builder setPrivateKeyPath(String privateKeyPath) {
            this.privateKeyPath = privateKeyPath;
            return this;
        }
        public Builder setPrivateKeyPwd(String privateKeyPwd) {
            this.privateKeyPwd = privateKeyPwd;
            return this;
        }
        public Builder setListenIp(String listenIp) {
            this.listenIp = listenIp;
            return this;
        }
        public Builder setListenPort(int listenPort) {
            this.listenPort = listenPort;
            return this;
        }
        public Builder setUseUPNP(boolean useUPNP) {
            this.useUPNP = useUPNP;
            return this;
        }
        public Builder setMappingIp(String mappingIp) {
            this.mappingIp = mappingIp;
            return this;
        }
        public Builder setMappingPort(int mappingPort) {
            this.mappingPort = mappingPort;
            return this;
        }
        public GXunNodeConfig build() {
            // A null or empty confPath chooses the explicit-field mode. For example, confPath ""
            // with gid 5 and subId left at -1 throws "SUBID IS REQUIRED".
            if (this.confPath == null || this.confPath.isEmpty()) {
                if (this.gid == -1) {
                    throw new IllegalStateException("GID IS REQUIRED");
                }
                if (this.subId == -1) {
                    throw new IllegalStateException("SUBID IS REQUIRED");
                }
                if (this.privateKeyPath == null) {
                    throw new IllegalStateException("PRIVATE KEY PATH IS REQUIRED");
                }
                if (this.listenPort == 0) {
                    throw new IllegalStateException("LISTENING PORT IS REQUIRED");
                }
                if (this.listenIp == null) {
                    // Defaults to listening on all IPv4 interfaces.
                    this.listenIp = "0.0.0.0";
                }
                if (this.privateKeyPwd == null) {
                    // A missing password is replaced with a fixed default string.
                    this.privateKeyPwd = "PRIVATE_KEY_PASSWORD";
                }
            }
            else {
                // In file mode, none of the explicit fields are checked. A missing file raises a
                // plain RuntimeException rather than IllegalStateException.
                File file = new File(this.confPath);
                if (!file.exists()) {
                    throw new RuntimeException("Config File Not Found");
                }
            }
            return new GXunNodeConfig(this);
        }
    }

    static {
        // Makes sure the native library is loaded whenever this config class is first used.
        GXunHelper.loadLibrary();
    }
}
