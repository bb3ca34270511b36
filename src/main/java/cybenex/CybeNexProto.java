/*
 * Defines six protobuf message classes with their builders and parsers, all described by one file
 * descriptor that the outer class builds from embedded serialized data in its static block. Three
 * element messages carry a uint32 cmd and a bytes extraData (SlaveAckCmd adds a uint32
 * protocolRet), and three list messages each hold one repeated field of an element type under
 * field number 1. A message is produced by filling a builder, whose bit field records which fields
 * were set, and calling build or buildPartial. Parsing follows the same path: a parser feeds a
 * CodedInputStream tag loop into a fresh builder. Descriptor lookup, hashing and reflective access
 * in each of the six message classes read the outer class's static fields, so their first use
 * triggers the outer class's initialization.
 */
package cybenex;

import com.google.protobuf.Descriptors;

import java.util.Collections;

/**
 * No instance members are declared; the class is the shared home of the descriptor statics and the
 * enclosing scope of the six message types.
 */
public final class CybeNexProto {
  /**
   * Each descriptor and table is assigned once in the second static block. Until CybeNexProto
   * finishes class initialization they are null.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
    masterSendCmdDescriptor;
  /**
   * Accessor tables pair a message descriptor with camel-case field names; they are bound to
   * concrete message and builder classes only later, on the first ensureFieldAccessorsInitialized
   * call made from internalGetFieldAccessorTable.
   */
  public static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      masterSendCmdFieldAccessorTable;
  public static final com.google.protobuf.Descriptors.Descriptor
    masterSendDescriptor;
  public static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      masterSendFieldAccessorTable;
  public static final com.google.protobuf.Descriptors.Descriptor
    slaveAckCmdDescriptor;
  public static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      slaveAckCmdFieldAccessorTable;
  public static final com.google.protobuf.Descriptors.Descriptor
    slaveAckDescriptor;
  public static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      slaveAckFieldAccessorTable;
  public static final com.google.protobuf.Descriptors.Descriptor
    slaveNotifyCmdDescriptor;
  public static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      slaveNotifyCmdFieldAccessorTable;
  public static final com.google.protobuf.Descriptors.Descriptor
    slaveNotifyDescriptor;
  public static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      slaveNotifyFieldAccessorTable;

  static {
    // Runs before the descriptor block because static initializers execute in textual order; if
    // the protobuf runtime cannot serve code generated for the version given here, the check
    // throws and class initialization fails before any descriptor is built.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 31,
      /* patch= */ 1,
      /* suffix= */ "",
      CybeNexProto.class.getName());
  }
  static {
    // Serialized file descriptor split into string literals that the compiler concatenates; it is
    // handed to the protobuf runtime for parsing and is not meant to be read or edited by hand.
    java.lang.String[] descriptorData = {
      "\n\rble_cmd.proto\"0\n\rMasterSendCmd\022\013\n\003cmd" +
      "\030\001 \001(\r\022\022\n\nextra_data\030\002 \001(\f\"/\n\nMasterSen" +
      "d\022!\n\tsend_list\030\001 \003(\0132\016.MasterSendCmd\"D\n" +
      "\013SlaveAckCmd\022\013\n\003cmd\030\001 \001(\r\022\024\n\014protocol_r" +
      "et\030\002 \001(\r\022\022\n\nextra_data\030\003 \001(\f\"*\n\010SlaveA" +
      "ck\022\036\n\010ack_list\030\001 \003(\0132\014.SlaveAckCmd\"1\n\016Sl" +
      "aveNotifyCmd\022\013\n\003cmd\030\001 \001(\r\022\022\n\nextra_data" +
      "\030\002 \001(\f\"3\n\013SlaveNotify\022$\n\013notify_list\030\001 \003" +
      "(\0132\017.SlaveNotifyCmdB \n\023com.ex.demos.blec" +
      "mdB\tCybeNexPbb\006proto3"
    };
    // Parses that data into a FileDescriptor with an empty dependency array, so each message type
    // it refers to has to be defined in the same data.
    com.google.protobuf.Descriptors.FileDescriptor descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // getMessageTypes lists messages in their declaration order inside the descriptor, so indexes
    // 0 to 5 here must follow that order; a shifted index would pair a class with another
    // message's fields.
    masterSendCmdDescriptor =
      descriptor.getMessageTypes().get(0);
    // The name array gives the fields in descriptor order; the runtime derives reflective accessor
    // names from these entries (Cmd to getCmd and setCmd, ExtraData to getExtraData), so they must
    // match the methods declared below.
    masterSendCmdFieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        masterSendCmdDescriptor,
        new java.lang.String[] { "Cmd", "ExtraData", });
    masterSendDescriptor =
      descriptor.getMessageTypes().get(1);
    // A repeated field is named once; for SendList the runtime looks up repeated accessors such as
    // getSendListList, getSendListCount and getSendList(int).
    masterSendFieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        masterSendDescriptor,
        new java.lang.String[] { "SendList", });
    slaveAckCmdDescriptor =
      descriptor.getMessageTypes().get(2);
    // Three names for the three fields of this message, in field-number order 1, 2, 3.
    slaveAckCmdFieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        slaveAckCmdDescriptor,
        new java.lang.String[] { "Cmd", "ProtocolRet", "ExtraData", });
    slaveAckDescriptor =
      descriptor.getMessageTypes().get(3);
    slaveAckFieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        slaveAckDescriptor,
        new java.lang.String[] { "AckList", });
    slaveNotifyCmdDescriptor =
      descriptor.getMessageTypes().get(4);
    slaveNotifyCmdFieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        slaveNotifyCmdDescriptor,
        new java.lang.String[] { "Cmd", "ExtraData", });
    slaveNotifyDescriptor =
      descriptor.getMessageTypes().get(5);
    slaveNotifyFieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        slaveNotifyDescriptor,
        new java.lang.String[] { "NotifyList", });
    // Runs after every lookup and table above exists; it resolves the descriptor's feature
    // settings once and freezes them, so later readers see a fixed result.
    descriptor.resolveAllFeaturesImmutable();
  }

  /**
   * Protobuf type {@code MasterSendCmd}
   */
  public static final class MasterSendCmd extends
      com.google.protobuf.GeneratedMessage implements

      com.google.protobuf.MessageOrBuilder {

    /**
     * The wire tag for this field is (1 << 3) | 0 = 8, a varint, which is the case the builder's
     * stream mergeFrom matches.
     */
    public static final int CMD_FIELD_NUMBER = 1;
    /**
     * A uint32 held in a Java int: wire values above 2147483647 read back as negative ints but are
     * written unsigned. The default 0 is left out of the encoding.
     */
    public int cmd = 0;

    /**
     * Its tag is (2 << 3) | 2 = 18, a length-prefixed field.
     */
    public static final int EXTRA_DATA_FIELD_NUMBER = 2;

    /**
     * Both constructors start it at EMPTY; buildPartial0 replaces it only when the builder's bit
     * 0x2 is set, with a value that setExtraData or the parser supplied.
     */
    public com.google.protobuf.ByteString extraData;

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 initialized, 0 not initialized.
     */
    public byte memoizedIsInitialized = -1;

    /**
     * Constructor used by buildPartial: super(builder) carries over the builder's unknown fields,
     * extraData starts at EMPTY and cmd at 0, and buildPartial0 then copies in the fields whose
     * bits are set.
     */
    public MasterSendCmd(Builder builder) {
      super(builder);
      extraData = com.google.protobuf.ByteString.EMPTY;
    }

      @Override
      public com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
          // Shared table from CybeNexProto. The first call binds it to this class and its Builder.
          return CybeNexProto.masterSendCmdFieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                          CybeNexProto.MasterSendCmd.class, CybeNexProto.MasterSendCmd.Builder.class);
      }


    /**
     * Answers from the cache when it holds 1 or 0; otherwise this message type declares no
     * required fields, so there is nothing to verify and success is cached.
     */
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields in field-number order, leaving out each field at its default (cmd 0, empty
     * bytes), then appends the unknown fields kept from parsing. The bytes produced must total
     * what getSerializedSize reports, since serialization sizes its output from that figure.
     */
    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (cmd != 0) {
        output.writeUInt32(1, cmd);
      }
      if (!extraData.isEmpty()) {
        output.writeBytes(2, extraData);
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // Computed once and kept in memoizedSize, where -1 marks not yet computed.
      int size = memoizedSize;
      if (size != -1) return size;

      // Example: cmd 5 with a 3-byte extraData gives computeUInt32Size = 1 tag byte + 1 varint
      // byte = 2 and computeBytesSize = 1 tag + 1 length + 3 data = 5, so 7 plus unknown fields; a
      // cmd of -1, the uint32 0xFFFFFFFF, needs 5 varint bytes, 6 with its tag.
      size = 0;
      if (cmd != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(1, cmd);
      }
      if (!extraData.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, extraData);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Equal when cmd, extraData and unknown fields all match; an object of any other type is
     * passed to the base class comparison.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof CybeNexProto.MasterSendCmd)) {
        return super.equals(obj);
      }
      CybeNexProto.MasterSendCmd other = (CybeNexProto.MasterSendCmd) obj;

      if (cmd
          != other.cmd) return false;
      if (!extraData
          .equals(other.extraData)) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Mixes the descriptor hash, each field number followed by its value, and the unknown fields
     * using fixed multipliers, and caches the result in memoizedHashCode. Because 0 marks not
     * cached, a hash that comes out as exactly 0 is recomputed on every call.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Reading masterSendCmdDescriptor initializes CybeNexProto if nothing else has yet.
      hash = (19 * hash) + CybeNexProto.masterSendCmdDescriptor.hashCode();
      hash = (37 * hash) + CMD_FIELD_NUMBER;
      hash = (53 * hash) + cmd;
      hash = (37 * hash) + EXTRA_DATA_FIELD_NUMBER;
      hash = (53 * hash) + extraData.hashCode();
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Gives an empty builder, because toBuilder on the default instance skips merging.
     */
    @Override
    public Builder newBuilderForType() { return DEFAULT_INSTANCE.toBuilder(); }
    /**
     * The default instance has nothing to copy, so it gets a plain new Builder; any other message
     * is merged into a new builder, which takes over only its non-default fields plus unknown
     * fields.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Creates a builder tied to a parent builder, so its onChanged calls are reported upward; this
     * form is used when the message is edited as a nested element.
     */
    @Override
    public Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }

    /**
     * No-argument form used for DEFAULT_INSTANCE: cmd 0, extraData EMPTY and no unknown fields.
     */
    public MasterSendCmd() {
      extraData = com.google.protobuf.ByteString.EMPTY;
    }

    /**
     * <code>uint32 cmd = 1;</code>
     */
    public int getCmd() {
      return cmd;
    }

    /**
     * <code>bytes extra_data = 2;</code>
     */
    public com.google.protobuf.ByteString getExtraData() {
      // ByteString is immutable, so returning the stored instance does not let callers change this
      // message.
      return extraData;
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Protobuf type {@code MasterSendCmd}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder> implements

        com.google.protobuf.MessageOrBuilder {

        /**
         * The builder resolves the same shared table as the message; whichever of the two calls
         * first completes the binding for both classes.
         */
        @Override
        public FieldAccessorTable internalGetFieldAccessorTable() {
            return CybeNexProto.masterSendCmdFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            CybeNexProto.MasterSendCmd.class, CybeNexProto.MasterSendCmd.Builder.class);
        }

      public Builder() {

      }

      public Builder(BuilderParent parent) {
        super(parent);

      }
      /**
       * Returns to the empty state: super.clear drops the unknown fields, and zeroing the bits
       * makes buildPartial skip buildPartial0 entirely.
       */
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        cmd_ = 0;
        extraData_ = com.google.protobuf.ByteString.EMPTY;
        return this;
      }

      /**
       * Supplies the descriptor that the base builder's reflective operations work from.
       */
      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
          return CybeNexProto.masterSendCmdDescriptor;
      }

      @Override
      public CybeNexProto.MasterSendCmd getDefaultInstanceForType() {
        return CybeNexProto.MasterSendCmd.DEFAULT_INSTANCE;
      }

      /**
       * buildPartial followed by the initialization check; with no required fields the check
       * passes on a freshly built message, so both methods give the same result.
       */
      @Override
      public CybeNexProto.MasterSendCmd build() {
        CybeNexProto.MasterSendCmd result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * The builder stays usable afterwards; later edits do not reach the returned message, since
       * an int and an immutable ByteString are what get copied into it.
       */
      @Override
      public CybeNexProto.MasterSendCmd buildPartial() {
        CybeNexProto.MasterSendCmd result = new CybeNexProto.MasterSendCmd(this);
        // When no bit is set, buildPartial0 is skipped and the message keeps the defaults its
        // constructor set.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Reads the bits once into a local. Example: bitField0_ = 0x3 copies cmd and extraData; 0x2
       * copies only extraData and leaves cmd at 0.
       */
      private void buildPartial0(CybeNexProto.MasterSendCmd result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.cmd = cmd_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.extraData = extraData_;
        }
      }

      /**
       * Messages of this class take the typed path; any other Message is merged by the base class
       * through descriptors and reflection.
       */
      @Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof CybeNexProto.MasterSendCmd) {
          return mergeFrom((CybeNexProto.MasterSendCmd)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Proto3 merge: a field of other replaces this builder's value only when it is non-default.
       * Example: a builder holding cmd 7 merged with other cmd 0 keeps 7, and with other cmd 9
       * becomes 9. Unknown fields are merged as well. The default instance returns at once,
       * without onChanged.
       */
      public Builder mergeFrom(CybeNexProto.MasterSendCmd other) {
        if (other == CybeNexProto.MasterSendCmd.DEFAULT_INSTANCE) return this;
        if (other.cmd != 0) {
          setCmd(other.cmd);
        }
        if (!other.extraData.isEmpty()) {
          setExtraData(other.extraData);
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tags until 0, the end of input, or an end-group tag, storing each known field and
       * marking its bit; a field that occurs twice keeps the later value. Other tags go to the
       * unknown fields through parseUnknownField, so writeTo reproduces them.
       */
      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is refused before any bytes are read.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Tag 8 is field 1 as a varint. An explicit 0 on the wire still sets bit 0x1 and
              // builds the same message as an absent field.
              case 8: {
                cmd_ = input.readUInt32();
                bitField0_ |= 0x00000001;
                break;
              } // case 8
              // Tag 18 is field 2 as length-prefixed bytes.
              case 18: {
                extraData_ = input.readBytes();
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // unwrapIOException rethrows the underlying IOException when the parse error wraps one,
          // so callers see the original I/O failure; otherwise the exception itself is thrown.
          throw e.unwrapIOException();
        } finally {
          // Runs on success and failure alike, so a parent builder learns of fields stored before
          // an error.
          onChanged();
        } // finally
        return this;
      }
      // One bit per field that was set on this builder.
      public int bitField0_;

      /**
       * Pending cmd; it reaches the message only through buildPartial0 when bit 0x1 is set.
       */
      public int cmd_ ;
      /**
       * <code>uint32 cmd = 1;</code>
       * @param value The cmd to set.
       * @return This builder for chaining.
       */
      public Builder setCmd(int value) {

        // Any int is accepted and marks the field set, 0 included; negative ints stand for uint32
        // values above 2147483647.
        cmd_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      /**
       * Starts at EMPTY; setExtraData refuses null, and clearExtraData restores EMPTY.
       */
      public com.google.protobuf.ByteString extraData_ = com.google.protobuf.ByteString.EMPTY;
      /**
       * <code>bytes extra_data = 2;</code>
       * @param value The extraData to set.
       * @return This builder for chaining.
       */
      public Builder setExtraData(com.google.protobuf.ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        extraData_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      public int getCmd() {
        return cmd_;
      }

      /**
       * Clears bit 0x1 too, so buildPartial0 leaves the message's cmd at 0.
       */
      public Builder clearCmd() {
        bitField0_ = (bitField0_ & ~0x00000001);
        cmd_ = 0;
        onChanged();
        return this;
      }

      public com.google.protobuf.ByteString getExtraData() {
        return extraData_;
      }

      public Builder clearExtraData() {
        // Dropping bit 0x2 and restoring EMPTY makes the next build carry no extraData.
        bitField0_ = (bitField0_ & ~0x00000002);
        extraData_ = com.google.protobuf.ByteString.EMPTY;
        onChanged();
        return this;
      }
    }

    /**
     * Shared empty message; toBuilder and the typed mergeFrom compare against it by identity to
     * skip work.
     */
    public static final CybeNexProto.MasterSendCmd DEFAULT_INSTANCE;
    static {
      // Checked again here because this nested class can be loaded without initializing
      // CybeNexProto.
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 31,
        /* patch= */ 1,
        /* suffix= */ "",
        MasterSendCmd.class.getName());
      DEFAULT_INSTANCE = new CybeNexProto.MasterSendCmd();
    }

    /**
     * Parses by filling a fresh builder through its stream mergeFrom and returning buildPartial.
     * In each of the three catch clauses the partly filled message is attached to the thrown
     * InvalidProtocolBufferException with setUnfinishedMessage, so a caller can inspect what was
     * read before the error.
     */
    public static final com.google.protobuf.Parser<MasterSendCmd>
        PARSER = new com.google.protobuf.AbstractParser<MasterSendCmd>() {
      @Override
      public MasterSendCmd parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Each call gets its own new builder, since toBuilder on the default instance creates one.
        Builder builder = DEFAULT_INSTANCE.toBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // A missing-required-field failure is turned into the same exception type as malformed
          // input.
          throw e.asInvalidProtocolBufferException()
              .setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Any other I/O failure is wrapped so the method keeps its declared exception type.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // No initialization check here; AbstractParser's parseFrom methods run it on the returned
        // message.
        return builder.buildPartial();
      }
    };

    @Override
    public com.google.protobuf.Parser<MasterSendCmd> getParserForType() {
      return PARSER;
    }

    @Override
    public CybeNexProto.MasterSendCmd getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Protobuf type {@code MasterSend}
   */
  public static final class MasterSend extends
      com.google.protobuf.GeneratedMessage implements

      com.google.protobuf.MessageOrBuilder {

    /**
     * Each element is written under tag (1 << 3) | 2 = 10, as its own length-prefixed entry.
     */
    public static final int SEND_LIST_FIELD_NUMBER = 1;
    /**
     * Set by buildPartialRepeatedFields or the no-arg constructor; in a built message it holds an
     * unmodifiable wrapper, the shared empty list, or a list taken over from another message or
     * from the field builder.
     */
    @SuppressWarnings("serial")
    public java.util.List<CybeNexProto.MasterSendCmd> sendList;

    public byte memoizedIsInitialized = -1;

    /**
     * Leaves sendList null; buildPartial assigns it right after through
     * buildPartialRepeatedFields, so this constructor is only complete together with that step.
     */
    public MasterSend(MasterSendBuilder builder) {
      super(builder);
    }

      @Override
      public com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
          return CybeNexProto.masterSendFieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                          MasterSend.class, MasterSend.MasterSendBuilder.class);
      }


    /**
     * Elements are not checked one by one; the first call stores 1 in the cache.
     */
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Elements go out in list order, each as field 1; an empty list writes only the unknown
     * fields.
     */
    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      for (int i = 0; i < sendList.size(); i++) {
        output.writeMessage(1, sendList.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      // Each element costs a tag byte, a length varint and its own size: one element of 7 bytes
      // adds 1 + 1 + 7 = 9, two such elements 18.
      size = 0;
      for (int i = 0; i < sendList.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, sendList.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Lists compare element by element in order, so the same commands in another order make the
     * messages unequal.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof MasterSend)) {
        return super.equals(obj);
      }
      MasterSend other = (MasterSend) obj;

      if (!sendList
          .equals(other.sendList)) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + CybeNexProto.masterSendDescriptor.hashCode();
      // An empty list adds nothing, so an empty message hashes from the descriptor and unknown
      // fields alone.
      if (sendList.size() > 0) {
        hash = (37 * hash) + SEND_LIST_FIELD_NUMBER;
        hash = (53 * hash) + sendList.hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    @Override
    public MasterSendBuilder newBuilderForType() { return DEFAULT_INSTANCE.toBuilder(); }
    @Override
    public MasterSendBuilder toBuilder() {
      // For a non-default message the new builder adopts its list by reference in
      // mergeFromMasterSend instead of copying it.
      return this == DEFAULT_INSTANCE
          ? new MasterSendBuilder() : new MasterSendBuilder().mergeFromMasterSend(this);
    }

    @Override
    public MasterSendBuilder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      MasterSendBuilder builder = new MasterSendBuilder(parent);
      return builder;
    }

    /**
     * Uses the shared immutable empty list; DEFAULT_INSTANCE is made this way.
     */
    public MasterSend() {
      sendList = Collections.emptyList();
    }

    /**
     * <code>repeated .MasterSendCmd send_list = 1;</code>
     */
    public java.util.List<CybeNexProto.MasterSendCmd> getSendListList() {
      // Returns the stored list itself, not a copy.
      return sendList;
    }

    public CybeNexProto.MasterSendCmd getSendList(int index) {
      // List.get throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
      return sendList.get(index);
    }

    public int getSendListCount() {
      return sendList.size();
    }

    /**
     * Protobuf type {@code MasterSend}
     */
    public static final class MasterSendBuilder extends
        com.google.protobuf.GeneratedMessage.Builder<MasterSendBuilder> implements

        com.google.protobuf.MessageOrBuilder {

        @Override
        public FieldAccessorTable internalGetFieldAccessorTable() {
            return CybeNexProto.masterSendFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MasterSend.class, MasterSend.MasterSendBuilder.class);
        }

      public MasterSendBuilder() {
      }

      public MasterSendBuilder(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        super(parent);
      }
      /**
       * Keeps whichever mode is active: in plain-list mode the list becomes the shared empty list,
       * while in field-builder mode sendList stays null and the field builder is emptied.
       */
      @Override
      public MasterSendBuilder clear() {
        super.clear();
        bitField0_ = 0;
        if (sendListBuilder_ == null) {
          sendList = Collections.emptyList();
        } else {
          sendList = null;
          sendListBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
          return CybeNexProto.masterSendDescriptor;
      }

      @Override
      public MasterSend getDefaultInstanceForType() {
        return MasterSend.DEFAULT_INSTANCE;
      }

      @Override
      public MasterSend build() {
        MasterSend result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * No bit test as in the scalar messages: the list is always assigned, then onBuilt runs.
       */
      @Override
      public MasterSend buildPartial() {
        MasterSend result = new MasterSend(this);
        buildPartialRepeatedFields(result);
        onBuilt();
        return result;
      }

      /**
       * An owned copy (bit 0x1) is wrapped unmodifiable and the bit cleared, so the built message
       * shares it and the builder's next edit copies again through ensureSendListIsMutable rather
       * than changing that message. A list without the bit, the empty list or one adopted from
       * another message, is handed over unchanged.
       */
      private void buildPartialRepeatedFields(MasterSend result) {
        if (sendListBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            sendList = Collections.unmodifiableList(sendList);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.sendList = sendList;
        } else {
          // In field-builder mode the field builder produces the list, building any nested element
          // builders first.
          result.sendList = sendListBuilder_.build();
        }
      }

      @Override
      public MasterSendBuilder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof MasterSend) {
          return mergeFromMasterSend((MasterSend)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Appends other's elements after this builder's, keeping order. Example: with 2 elements
       * here and 3 in other, ensureSendListIsMutable copies the 2 into an ArrayList and addAll
       * makes 5. With none here, other's list is adopted without copying and the bit cleared,
       * marking it shared.
       */
      public MasterSendBuilder mergeFromMasterSend(MasterSend other) {
        if (other == MasterSend.DEFAULT_INSTANCE) return this;
        if (sendListBuilder_ == null) {
          if (!other.sendList.isEmpty()) {
            if (sendList.isEmpty()) {
              sendList = other.sendList;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureSendListIsMutable();
              sendList.addAll(other.sendList);
            }
            onChanged();
          }
        } else {
          // In field-builder mode an empty field builder is disposed and other's list adopted the
          // same way; a new field builder is made right away only when the runtime's
          // alwaysUseFieldBuilders flag is on, otherwise plain-list mode resumes.
          if (!other.sendList.isEmpty()) {
            if (sendListBuilder_.isEmpty()) {
              sendListBuilder_.dispose();
              sendListBuilder_ = null;
              sendList = other.sendList;
              bitField0_ = (bitField0_ & ~0x00000001);
              sendListBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders
                   ? internalGetSendListFieldBuilder() : null;
            } else {
              sendListBuilder_.addAllMessages(other.sendList);
            }
          }
        }
        // Unknown fields are merged even when other's list is empty.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Each tag 10 parses one element with MasterSendCmd.PARSER and appends it, so repeated
       * occurrences accumulate instead of replacing one another; tag 0 ends the loop and other
       * tags are kept as unknown fields.
       */
      @Override
      public MasterSendBuilder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                CybeNexProto.MasterSendCmd m =
                    input.readMessage(
                        CybeNexProto.MasterSendCmd.PARSER,
                        extensionRegistry);
                // Appends to whichever store is active: the plain list, copied first if shared, or
                // the field builder.
                if (sendListBuilder_ == null) {
                  ensureSendListIsMutable();
                  sendList.add(m);
                } else {
                  sendListBuilder_.addMessage(m);
                }
                break;
              } // case 10
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      // Bit 0 is set while sendList is a private mutable copy.
      public int bitField0_;

      /**
       * Plain-list store; it is null while sendListBuilder_ holds the elements.
       */
      public java.util.List<CybeNexProto.MasterSendCmd> sendList =
        Collections.emptyList();
      /**
       * Copy-on-write: the first edit after construction, adoption or a build copies the list into
       * a new ArrayList and sets bit 0x1, and later edits reuse that copy.
       */
      private void ensureSendListIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          sendList = new java.util.ArrayList<CybeNexProto.MasterSendCmd>(sendList);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * <code>repeated .MasterSendCmd send_list = 1;</code>
       */
      public java.util.List<CybeNexProto.MasterSendCmd> getSendListList() {
        // In plain-list mode callers get a read-only view, so edits cannot bypass
        // ensureSendListIsMutable and the bit.
        if (sendListBuilder_ == null) {
          return Collections.unmodifiableList(sendList);
        } else {
          return sendListBuilder_.getMessageList();
        }
      }

      public int getSendListCount() {
        if (sendListBuilder_ == null) {
          return sendList.size();
        } else {
          return sendListBuilder_.getCount();
        }
      }

      public CybeNexProto.MasterSendCmd getSendList(int index) {
        if (sendListBuilder_ == null) {
          return sendList.get(index);
        } else {
          return sendListBuilder_.getMessage(index);
        }
      }

      /**
       * Replaces an existing element; List.set rejects an index outside the current size, and in
       * plain-list mode a null value is refused before any copy is made.
       */
      public MasterSendBuilder setSendList(int index, CybeNexProto.MasterSendCmd value) {
        if (sendListBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSendListIsMutable();
          sendList.set(index, value);
          onChanged();
        } else {
          sendListBuilder_.setMessage(index, value);
        }
        return this;
      }

      /**
       * Empties the list without copying; in field-builder mode the field builder is cleared and
       * stays in use.
       */
      public MasterSendBuilder clearSendList() {
        if (sendListBuilder_ == null) {
          sendList = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          sendListBuilder_.clear();
        }
        return this;
      }

      /**
       * Switches this builder into field-builder mode if it was not already and returns a nested
       * builder for one element; edits made through it appear in the next build.
       */
      public CybeNexProto.MasterSendCmd.Builder getSendListBuilder(int index) {
        return internalGetSendListFieldBuilder().getBuilder(index);
      }

      /**
       * Null until internalGetSendListFieldBuilder first runs; once set, the accessors above route
       * through it rather than sendList.
       */
      public com.google.protobuf.RepeatedFieldBuilder<
          CybeNexProto.MasterSendCmd, CybeNexProto.MasterSendCmd.Builder, com.google.protobuf.MessageOrBuilder> sendListBuilder_;

      /**
       * <code>repeated .MasterSendCmd send_list = 1;</code>
       */
      public MasterSendBuilder addSendList(CybeNexProto.MasterSendCmd value) {
        if (sendListBuilder_ == null) {
          ensureSendListIsMutable();
          sendList.add(value);
          onChanged();
        } else {
          sendListBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Builds the field builder from the current list, telling it whether that list is owned (bit
       * 0x1) so it knows whether to copy before editing, and passing the parent link and clean
       * state used for change reporting.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          CybeNexProto.MasterSendCmd, CybeNexProto.MasterSendCmd.Builder, com.google.protobuf.MessageOrBuilder>
          internalGetSendListFieldBuilder() {
        if (sendListBuilder_ == null) {
          sendListBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              CybeNexProto.MasterSendCmd, CybeNexProto.MasterSendCmd.Builder, com.google.protobuf.MessageOrBuilder>(
                  sendList,
                  ((bitField0_ & 0x00000001) != 0),
                  getParentForChildren(),
                  isClean());
          // From here on the field builder is the only store of elements.
          sendList = null;
        }
        return sendListBuilder_;
      }
    }

    public static final MasterSend DEFAULT_INSTANCE;
    static {
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 31,
        /* patch= */ 1,
        /* suffix= */ "",
        MasterSend.class.getName());
      // Made by the no-arg constructor, so it holds the shared empty list.
      DEFAULT_INSTANCE = new MasterSend();
    }

    /**
     * Gives the same count as getSendListCount.
     */
    public int getSendCount() {
      return sendList.size();
    }

    /**
     * Same scheme as MasterSendCmd.PARSER; the nested elements are parsed inside the builder's
     * stream mergeFrom.
     */
    public static final com.google.protobuf.Parser<MasterSend>
        PARSER = new com.google.protobuf.AbstractParser<MasterSend>() {
      @Override
      public MasterSend parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        MasterSendBuilder builder = DEFAULT_INSTANCE.toBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException()
              .setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    @Override
    public com.google.protobuf.Parser<MasterSend> getParserForType() {
      return PARSER;
    }

    @Override
    public MasterSend getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Protobuf type {@code SlaveAckCmd}
   */
  public static final class SlaveAckCmd extends
      com.google.protobuf.GeneratedMessage implements

      com.google.protobuf.MessageOrBuilder {

    /**
     * Wire tags: 8 for cmd (varint), 16 for protocolRet (varint) and 26 for extraData
     * (length-prefixed), as matched in the builder's stream mergeFrom.
     */
    public static final int CMD_FIELD_NUMBER = 1;
    public int cmd = 0;

    public static final int PROTOCOL_RET_FIELD_NUMBER = 2;
    /**
     * A uint32 held in an int; 0 is the default and is left out of the encoding.
     */
    public int protocolRet = 0;

    public static final int EXTRA_DATA_FIELD_NUMBER = 3;

    public com.google.protobuf.ByteString extraData;

    public byte memoizedIsInitialized = -1;

    /**
     * Used by buildPartial: unknown fields come from the builder, and buildPartial0 then copies
     * whichever of the three fields are marked set.
     */
    public SlaveAckCmd(Builder builder) {
      super(builder);
      extraData = com.google.protobuf.ByteString.EMPTY;
    }

      @Override
      public com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
          return CybeNexProto.slaveAckCmdFieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                          CybeNexProto.SlaveAckCmd.class, CybeNexProto.SlaveAckCmd.Builder.class);
      }


    /**
     * No field is required, so the first call stores 1 and returns true.
     */
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fields 1 to 3 go out in order, each skipped at its default, followed by the unknown
      // fields.
      if (cmd != 0) {
        output.writeUInt32(1, cmd);
      }
      if (protocolRet != 0) {
        output.writeUInt32(2, protocolRet);
      }
      if (!extraData.isEmpty()) {
        output.writeBytes(3, extraData);
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      // Example: cmd 1, protocolRet 0 and 2 bytes of extraData give 2 + 0 + (1 + 1 + 2) = 6 bytes
      // plus unknown fields.
      size = 0;
      if (cmd != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(1, cmd);
      }
      if (protocolRet != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(2, protocolRet);
      }
      if (!extraData.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, extraData);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Equal only when all three fields and the unknown fields match; other types go to the base
     * class.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof CybeNexProto.SlaveAckCmd)) {
        return super.equals(obj);
      }
      CybeNexProto.SlaveAckCmd other = (CybeNexProto.SlaveAckCmd) obj;

      if (cmd
          != other.cmd) return false;
      if (protocolRet
          != other.protocolRet) return false;
      if (!extraData
          .equals(other.extraData)) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Mixes protocolRet between cmd and extraData with its field number; the mixing order is part
     * of the result, so reordering these lines changes the hashes.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + CybeNexProto.slaveAckCmdDescriptor.hashCode();
      hash = (37 * hash) + CMD_FIELD_NUMBER;
      hash = (53 * hash) + cmd;
      hash = (37 * hash) + PROTOCOL_RET_FIELD_NUMBER;
      hash = (53 * hash) + protocolRet;
      hash = (37 * hash) + EXTRA_DATA_FIELD_NUMBER;
      hash = (53 * hash) + extraData.hashCode();
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    @Override
    public Builder newBuilderForType() { return DEFAULT_INSTANCE.toBuilder(); }
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    public Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }

    /**
     * No-argument form behind DEFAULT_INSTANCE: both ints 0 and extraData EMPTY.
     */
    public SlaveAckCmd() {
      extraData = com.google.protobuf.ByteString.EMPTY;
    }

    /**
     * <code>uint32 cmd = 1;</code>
     */
    public int getCmd() {
      return cmd;
    }

    /**
     * <code>uint32 protocol_ret = 2;</code>
     */
    public int getProtocolRet() {
      return protocolRet;
    }

    /**
     * <code>bytes extra_data = 3;</code>
     */
    public com.google.protobuf.ByteString getExtraData() {
      return extraData;
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Protobuf type {@code SlaveAckCmd}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder> implements

        com.google.protobuf.MessageOrBuilder {

        @Override
        public FieldAccessorTable internalGetFieldAccessorTable() {
            return CybeNexProto.slaveAckCmdFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            CybeNexProto.SlaveAckCmd.class, CybeNexProto.SlaveAckCmd.Builder.class);
        }

      public Builder() {

      }

      public Builder(BuilderParent parent) {
        super(parent);

      }
      /**
       * Resets all three fields and their bits; super.clear drops unknown fields.
       */
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        cmd_ = 0;
        protocolRet_ = 0;
        extraData_ = com.google.protobuf.ByteString.EMPTY;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
          return CybeNexProto.slaveAckCmdDescriptor;
      }

      @Override
      public CybeNexProto.SlaveAckCmd getDefaultInstanceForType() {
        return CybeNexProto.SlaveAckCmd.DEFAULT_INSTANCE;
      }

      @Override
      public CybeNexProto.SlaveAckCmd build() {
        CybeNexProto.SlaveAckCmd result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Skips buildPartial0 when no bit is set, leaving the defaults from the constructor.
       */
      @Override
      public CybeNexProto.SlaveAckCmd buildPartial() {
        CybeNexProto.SlaveAckCmd result = new CybeNexProto.SlaveAckCmd(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Three bits: 0x1 cmd, 0x2 protocolRet, 0x4 extraData. For example bitField0_ = 0x5 copies
       * cmd and extraData and leaves protocolRet at 0.
       */
      private void buildPartial0(CybeNexProto.SlaveAckCmd result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.cmd = cmd_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.protocolRet = protocolRet_;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.extraData = extraData_;
        }
      }

      @Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof CybeNexProto.SlaveAckCmd) {
          return mergeFrom((CybeNexProto.SlaveAckCmd)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Writes fields directly rather than through the setters, with the same effect: a
       * non-default value in other overwrites and sets its bit, a default leaves this builder's
       * value alone. Example: a builder with protocolRet 3 merged with other cmd 4 and protocolRet
       * 0 ends with cmd 4 and protocolRet 3.
       */
      public Builder mergeFrom(CybeNexProto.SlaveAckCmd other) {
        if (other == CybeNexProto.SlaveAckCmd.DEFAULT_INSTANCE) return this;
        if (other.cmd != 0) {
          cmd_ = other.cmd;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        if (other.protocolRet != 0) {
          protocolRet_ = other.protocolRet;
          bitField0_ |= 0x00000002;
          onChanged();
        }
        if (!other.extraData.isEmpty()) {
          extraData_ = other.extraData;
          bitField0_ |= 0x00000004;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Same tag loop as the other element builders, with three field cases; a later duplicate of
       * a field overwrites the earlier one, and unknown tags are preserved.
       */
      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 8: {
                cmd_ = input.readUInt32();
                bitField0_ |= 0x00000001;
                break;
              } // case 8
              // Tag 16 = (2 << 3) | 0, protocolRet as a varint.
              case 16: {
                protocolRet_ = input.readUInt32();
                bitField0_ |= 0x00000002;
                break;
              } // case 16
              // Tag 26 = (3 << 3) | 2, extraData as length-prefixed bytes.
              case 26: {
                extraData_ = input.readBytes();
                bitField0_ |= 0x00000004;
                break;
              } // case 26
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      // One bit per field that was set on this builder.
      public int bitField0_;

      /**
       * Pending value for field 1, copied only when bit 0x1 is set.
       */
      public int cmd_ ;

      /**
       * Pending value for field 2, copied only when bit 0x2 is set.
       */
      public int protocolRet_ ;

      /**
       * Pending bytes for field 3, copied only when bit 0x4 is set.
       */
      public com.google.protobuf.ByteString extraData_ = com.google.protobuf.ByteString.EMPTY;

      public int getCmd() {
        return cmd_;
      }

      /**
       * <code>uint32 cmd = 1;</code>
       */
      public Builder setCmd(int value) {
        // Any int marks the field set, 0 included; negative ints stand for large uint32 values.
        cmd_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      public Builder clearCmd() {
        bitField0_ = (bitField0_ & ~0x00000001);
        cmd_ = 0;
        onChanged();
        return this;
      }

      public int getProtocolRet() {
        return protocolRet_;
      }

      /**
       * <code>uint32 protocol_ret = 2;</code>
       */
      public Builder setProtocolRet(int value) {
        // Accepts any int and sets bit 0x2; a 0 builds the same message as leaving it unset.
        protocolRet_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      /**
       * Dropping bit 0x2 makes the next build keep protocolRet at 0.
       */
      public Builder clearProtocolRet() {
        bitField0_ = (bitField0_ & ~0x00000002);
        protocolRet_ = 0;
        onChanged();
        return this;
      }

      public com.google.protobuf.ByteString getExtraData() {
        return extraData_;
      }

      /**
       * <code>bytes extra_data = 3;</code>
       */
      public Builder setExtraData(com.google.protobuf.ByteString value) {
        // Null is refused before the field or its bit changes.
        if (value == null) {
          throw new NullPointerException();
        }
        extraData_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }

      public Builder clearExtraData() {
        bitField0_ = (bitField0_ & ~0x00000004);
        extraData_ = com.google.protobuf.ByteString.EMPTY;
        onChanged();
        return this;
      }
    }

    /**
     * Shared empty SlaveAckCmd used for identity checks in toBuilder and the typed mergeFrom.
     */
    public static final CybeNexProto.SlaveAckCmd DEFAULT_INSTANCE;
    static {
      // Checked here too, because this class can load without initializing CybeNexProto.
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 31,
        /* patch= */ 1,
        /* suffix= */ "",
        SlaveAckCmd.class.getName());
      DEFAULT_INSTANCE = new CybeNexProto.SlaveAckCmd();
    }

    /**
     * Attaches the partly parsed message to the InvalidProtocolBufferException thrown from each
     * catch clause, as the other parsers do, and on success returns buildPartial without an
     * initialization check.
     */
    public static final com.google.protobuf.Parser<SlaveAckCmd>
        PARSER = new com.google.protobuf.AbstractParser<SlaveAckCmd>() {
      @Override
      public SlaveAckCmd parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = DEFAULT_INSTANCE.toBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException()
              .setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    @Override
    public com.google.protobuf.Parser<SlaveAckCmd> getParserForType() {
      return PARSER;
    }

    @Override
    public CybeNexProto.SlaveAckCmd getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Protobuf type {@code SlaveAck}
   */
  public static final class SlaveAck extends
      com.google.protobuf.GeneratedMessage implements

      com.google.protobuf.MessageOrBuilder {

    /**
     * Each element is written under tag (1 << 3) | 2 = 10.
     */
    public static final int ACK_LIST_FIELD_NUMBER = 1;
    @SuppressWarnings("serial")
    public java.util.List<CybeNexProto.SlaveAckCmd> ackList;

    public byte memoizedIsInitialized = -1;

    /**
     * ackList stays null here until buildPartialRepeatedFields assigns it during buildPartial.
     */
    public SlaveAck(SlaveAckBuilder builder) {
      super(builder);
    }

      @Override
      public com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
          return CybeNexProto.slaveAckFieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                          SlaveAck.class, SlaveAck.SlaveAckBuilder.class);
      }


    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Elements go out in list order as field 1; an empty list writes only unknown fields.
      for (int i = 0; i < ackList.size(); i++) {
        output.writeMessage(1, ackList.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Example: three elements of 4 bytes each add 3 × (1 + 1 + 4) = 18.
      for (int i = 0; i < ackList.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, ackList.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof SlaveAck)) {
        return super.equals(obj);
      }
      SlaveAck other = (SlaveAck) obj;

      if (!ackList
          .equals(other.ackList)) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + CybeNexProto.slaveAckDescriptor.hashCode();
      // Only a non-empty list contributes, so an empty SlaveAck hashes like the default instance
      // when the unknown fields match.
      if (ackList.size() > 0) {
        hash = (37 * hash) + ACK_LIST_FIELD_NUMBER;
        hash = (53 * hash) + ackList.hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    @Override
    public SlaveAckBuilder newBuilderForType() { return DEFAULT_INSTANCE.toBuilder(); }
    @Override
    public SlaveAckBuilder toBuilder() {
      // A non-default message's list is adopted by reference in mergeFromSlaveAck.
      return this == DEFAULT_INSTANCE
          ? new SlaveAckBuilder() : new SlaveAckBuilder().mergeFromSlaveAck(this);
    }

    @Override
    public SlaveAckBuilder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      SlaveAckBuilder builder = new SlaveAckBuilder(parent);
      return builder;
    }

    /**
     * Shared empty list; DEFAULT_INSTANCE is made with it.
     */
    public SlaveAck() {
      ackList = Collections.emptyList();
    }

    /**
     * <code>repeated .SlaveAckCmd ack_list = 1;</code>
     */
    public java.util.List<CybeNexProto.SlaveAckCmd> getAckListList() {
      return ackList;
    }

    public CybeNexProto.SlaveAckCmd getAckList(int index) {
      return ackList.get(index);
    }

    public int getAckListCount() {
      return ackList.size();
    }

    /**
     * Protobuf type {@code SlaveAck}
     */
    public static final class SlaveAckBuilder extends
        com.google.protobuf.GeneratedMessage.Builder<SlaveAckBuilder> implements

        com.google.protobuf.MessageOrBuilder {

        @Override
        public FieldAccessorTable internalGetFieldAccessorTable() {
            return CybeNexProto.slaveAckFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SlaveAck.class, SlaveAck.SlaveAckBuilder.class);
        }

      public SlaveAckBuilder() {
      }

      public SlaveAckBuilder(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        super(parent);
      }
      /**
       * Plain-list mode resets to the shared empty list; field-builder mode keeps ackList null and
       * empties the field builder.
       */
      @Override
      public SlaveAckBuilder clear() {
        super.clear();
        bitField0_ = 0;
        if (ackListBuilder_ == null) {
          ackList = Collections.emptyList();
        } else {
          ackList = null;
          ackListBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
          return CybeNexProto.slaveAckDescriptor;
      }

      @Override
      public SlaveAck getDefaultInstanceForType() {
        return SlaveAck.DEFAULT_INSTANCE;
      }

      @Override
      public SlaveAck build() {
        SlaveAck result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Assigns the list unconditionally through buildPartialRepeatedFields, then calls onBuilt.
       */
      @Override
      public SlaveAck buildPartial() {
        SlaveAck result = new SlaveAck(this);
        buildPartialRepeatedFields(result);
        onBuilt();
        return result;
      }

      /**
       * An owned copy (bit 0x1) is sealed with Collections.unmodifiableList and the bit dropped,
       * so the next builder edit copies again and the built SlaveAck keeps its contents; an
       * unowned list is passed on as is.
       */
      private void buildPartialRepeatedFields(SlaveAck result) {
        if (ackListBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            ackList = Collections.unmodifiableList(ackList);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.ackList = ackList;
        } else {
          // Field-builder mode: the field builder assembles the list, building nested builders
          // first.
          result.ackList = ackListBuilder_.build();
        }
      }

      @Override
      public SlaveAckBuilder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof SlaveAck) {
          return mergeFromSlaveAck((SlaveAck)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Concatenates other's elements after this builder's. Example: empty here and 4 in other
       * adopts other's list without a copy; 1 here and 4 in other copies the 1 into an ArrayList
       * and appends, giving 5.
       */
      public SlaveAckBuilder mergeFromSlaveAck(SlaveAck other) {
        if (other == SlaveAck.DEFAULT_INSTANCE) return this;
        if (ackListBuilder_ == null) {
          if (!other.ackList.isEmpty()) {
            if (ackList.isEmpty()) {
              ackList = other.ackList;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureAckListIsMutable();
              ackList.addAll(other.ackList);
            }
            onChanged();
          }
        } else {
          // An empty field builder is disposed and other's list adopted; a field builder is
          // recreated now only if alwaysUseFieldBuilders is on.
          if (!other.ackList.isEmpty()) {
            if (ackListBuilder_.isEmpty()) {
              ackListBuilder_.dispose();
              ackListBuilder_ = null;
              ackList = other.ackList;
              bitField0_ = (bitField0_ & ~0x00000001);
              ackListBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders
                   ? internalGetAckListFieldBuilder() : null;
            } else {
              ackListBuilder_.addAllMessages(other.ackList);
            }
          }
        }
        // Unknown fields merge whichever list branch was taken.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Each tag 10 appends one SlaveAckCmd parsed with its PARSER; tag 0 ends the loop, other
       * tags are stored as unknown fields, and onChanged runs even on failure.
       */
      @Override
      public SlaveAckBuilder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                CybeNexProto.SlaveAckCmd m =
                    input.readMessage(
                        CybeNexProto.SlaveAckCmd.PARSER,
                        extensionRegistry);
                // Appends to the plain list after ensuring ownership, or to the field builder.
                if (ackListBuilder_ == null) {
                  ensureAckListIsMutable();
                  ackList.add(m);
                } else {
                  ackListBuilder_.addMessage(m);
                }
                break;
              } // case 10
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      // Bit 0 is set while ackList is a private mutable copy.
      public int bitField0_;

      /**
       * Plain-list store, null while ackListBuilder_ is active.
       */
      public java.util.List<CybeNexProto.SlaveAckCmd> ackList =
        Collections.emptyList();
      /**
       * Copies the list into a new ArrayList the first time it is edited after construction,
       * adoption or a build, and sets bit 0x1 so later edits reuse the copy.
       */
      private void ensureAckListIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          ackList = new java.util.ArrayList<CybeNexProto.SlaveAckCmd>(ackList);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * <code>repeated .SlaveAckCmd ack_list = 1;</code>
       */
      public java.util.List<CybeNexProto.SlaveAckCmd> getAckListList() {
        // Read-only view in plain-list mode, so callers cannot edit around the ownership bit.
        if (ackListBuilder_ == null) {
          return Collections.unmodifiableList(ackList);
        } else {
          return ackListBuilder_.getMessageList();
        }
      }

      public int getAckListCount() {
        if (ackListBuilder_ == null) {
          return ackList.size();
        } else {
          return ackListBuilder_.getCount();
        }
      }

      public CybeNexProto.SlaveAckCmd getAckList(int index) {
        if (ackListBuilder_ == null) {
          return ackList.get(index);
        } else {
          return ackListBuilder_.getMessage(index);
        }
      }

      /**
       * Replaces an existing index; null is refused in plain-list mode, and List.set rejects an
       * index at or past the current size.
       */
      public SlaveAckBuilder setAckList(int index, CybeNexProto.SlaveAckCmd value) {
        if (ackListBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAckListIsMutable();
          ackList.set(index, value);
          onChanged();
        } else {
          ackListBuilder_.setMessage(index, value);
        }
        return this;
      }

      /**
       * Null is refused in plain-list mode; otherwise the element is appended after a shared list
       * is copied.
       */
      public SlaveAckBuilder addAckList(CybeNexProto.SlaveAckCmd value) {
        if (ackListBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAckListIsMutable();
          ackList.add(value);
          onChanged();
        } else {
          ackListBuilder_.addMessage(value);
        }
        return this;
      }

      /**
       * Drops all elements; field-builder mode keeps the field builder and clears it.
       */
      public SlaveAckBuilder clearAckList() {
        if (ackListBuilder_ == null) {
          ackList = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          ackListBuilder_.clear();
        }
        return this;
      }

      /**
       * Moves the builder into field-builder mode if needed and returns the nested builder for one
       * element; its edits show in the next build.
       */
      public CybeNexProto.SlaveAckCmd.Builder getAckListBuilder(int index) {
        return internalGetAckListFieldBuilder().getBuilder(index);
      }

      /**
       * Null until internalGetAckListFieldBuilder first runs; afterwards the accessors route
       * through it.
       */
      public com.google.protobuf.RepeatedFieldBuilder<
          CybeNexProto.SlaveAckCmd, CybeNexProto.SlaveAckCmd.Builder, com.google.protobuf.MessageOrBuilder> ackListBuilder_;

      /**
       * Hands the current list to a new field builder with the ownership bit, parent link and
       * clean state, then nulls ackList so only the field builder holds elements.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          CybeNexProto.SlaveAckCmd, CybeNexProto.SlaveAckCmd.Builder, com.google.protobuf.MessageOrBuilder>
          internalGetAckListFieldBuilder() {
        if (ackListBuilder_ == null) {
          ackListBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              CybeNexProto.SlaveAckCmd, CybeNexProto.SlaveAckCmd.Builder, com.google.protobuf.MessageOrBuilder>(
                  ackList,
                  ((bitField0_ & 0x00000001) != 0),
                  getParentForChildren(),
                  isClean());
          ackList = null;
        }
        return ackListBuilder_;
      }
    }

    /**
     * Shared empty SlaveAck built with the no-arg constructor.
     */
    public static final SlaveAck DEFAULT_INSTANCE;
    static {
      // Checked here because this class can load without initializing CybeNexProto.
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 31,
        /* patch= */ 1,
        /* suffix= */ "",
        SlaveAck.class.getName());
      DEFAULT_INSTANCE = new SlaveAck();
    }

    /**
     * A SlaveAckParser, which fills a SlaveAckBuilder from the stream and returns buildPartial.
     */
    public static final SlaveAckParser PARSER = new SlaveAckParser();

    /**
     * Parses a complete byte array via the AbstractParser base, which also checks initialization.
     * Malformed bytes throw InvalidProtocolBufferException; an empty array gives a SlaveAck with
     * an empty ackList, since readTag returns 0 at once.
     */
    public static SlaveAck parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    /**
     * Same count as getAckListCount.
     */
    public int getAckCount() {
      return ackList.size();
    }

    @Override
    public com.google.protobuf.Parser<SlaveAck> getParserForType() {
      return PARSER;
    }

    @Override
    public SlaveAck getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Protobuf type {@code SlaveNotifyCmd}
   */
  public static final class SlaveNotifyCmd extends
      com.google.protobuf.GeneratedMessage implements

      com.google.protobuf.MessageOrBuilder {

    /**
     * cmd uses tag (1 << 3) | 0 = 8, a varint.
     */
    public static final int CMD_FIELD_NUMBER = 1;
    public int cmd = 0;

    /**
     * extraData uses tag (2 << 3) | 2 = 18.
     */
    public static final int EXTRA_DATA_FIELD_NUMBER = 2;

    public com.google.protobuf.ByteString extraData;

    public byte memoizedIsInitialized = -1;

    /**
     * Constructor for buildPartial: unknown fields from the builder, defaults for both fields,
     * then buildPartial0 fills in the set ones.
     */
    public SlaveNotifyCmd(SlaveNotifyCmdBuilder builder) {
      super(builder);
      extraData = com.google.protobuf.ByteString.EMPTY;
    }

      @Override
      public com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
          return CybeNexProto.slaveNotifyCmdFieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                          SlaveNotifyCmd.class, SlaveNotifyCmd.SlaveNotifyCmdBuilder.class);
      }


    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Writes cmd, then extraData, each only when non-default, followed by unknown fields.
      if (cmd != 0) {
        output.writeUInt32(1, cmd);
      }
      if (!extraData.isEmpty()) {
        output.writeBytes(2, extraData);
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      // Example: cmd 300 needs a 2-byte varint, so 1 + 2 = 3; with 10 bytes of extraData, 1 + 1 +
      // 10 = 12, for 15 in all plus unknown fields.
      size = 0;
      if (cmd != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(1, cmd);
      }
      if (!extraData.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, extraData);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof SlaveNotifyCmd)) {
        return super.equals(obj);
      }
      SlaveNotifyCmd other = (SlaveNotifyCmd) obj;

      if (cmd
          != other.cmd) return false;
      if (!extraData
          .equals(other.extraData)) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Cached in memoizedHashCode; a computed 0 cannot be cached and is recomputed each time.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + CybeNexProto.slaveNotifyCmdDescriptor.hashCode();
      hash = (37 * hash) + CMD_FIELD_NUMBER;
      hash = (53 * hash) + cmd;
      hash = (37 * hash) + EXTRA_DATA_FIELD_NUMBER;
      hash = (53 * hash) + extraData.hashCode();
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    @Override
    public SlaveNotifyCmdBuilder newBuilderForType() { return DEFAULT_INSTANCE.toBuilder(); }
    @Override
    public SlaveNotifyCmdBuilder toBuilder() {
      // A non-default message is copied into a new builder by mergeFromSlaveNotifyCmd, taking only
      // its non-default fields.
      return this == DEFAULT_INSTANCE
          ? new SlaveNotifyCmdBuilder() : new SlaveNotifyCmdBuilder().mergeFromSlaveNotifyCmd(this);
    }

    @Override
    public SlaveNotifyCmdBuilder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      SlaveNotifyCmdBuilder builder = new SlaveNotifyCmdBuilder(parent);
      return builder;
    }

    /**
     * Backs DEFAULT_INSTANCE: cmd 0 and extraData EMPTY.
     */
    public SlaveNotifyCmd() {
      extraData = com.google.protobuf.ByteString.EMPTY;
    }

    /**
     * <code>uint32 cmd = 1;</code>
     */
    public int getCmd() {
      return cmd;
    }

    /**
     * <code>bytes extra_data = 2;</code>
     */
    public com.google.protobuf.ByteString getExtraData() {
      return extraData;
    }

    public static SlaveNotifyCmdBuilder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Protobuf type {@code SlaveNotifyCmd}
     */
    public static final class SlaveNotifyCmdBuilder extends
        com.google.protobuf.GeneratedMessage.Builder<SlaveNotifyCmdBuilder> implements

        com.google.protobuf.MessageOrBuilder {

        @Override
        public FieldAccessorTable internalGetFieldAccessorTable() {
            return CybeNexProto.slaveNotifyCmdFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SlaveNotifyCmd.class, SlaveNotifyCmd.SlaveNotifyCmdBuilder.class);
        }

      public SlaveNotifyCmdBuilder() {

      }

      public SlaveNotifyCmdBuilder(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        super(parent);

      }
      /**
       * Resets both fields and zeroes the bits so the next build carries defaults.
       */
      @Override
      public SlaveNotifyCmdBuilder clear() {
        super.clear();
        bitField0_ = 0;
        cmd_ = 0;
        extraData_ = com.google.protobuf.ByteString.EMPTY;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
          return CybeNexProto.slaveNotifyCmdDescriptor;
      }

      @Override
      public SlaveNotifyCmd getDefaultInstanceForType() {
        return SlaveNotifyCmd.DEFAULT_INSTANCE;
      }

      @Override
      public SlaveNotifyCmd build() {
        SlaveNotifyCmd result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * buildPartial0 runs only when some bit is set.
       */
      @Override
      public SlaveNotifyCmd buildPartial() {
        SlaveNotifyCmd result = new SlaveNotifyCmd(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * 0x1 is cmd and 0x2 extraData; for bitField0_ = 0x1 only cmd is copied and extraData stays
       * EMPTY.
       */
      private void buildPartial0(SlaveNotifyCmd result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.cmd = cmd_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.extraData = extraData_;
        }
      }

      @Override
      public SlaveNotifyCmdBuilder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof SlaveNotifyCmd) {
          return mergeFromSlaveNotifyCmd((SlaveNotifyCmd)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Non-default fields of other overwrite this builder's and set their bits, each with its own
       * onChanged; defaults leave it unchanged. The default instance returns at once.
       */
      public SlaveNotifyCmdBuilder mergeFromSlaveNotifyCmd(SlaveNotifyCmd other) {
        if (other == SlaveNotifyCmd.DEFAULT_INSTANCE) return this;
        if (other.cmd != 0) {
          cmd_ = other.cmd;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        if (!other.extraData.isEmpty()) {
          extraData_ = other.extraData;
          bitField0_ |= 0x00000002;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Tag loop: 8 for cmd, 18 for extraData, 0 or an end-group tag to stop, anything else into
       * unknown fields; a repeated field keeps its last value.
       */
      @Override
      public SlaveNotifyCmdBuilder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // An explicit 0 on the wire still sets bit 0x1.
              case 8: {
                cmd_ = input.readUInt32();
                bitField0_ |= 0x00000001;
                break;
              } // case 8
              case 18: {
                extraData_ = input.readBytes();
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      // One bit per field that was set on this builder.
      public int bitField0_;

      /**
       * Pending cmd, copied into the message on bit 0x1.
       */
      public int cmd_ ;

      /**
       * Pending bytes, copied into the message on bit 0x2.
       */
      public com.google.protobuf.ByteString extraData_ = com.google.protobuf.ByteString.EMPTY;

      public int getCmd() {
        return cmd_;
      }

      /**
       * <code>uint32 cmd = 1;</code>
       */
      public SlaveNotifyCmdBuilder setCmd(int value) {
        // Any int is taken and bit 0x1 set, 0 included.
        cmd_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      public SlaveNotifyCmdBuilder clearCmd() {
        bitField0_ = (bitField0_ & ~0x00000001);
        cmd_ = 0;
        onChanged();
        return this;
      }

      public com.google.protobuf.ByteString getExtraData() {
        return extraData_;
      }

      /**
       * <code>bytes extra_data = 2;</code>
       */
      public SlaveNotifyCmdBuilder setExtraData(com.google.protobuf.ByteString value) {
        // Null refused before the field or bit changes.
        if (value == null) {
          throw new NullPointerException();
        }
        extraData_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      public SlaveNotifyCmdBuilder clearExtraData() {
        bitField0_ = (bitField0_ & ~0x00000002);
        extraData_ = com.google.protobuf.ByteString.EMPTY;
        onChanged();
        return this;
      }
    }

    /**
     * Shared empty instance compared by identity in toBuilder and mergeFromSlaveNotifyCmd.
     */
    public static final SlaveNotifyCmd DEFAULT_INSTANCE;
    static {
      // Checked here because this class can load without initializing CybeNexProto.
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 31,
        /* patch= */ 1,
        /* suffix= */ "",
        SlaveNotifyCmd.class.getName());
      DEFAULT_INSTANCE = new SlaveNotifyCmd();
    }

    /**
     * The partial message is attached to the exception thrown from each catch clause; success
     * returns buildPartial with no initialization check.
     */
    public static final com.google.protobuf.Parser<SlaveNotifyCmd>
        PARSER = new com.google.protobuf.AbstractParser<SlaveNotifyCmd>() {
      @Override
      public SlaveNotifyCmd parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        SlaveNotifyCmdBuilder builder = DEFAULT_INSTANCE.toBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException()
              .setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    @Override
    public com.google.protobuf.Parser<SlaveNotifyCmd> getParserForType() {
      return PARSER;
    }

    @Override
    public SlaveNotifyCmd getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Protobuf type {@code SlaveNotify}
   */
  public static final class SlaveNotify extends
      com.google.protobuf.GeneratedMessage implements

      com.google.protobuf.MessageOrBuilder {

    /**
     * Elements are written under tag (1 << 3) | 2 = 10.
     */
    public static final int NOTIFY_LIST_FIELD_NUMBER = 1;
    @SuppressWarnings("serial")
    public java.util.List<CybeNexProto.SlaveNotifyCmd> notifyList;

    public byte memoizedIsInitialized = -1;

    /**
     * notifyList stays null until buildPartialRepeatedFields assigns it.
     */
    public SlaveNotify(SlaveNotifyBuilder builder) {
      super(builder);
    }

      @Override
      public com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
          return CybeNexProto.slaveNotifyFieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                          SlaveNotify.class, SlaveNotify.SlaveNotifyBuilder.class);
      }


    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // List order is wire order; an empty list writes only unknown fields.
      for (int i = 0; i < notifyList.size(); i++) {
        output.writeMessage(1, notifyList.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Each element adds a tag byte, a length varint and its size; a 200-byte element has a
      // 2-byte length, so it adds 1 + 2 + 200 = 203.
      for (int i = 0; i < notifyList.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, notifyList.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof SlaveNotify)) {
        return super.equals(obj);
      }
      SlaveNotify other = (SlaveNotify) obj;

      // Order-sensitive list comparison, then unknown fields.
      if (!notifyList
          .equals(other.notifyList)) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + CybeNexProto.slaveNotifyDescriptor.hashCode();
      // An empty list contributes nothing to the hash.
      if (notifyList.size() > 0) {
        hash = (37 * hash) + NOTIFY_LIST_FIELD_NUMBER;
        hash = (53 * hash) + notifyList.hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    @Override
    public SlaveNotifyBuilder newBuilderForType() { return DEFAULT_INSTANCE.toBuilder(); }
    @Override
    public SlaveNotifyBuilder toBuilder() {
      // A non-default message's list is adopted by reference, not copied.
      return this == DEFAULT_INSTANCE
          ? new SlaveNotifyBuilder() : new SlaveNotifyBuilder().mergeFromSlaveNotify(this);
    }

    @Override
    public SlaveNotifyBuilder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      SlaveNotifyBuilder builder = new SlaveNotifyBuilder(parent);
      return builder;
    }

    /**
     * Shared empty list, used by DEFAULT_INSTANCE.
     */
    public SlaveNotify() {
      notifyList = Collections.emptyList();
    }

    /**
     * <code>repeated .SlaveNotifyCmd notify_list = 1;</code>
     */
    public java.util.List<CybeNexProto.SlaveNotifyCmd> getNotifyListList() {
      return notifyList;
    }

    public CybeNexProto.SlaveNotifyCmd getNotifyList(int index) {
      return notifyList.get(index);
    }

    public int getNotifyListCount() {
      return notifyList.size();
    }

    /**
     * Protobuf type {@code SlaveNotify}
     */
    public static final class SlaveNotifyBuilder extends
        com.google.protobuf.GeneratedMessage.Builder<SlaveNotifyBuilder> implements

        com.google.protobuf.MessageOrBuilder {

        @Override
        public FieldAccessorTable internalGetFieldAccessorTable() {
            return CybeNexProto.slaveNotifyFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SlaveNotify.class, SlaveNotify.SlaveNotifyBuilder.class);
        }

      public SlaveNotifyBuilder() {
      }

      public SlaveNotifyBuilder(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        super(parent);
      }
      /**
       * Keeps the mode: plain-list mode resets to the shared empty list, field-builder mode nulls
       * notifyList and clears the field builder.
       */
      @Override
      public SlaveNotifyBuilder clear() {
        super.clear();
        bitField0_ = 0;
        if (notifyListBuilder_ == null) {
          notifyList = Collections.emptyList();
        } else {
          notifyList = null;
          notifyListBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
          return CybeNexProto.slaveNotifyDescriptor;
      }

      @Override
      public SlaveNotify getDefaultInstanceForType() {
        return SlaveNotify.DEFAULT_INSTANCE;
      }

      @Override
      public SlaveNotify build() {
        SlaveNotify result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public SlaveNotify buildPartial() {
        SlaveNotify result = new SlaveNotify(this);
        buildPartialRepeatedFields(result);
        onBuilt();
        return result;
      }

      /**
       * An owned copy is sealed and its bit dropped so the built message keeps its contents; an
       * unowned list is passed on directly; in field-builder mode the field builder builds its own
       * list.
       */
      private void buildPartialRepeatedFields(SlaveNotify result) {
        if (notifyListBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            notifyList = Collections.unmodifiableList(notifyList);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.notifyList = notifyList;
        } else {
          result.notifyList = notifyListBuilder_.build();
        }
      }

      @Override
      public SlaveNotifyBuilder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof SlaveNotify) {
          return mergeFromSlaveNotify((SlaveNotify)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Appends other's elements in order. Example: 2 here and 2 in other gives 4 after copying; 0
       * here adopts other's list without copying.
       */
      public SlaveNotifyBuilder mergeFromSlaveNotify(SlaveNotify other) {
        if (other == SlaveNotify.DEFAULT_INSTANCE) return this;
        if (notifyListBuilder_ == null) {
          if (!other.notifyList.isEmpty()) {
            if (notifyList.isEmpty()) {
              notifyList = other.notifyList;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureNotifyListIsMutable();
              notifyList.addAll(other.notifyList);
            }
            onChanged();
          }
        } else {
          // An empty field builder is disposed and other's list adopted; a new field builder
          // follows only under alwaysUseFieldBuilders.
          if (!other.notifyList.isEmpty()) {
            if (notifyListBuilder_.isEmpty()) {
              notifyListBuilder_.dispose();
              notifyListBuilder_ = null;
              notifyList = other.notifyList;
              bitField0_ = (bitField0_ & ~0x00000001);
              notifyListBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders
                   ? internalGetNotifyListFieldBuilder() : null;
            } else {
              notifyListBuilder_.addAllMessages(other.notifyList);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public SlaveNotifyBuilder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Each tag 10 appends one SlaveNotifyCmd parsed by its PARSER.
              case 10: {
                CybeNexProto.SlaveNotifyCmd m =
                    input.readMessage(
                        CybeNexProto.SlaveNotifyCmd.PARSER,
                        extensionRegistry);
                if (notifyListBuilder_ == null) {
                  ensureNotifyListIsMutable();
                  notifyList.add(m);
                } else {
                  notifyListBuilder_.addMessage(m);
                }
                break;
              } // case 10
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      // Bit 0 is set while notifyList is a private mutable copy.
      public int bitField0_;

      /**
       * Null while notifyListBuilder_ is active.
       */
      public java.util.List<CybeNexProto.SlaveNotifyCmd> notifyList =
        Collections.emptyList();
      /**
       * Copy-on-write: a shared list is copied into an ArrayList on first edit and bit 0x1 set.
       */
      private void ensureNotifyListIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          notifyList = new java.util.ArrayList<CybeNexProto.SlaveNotifyCmd>(notifyList);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * <code>repeated .SlaveNotifyCmd notify_list = 1;</code>
       */
      public java.util.List<CybeNexProto.SlaveNotifyCmd> getNotifyListList() {
        // Read-only view in plain-list mode.
        if (notifyListBuilder_ == null) {
          return Collections.unmodifiableList(notifyList);
        } else {
          return notifyListBuilder_.getMessageList();
        }
      }

      public int getNotifyListCount() {
        if (notifyListBuilder_ == null) {
          return notifyList.size();
        } else {
          return notifyListBuilder_.getCount();
        }
      }

      public CybeNexProto.SlaveNotifyCmd getNotifyList(int index) {
        if (notifyListBuilder_ == null) {
          return notifyList.get(index);
        } else {
          return notifyListBuilder_.getMessage(index);
        }
      }

      /**
       * Replaces at an existing index; null refused in plain-list mode.
       */
      public SlaveNotifyBuilder setNotifyList(int index, CybeNexProto.SlaveNotifyCmd value) {
        if (notifyListBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNotifyListIsMutable();
          notifyList.set(index, value);
          onChanged();
        } else {
          notifyListBuilder_.setMessage(index, value);
        }
        return this;
      }

      /**
       * Null refused in plain-list mode; a shared list is copied before the append.
       */
      public SlaveNotifyBuilder addNotifyList(CybeNexProto.SlaveNotifyCmd value) {
        if (notifyListBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNotifyListIsMutable();
          notifyList.add(value);
          onChanged();
        } else {
          notifyListBuilder_.addMessage(value);
        }
        return this;
      }

      public SlaveNotifyBuilder clearNotifyList() {
        if (notifyListBuilder_ == null) {
          notifyList = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          notifyListBuilder_.clear();
        }
        return this;
      }

      /**
       * Enters field-builder mode if needed and returns the nested builder for one element.
       */
      public CybeNexProto.SlaveNotifyCmd.SlaveNotifyCmdBuilder getNotifyListBuilder(int index) {
        return internalGetNotifyListFieldBuilder().getBuilder(index);
      }

      public com.google.protobuf.RepeatedFieldBuilder<
          CybeNexProto.SlaveNotifyCmd, CybeNexProto.SlaveNotifyCmd.SlaveNotifyCmdBuilder, com.google.protobuf.MessageOrBuilder> notifyListBuilder_;

      /**
       * Hands the list, ownership bit, parent link and clean state to a new field builder, then
       * nulls notifyList.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          CybeNexProto.SlaveNotifyCmd, CybeNexProto.SlaveNotifyCmd.SlaveNotifyCmdBuilder, com.google.protobuf.MessageOrBuilder>
          internalGetNotifyListFieldBuilder() {
        if (notifyListBuilder_ == null) {
          notifyListBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              CybeNexProto.SlaveNotifyCmd, CybeNexProto.SlaveNotifyCmd.SlaveNotifyCmdBuilder, com.google.protobuf.MessageOrBuilder>(
                  notifyList,
                  ((bitField0_ & 0x00000001) != 0),
                  getParentForChildren(),
                  isClean());
          notifyList = null;
        }
        return notifyListBuilder_;
      }
    }

    public static final SlaveNotify DEFAULT_INSTANCE;
    static {
      // Checked here because this class can load without initializing CybeNexProto.
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 31,
        /* patch= */ 1,
        /* suffix= */ "",
        SlaveNotify.class.getName());
      DEFAULT_INSTANCE = new SlaveNotify();
    }

    /**
     * The instance is a SlaveNotifyParser, which builds SlaveNotify messages.
     */
    public static final SlaveNotifyParser PARSER = new SlaveNotifyParser();

    /**
     * Hands the whole array to PARSER.parseFrom; failures surface as
     * InvalidProtocolBufferException.
     */
    public static SlaveNotify parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public int getNotifyCount() {
      return notifyList.size();
    }

    @Override
    public com.google.protobuf.Parser<SlaveNotify> getParserForType() {
      return PARSER;
    }

    @Override
    public SlaveNotify getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }
}
