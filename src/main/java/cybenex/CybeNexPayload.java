package cybenex;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;

public final class CybeNexPayload {
    static {
        com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
                com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 31,
                /* patch= */ 1,
                /* suffix= */ "",
                CybeNexPayload.class.getName());
    }

    // --- HrmBroadcastSwitch descriptor ---
    public static final Descriptors.Descriptor HrmBroadcastSwitchDescriptor;
    public static final GeneratedMessage.FieldAccessorTable HrmBroadcastSwitchFieldAccessorTable;

    // --- HrSample descriptor ---
    public static final Descriptors.Descriptor HrSampleDescriptor;
    public static final GeneratedMessage.FieldAccessorTable HrSampleFieldAccessorTable;

    static {
        Descriptors.FileDescriptor fd = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                new String[] {
                        "\n" +
                                "\u0015" +
                                "ble_cmd_payload.proto\"<\n" +
                                "\u0012" +
                                "HrmBroadcastSwitch\u0012\r\n" +
                                "\u0005" +
                                "onoff\u0018\u0001 \u0001(\r\u0012\u0017\n" +
                                "\u000f" +
                                "sport_start_utc\u0018\u0002 \u0001(\r\"L\n" +
                                "\b" +
                                "HrSample\u0012\u0017\n" +
                                "\u000f" +
                                "sport_start_utc\u0018\u0001 \u0001(\r\u0012\u0013\n" +
                                "\u000b" +
                                "timestamp_s\u0018\u0002 \u0001(\r\u0012\u0012\n" +
                                "\n" +
                                "heart_rate\u0018\u0003 \u0001(\rB+\n" +
                                "\u0017" +
                                "com.yf.rennodor.cybenexB\u0010" +
                                "CybeNexPayloadPbb\u0006proto3"
                },
                new Descriptors.FileDescriptor[] {});

        HrmBroadcastSwitchDescriptor = fd.getMessageTypes().get(0);
        HrmBroadcastSwitchFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                HrmBroadcastSwitchDescriptor,
                new String[] { "Onoff", "SportStartUtc" });

        HrSampleDescriptor = fd.getMessageTypes().get(1);
        HrSampleFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                HrSampleDescriptor,
                new String[] { "SportStartUtc", "TimestampS", "HeartRate" });

        fd.resolveAllFeaturesImmutable();
    }

    // ===================================================================
    // HrmBroadcastSwitch
    // ===================================================================

    public static final class HrmBroadcastSwitch extends GeneratedMessage implements MessageOrBuilder {
        public static final HrmBroadcastSwitch defaultInstance;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(
                    RuntimeVersion.RuntimeDomain.PUBLIC,
                    /* major= */ 4,
                    /* minor= */ 31,
                    /* patch= */ 1,
                    /* suffix= */ "",
                    HrmBroadcastSwitch.class.getName());
        }

        public int onoff_ = 0;
        public int sportStartUtc_ = 0;

        public HrmBroadcastSwitch(HrmBroadcastSwitchBuilder builder) {
            super(builder);
        }

        public HrmBroadcastSwitch() {
        }

        @Override
        public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return CybeNexPayload.HrmBroadcastSwitchFieldAccessorTable.ensureFieldAccessorsInitialized(
                    HrmBroadcastSwitch.class, HrmBroadcastSwitchBuilder.class);
        }

        public byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1)
                return true;
            if (isInitialized == 0)
                return false;
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.onoff_ != 0) {
                output.writeUInt32(1, this.onoff_);
            }
            if (this.sportStartUtc_ != 0) {
                output.writeUInt32(2, this.sportStartUtc_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public Message.Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
            return new HrmBroadcastSwitchBuilder(parent);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1)
                return size;
            size = 0;
            if (this.onoff_ != 0) {
                size += CodedOutputStream.computeUInt32Size(1, this.onoff_);
            }
            if (this.sportStartUtc_ != 0) {
                size += CodedOutputStream.computeUInt32Size(2, this.sportStartUtc_);
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof HrmBroadcastSwitch))
                return super.equals(obj);
            HrmBroadcastSwitch other = (HrmBroadcastSwitch) obj;
            if (this.onoff_ != other.onoff_)
                return false;
            if (this.sportStartUtc_ != other.sportStartUtc_)
                return false;
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            }
            int hash = 779;
            hash = hash + CybeNexPayload.HrmBroadcastSwitchDescriptor.hashCode();
            hash = 37 * hash + 1;
            hash = 53 * hash + this.onoff_;
            hash = 37 * hash + 2;
            hash = 53 * hash + this.sportStartUtc_;
            hash = 29 * hash + getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        @Override
        public Message.Builder newBuilderForType() {
            return defaultInstance.toBuilder();
        }

        @Override
        public HrmBroadcastSwitchBuilder toBuilder() {
            return this == defaultInstance ? new HrmBroadcastSwitchBuilder()
                    : (new HrmBroadcastSwitchBuilder()).mergeHrmBroadcastSwitch(this);
        }

        @Override
        public Message getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final class HrmBroadcastSwitchBuilder
                extends GeneratedMessage.Builder<HrmBroadcastSwitchBuilder>
                implements MessageOrBuilder {
            public int bitField0;
            public int onoff;
            public int sportStartUtc;

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return CybeNexPayload.HrmBroadcastSwitchDescriptor;
            }

            @Override
            public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return CybeNexPayload.HrmBroadcastSwitchFieldAccessorTable.ensureFieldAccessorsInitialized(
                        HrmBroadcastSwitch.class, HrmBroadcastSwitchBuilder.class);
            }

            public HrmBroadcastSwitchBuilder() {
            }

            public HrmBroadcastSwitchBuilder(AbstractMessage.BuilderParent parent) {
                super(parent);
            }

            public int getOnoff() {
                return this.onoff;
            }

            public final HrmBroadcastSwitchBuilder setOnoff(int v) {
                this.onoff = v;
                this.bitField0 |= 0x1;
                onChanged();
                return this;
            }

            public HrmBroadcastSwitchBuilder clearOnoff() {
                this.bitField0 &= ~0x1;
                this.onoff = 0;
                onChanged();
                return this;
            }

            @Override
            public HrmBroadcastSwitchBuilder clear() {
                super.clear();
                this.bitField0 = 0;
                this.onoff = 0;
                this.sportStartUtc = 0;
                return this;
            }

            @Override
            public Message getDefaultInstanceForType() {
                return HrmBroadcastSwitch.defaultInstance;
            }

            @Override
            public HrmBroadcastSwitch build() {
                HrmBroadcastSwitch result = buildPartial();
                if (!result.isInitialized()) {
                    throw GeneratedMessage.Builder.newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public HrmBroadcastSwitch buildPartial() {
                HrmBroadcastSwitch result = new HrmBroadcastSwitch(this);
                int from_bitField0_ = this.bitField0;
                if (from_bitField0_ != 0) {
                    if ((from_bitField0_ & 0x1) != 0) {
                        result.onoff_ = this.onoff;
                    }
                    if ((from_bitField0_ & 0x2) != 0) {
                        result.sportStartUtc_ = this.sportStartUtc;
                    }
                }
                onBuilt();
                return result;
            }

            public int getSportStartUtc() {
                return this.sportStartUtc;
            }

            public HrmBroadcastSwitchBuilder setSportStartUtc(int v) {
                this.sportStartUtc = v;
                this.bitField0 |= 2;
                onChanged();
                return this;
            }

            public HrmBroadcastSwitchBuilder clearSportStartUtc() {
                this.bitField0 &= ~2;
                this.sportStartUtc = 0;
                onChanged();
                return this;
            }

            @Override
            public HrmBroadcastSwitchBuilder mergeFrom(Message other) {
                if (other instanceof HrmBroadcastSwitch) {
                    return mergeHrmBroadcastSwitch((HrmBroadcastSwitch) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public HrmBroadcastSwitchBuilder mergeHrmBroadcastSwitch(HrmBroadcastSwitch other) {
                if (other == HrmBroadcastSwitch.defaultInstance)
                    return this;
                if (other.onoff_ != 0) {
                    setOnoff(other.onoff_);
                }
                if (other.sportStartUtc_ != 0) {
                    setSportStartUtc(other.sportStartUtc_);
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public boolean isInitialized() {
                return true;
            }

            @Override
            public HrmBroadcastSwitchBuilder mergeFrom(CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {
                extensionRegistry.getClass();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.onoff = input.readUInt32();
                                this.bitField0 |= 1;
                                break;
                            case 16:
                                this.sportStartUtc = input.readUInt32();
                                this.bitField0 |= 2;
                                break;
                            default:
                                if (!parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }
        }

        // parser
        private static final class HrmBroadcastSwitchParser
                extends AbstractParser<HrmBroadcastSwitch> {
            @Override
            public HrmBroadcastSwitch parsePartialFrom(
                    CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                HrmBroadcastSwitchBuilder builder = HrmBroadcastSwitch.defaultInstance.toBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        }

        public static final HrmBroadcastSwitchParser PARSER = new HrmBroadcastSwitchParser();

        public static HrmBroadcastSwitch getDefaultInstance() {
            return defaultInstance;
        }

        public int getOnoff() {
            return onoff_;
        }

        public int getSportStartUtc() {
            return sportStartUtc_;
        }

        @Override
        public Parser<HrmBroadcastSwitch> getParserForType() {
            return PARSER;
        }

        static {
            defaultInstance = new HrmBroadcastSwitch();
        }
    }

    // ===================================================================
    // HrSample
    // ===================================================================

    public static final class HrSample extends GeneratedMessage implements MessageOrBuilder {
        public static final HrSample defaultInstance;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(
                    RuntimeVersion.RuntimeDomain.PUBLIC,
                    /* major= */ 4,
                    /* minor= */ 31,
                    /* patch= */ 1,
                    /* suffix= */ "",
                    HrSample.class.getName());
        }

        public int sportStartUtc_ = 0;
        public int timestampS_ = 0;
        public int heartRate_ = 0;

        public HrSample(HrSampleBuilder builder) {
            super(builder);
        }

        public HrSample() {
        }

        @Override
        public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return CybeNexPayload.HrSampleFieldAccessorTable.ensureFieldAccessorsInitialized(
                    HrSample.class, HrSampleBuilder.class);
        }

        public byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1)
                return true;
            if (isInitialized == 0)
                return false;
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.sportStartUtc_ != 0) {
                output.writeUInt32(1, this.sportStartUtc_);
            }
            if (this.timestampS_ != 0) {
                output.writeUInt32(2, this.timestampS_);
            }
            if (this.heartRate_ != 0) {
                output.writeUInt32(3, this.heartRate_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public Message.Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
            return new HrSampleBuilder(parent);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1)
                return size;
            size = 0;
            if (this.sportStartUtc_ != 0) {
                size += CodedOutputStream.computeUInt32Size(1, this.sportStartUtc_);
            }
            if (this.timestampS_ != 0) {
                size += CodedOutputStream.computeUInt32Size(2, this.timestampS_);
            }
            if (this.heartRate_ != 0) {
                size += CodedOutputStream.computeUInt32Size(3, this.heartRate_);
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof HrSample))
                return super.equals(obj);
            HrSample other = (HrSample) obj;
            if (this.sportStartUtc_ != other.sportStartUtc_)
                return false;
            if (this.timestampS_ != other.timestampS_)
                return false;
            if (this.heartRate_ != other.heartRate_)
                return false;
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            }
            int hash = 779;
            hash = hash + CybeNexPayload.HrSampleDescriptor.hashCode();
            hash = 37 * hash + 1;
            hash = 53 * hash + this.sportStartUtc_;
            hash = 37 * hash + 2;
            hash = 53 * hash + this.timestampS_;
            hash = 37 * hash + 3;
            hash = 53 * hash + this.heartRate_;
            hash = 29 * hash + getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        @Override
        public Message.Builder newBuilderForType() {
            return defaultInstance.toBuilder();
        }

        @Override
        public HrSampleBuilder toBuilder() {
            return this == defaultInstance ? new HrSampleBuilder()
                    : (new HrSampleBuilder()).mergeHrSample(this);
        }

        @Override
        public Message getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final class HrSampleBuilder
                extends GeneratedMessage.Builder<HrSampleBuilder>
                implements MessageOrBuilder {
            public int bitField0;
            public int sportStartUtc;
            public int timestampS;
            public int heartRate;

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return CybeNexPayload.HrSampleDescriptor;
            }

            @Override
            public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return CybeNexPayload.HrSampleFieldAccessorTable.ensureFieldAccessorsInitialized(
                        HrSample.class, HrSampleBuilder.class);
            }

            public HrSampleBuilder() {
            }

            public HrSampleBuilder(AbstractMessage.BuilderParent parent) {
                super(parent);
            }

            @Override
            public HrSampleBuilder clear() {
                super.clear();
                this.bitField0 = 0;
                this.sportStartUtc = 0;
                this.timestampS = 0;
                this.heartRate = 0;
                return this;
            }

            public int getSportStartUtc() {
                return this.sportStartUtc;
            }

            public HrSampleBuilder setSportStartUtc(int v) {
                this.sportStartUtc = v;
                this.bitField0 |= 0x1;
                onChanged();
                return this;
            }

            public HrSampleBuilder clearSportStartUtc() {
                this.bitField0 &= ~0x1;
                this.sportStartUtc = 0;
                onChanged();
                return this;
            }

            public int getTimestampS() {
                return this.timestampS;
            }

            public HrSampleBuilder setTimestampS(int v) {
                this.timestampS = v;
                this.bitField0 |= 0x2;
                onChanged();
                return this;
            }

            public HrSampleBuilder clearTimestampS() {
                this.bitField0 &= ~0x2;
                this.timestampS = 0;
                onChanged();
                return this;
            }

            public int getHeartRate() {
                return this.heartRate;
            }

            public HrSampleBuilder setHeartRate(int v) {
                this.heartRate = v;
                this.bitField0 |= 0x4;
                onChanged();
                return this;
            }

            public HrSampleBuilder clearHeartRate() {
                this.bitField0 &= ~0x4;
                this.heartRate = 0;
                onChanged();
                return this;
            }

            @Override
            public Message getDefaultInstanceForType() {
                return HrSample.defaultInstance;
            }

            @Override
            public HrSample build() {
                HrSample result = buildPartial();
                if (!result.isInitialized()) {
                    throw GeneratedMessage.Builder.newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public HrSample buildPartial() {
                HrSample result = new HrSample(this);
                int from_bitField0_ = this.bitField0;
                if (from_bitField0_ != 0) {
                    if ((from_bitField0_ & 0x1) != 0) {
                        result.sportStartUtc_ = this.sportStartUtc;
                    }
                    if ((from_bitField0_ & 0x2) != 0) {
                        result.timestampS_ = this.timestampS;
                    }
                    if ((from_bitField0_ & 0x4) != 0) {
                        result.heartRate_ = this.heartRate;
                    }
                }
                onBuilt();
                return result;
            }

            @Override
            public HrSampleBuilder mergeFrom(Message other) {
                if (other instanceof HrSample) {
                    return mergeHrSample((HrSample) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public HrSampleBuilder mergeHrSample(HrSample other) {
                if (other == HrSample.defaultInstance)
                    return this;
                if (other.sportStartUtc_ != 0) {
                    this.sportStartUtc = other.sportStartUtc_;
                    this.bitField0 |= 0x1;
                    onChanged();
                }
                if (other.timestampS_ != 0) {
                    this.timestampS = other.timestampS_;
                    this.bitField0 |= 0x2;
                    onChanged();
                }
                if (other.heartRate_ != 0) {
                    this.heartRate = other.heartRate_;
                    this.bitField0 |= 0x4;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public boolean isInitialized() {
                return true;
            }

            @Override
            public HrSampleBuilder mergeFrom(CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {
                extensionRegistry.getClass();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.sportStartUtc = input.readUInt32();
                                this.bitField0 |= 0x1;
                                break;
                            case 16:
                                this.timestampS = input.readUInt32();
                                this.bitField0 |= 0x2;
                                break;
                            case 24:
                                this.heartRate = input.readUInt32();
                                this.bitField0 |= 0x4;
                                break;
                            default:
                                if (!parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }
        }

        // parser
        public static final class HrSampleParser
                extends AbstractParser<HrSample> {
            @Override
            public HrSample parsePartialFrom(
                    CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                HrSampleBuilder builder = HrSample.defaultInstance.toBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        }

        public static final HrSampleParser PARSER = new HrSampleParser();

        public static HrSample parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public int getSportStartUtc() {
            return sportStartUtc_;
        }

        public int getTimestampS() {
            return timestampS_;
        }

        public int getHeartRate() {
            return heartRate_;
        }

        @Override
        public Parser<HrSample> getParserForType() {
            return PARSER;
        }

        static {
            defaultInstance = new HrSample();
        }
    }
}
