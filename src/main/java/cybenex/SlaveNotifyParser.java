/*
 * Decodes SlaveNotify messages from a protobuf stream without the required-field check. Each kind
 * of read failure is turned into an InvalidProtocolBufferException.
 */
package cybenex;

/**
 * Serves as SlaveNotify.PARSER. It reads through SlaveNotifyBuilder and returns SlaveNotify
 * messages.
 */
public final class SlaveNotifyParser extends com.google.protobuf.AbstractParser<CybeNexProto.SlaveNotify> {

    @Override
    public CybeNexProto.SlaveNotify parsePartialFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        CybeNexProto.SlaveNotify.SlaveNotifyBuilder builder = CybeNexProto.SlaveNotify.DEFAULT_INSTANCE.toBuilder();
        try {
            // Merging into a builder made from the default instance means fields absent from the
            // input keep their default values.
            builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // The partial message travels with the exception.
            throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
            // UninitializedMessageException is unchecked, so it is converted here to give callers
            // the one checked exception type this method declares.
            throw e.asInvalidProtocolBufferException()
                    .setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
            // This catch must stay after the InvalidProtocolBufferException one, because that type
            // is an IOException subclass; any other I/O error is wrapped here.
            throw new com.google.protobuf.InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial skips the required-field check; AbstractParser's parseFrom methods perform
        // that check after this returns.
        return builder.buildPartial();
    }
}
