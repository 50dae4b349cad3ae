/*
 * Loads the notification-dismissed schema into a protobuf file descriptor during static
 * initialization and returns it from getDescriptor. Building resolves against
 * NotificationSourceProto's descriptor, which the serialized data depends on. Afterward the static
 * block picks out the file's first message type and wraps it in a field accessor table. Both are
 * kept in package-private static fields for use by code in the same package. The two extension
 * registration methods leave any registry unchanged.
 */
package com.dorrevo.eventscatalog.catalog.libs.notifications;

public final class NotificationDismissedProto {
  private NotificationDismissedProto() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Forwards to the lite overload through a cast; because that overload's body is empty, a call
   * here has no effect on the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_notifications_NotificationDismissed_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_notifications_NotificationDismissed_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor for notification_dismissed.proto
    String[] descriptorData = {
      "\n7catalog/libs/notifications/notification" +
      "_dismissed.proto\022\032catalog.libs.notificatio" +
      "ns\0324catalog/libs/notifications/notificati" +
      "on_source.proto\"\301\001\n\025NotificationDismisse" +
      "d\022\n\n\002id\030\001 \001(\t\022\r\n\005title\030\002 \001(\t\022\014\n\004body\030\003 \001(\t" +
      "\022>\n\006source\030\004 \001(\0162..catalog.libs.notificat" +
      "ions.NotificationSource\022*\n\"dismissed_time" +
      "_seconds_since_epoch\030\005 \001(\003\022\023\n\013campaign_i" +
      "d\030\006 \001(\tB\322\001\n4com.dorrevo.eventscatalo" +
      "g.catalog.libs.notificationsB\032Notificatio" +
      "nDismissedProtoP\001ZYgit.acmecorp.example/e" +
      "ventscatalog/eventscatalog-proto/lang/go/" +
      "catalog/libs/notifications\242\002\003CLN\252\002\032Catal" +
      "og.Libs.Notificationsb\006proto3"
    };
    // Passing the source schema's descriptor as a dependency lets the cross-file message reference
    // resolve; descriptor is assigned before the later lines call getDescriptor(), which would
    // otherwise return null.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationSourceProto.getDescriptor(),
        });
    // Selects the message at index 0 of the built file, and the accessor table below is built from
    // this descriptor.
    internal_static_catalog_libs_notifications_NotificationDismissed_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Each of the six names becomes the base of reflective accessor lookups for one field, matched
    // in order, so renaming or reordering them desynchronizes field access.
    internal_static_catalog_libs_notifications_NotificationDismissed_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_notifications_NotificationDismissed_descriptor,
        new String[] { "Id", "Title", "Body", "Source", "DismissedTimeSecondsSinceEpoch", "CampaignId", });
    // Reads the dependency's descriptor again without using the result, only to make sure that
    // class has been initialized.
    com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationSourceProto.getDescriptor();
  }
}
