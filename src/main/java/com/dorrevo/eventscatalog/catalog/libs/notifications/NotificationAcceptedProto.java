/*
 * Builds the protobuf file descriptor for the notification-accepted schema once, when the class is
 * loaded, from a serialized descriptor string, and exposes it through getDescriptor. It links the
 * new descriptor to the one from NotificationSourceProto. The static block then sets the remaining
 * fields in a fixed order: first the file descriptor, then its first message type, then a field
 * accessor table for that message. The two package-private static fields are for code in the same
 * package. Extension registration adds nothing.
 */
package com.dorrevo.eventscatalog.catalog.libs.notifications;

public final class NotificationAcceptedProto {
  private NotificationAcceptedProto() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Casts the full registry to its lite supertype and delegates to the empty overload above, so
   * neither overload registers anything.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_notifications_NotificationAccepted_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_notifications_NotificationAccepted_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor for notification_accepted.proto
    String[] descriptorData = {
      "\n6catalog/libs/notifications/notification" +
      "_accepted.proto\022\032catalog.libs.notifications" +
      "\0324catalog/libs/notifications/notification" +
      "_source.proto\"\275\001\n\024NotificationAccepted\022\n" +
      "\n\002id\030\001 \001(\t\022\r\n\005title\030\002 \001(\t\022\014\n\004body\030\003 \001(\t\022" +
      ">\n\006source\030\004 \001(\0162..catalog.libs.notificati" +
      "ons.NotificationSource\022\'\n\037accept_time_sec" +
      "onds_since_epoch\030\005 \001(\003\022\023\n\013campaign_id\030\006 " +
      "\001(\tB\321\001\n4com.dorrevo.eventscatalog.ca" +
      "talog.libs.notificationsB\031NotificationAcc" +
      "eptedProtoP\001ZYgit.acmecorp.example/events" +
      "catalog/eventscatalog-proto/lang/go/catal" +
      "og/libs/notifications\242\002\003CLN\252\002\032Catalog.Li" +
      "bs.Notificationsb\006proto3"
    };
    // The dependency array supplies the source schema's descriptor that the serialized data refers
    // to; this assignment must come first because the next lines read it back through
    // getDescriptor().
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationSourceProto.getDescriptor(),
        });
    // Takes the first message type of the built file; the accessor table below is keyed to this
    // descriptor.
    internal_static_catalog_libs_notifications_NotificationAccepted_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The six camel-case names are used to find accessor methods by name, one per field, and their
    // order lines up with the message's fields in declaration order.
    internal_static_catalog_libs_notifications_NotificationAccepted_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_notifications_NotificationAccepted_descriptor,
        new String[] { "Id", "Title", "Body", "Source", "AcceptTimeSecondsSinceEpoch", "CampaignId", });
    // Touches the dependency's descriptor once more after setup, which ensures that class is
    // initialized; the returned value is discarded.
    com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationSourceProto.getDescriptor();
  }
}
