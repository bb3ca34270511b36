// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): a p2p message, type 1 bytes or type 2 a file.
package com.hihonor.mcs.fitness.wear.api.p2p;

import java.io.File;

public class Message {
    private final int type;
    private final byte[] data;
    private final File file;

    private Message(int type, byte[] data, File file) {
        this.type = type;
        this.data = data;
        this.file = file;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public File getFile() {
        return file;
    }

    public static class Builder {
        private int type;
        private byte[] data;
        private File file;

        public Builder setPayload(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setPayload(File file) {
            this.file = file;
            return this;
        }

        public Builder setMessageType(int type) {
            this.type = type;
            return this;
        }

        public Message build() {
            return new Message(type, data, file);
        }
    }
}
