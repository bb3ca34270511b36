/*
 * Parser behind SlaveAck.PARSER and SlaveAck.parseFrom: it fills a fresh SlaveAckBuilder from the
 * stream and returns buildPartial, attaching that partial message to any
 * InvalidProtocolBufferException it throws.
 */
package cybenex;

public final class SlaveAckParser extends com.google.protobuf.AbstractParser<CybeNexProto.SlaveAck> {

    @Override
    public CybeNexProto.SlaveAck parsePartialFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        CybeNexProto.SlaveAck.SlaveAckBuilder builder = CybeNexProto.SlaveAck.DEFAULT_INSTANCE.toBuilder();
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
        // No initialization check here; AbstractParser's parseFrom performs it afterwards.
        return builder.buildPartial();
    }
}
